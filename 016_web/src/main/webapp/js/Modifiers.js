// Keyboard modifiers (util/Modifiers.kt): tells the element with the role "keyboard modifiers
// listener" when the state of Alt, Control or Shift changes.
if (!window.bc_modifiers) {
    window.bc_modifiers = true;
    (function () {
        let last = 'false,false,false';
        const changed = function (alt, control, shift) {
            const state = [alt, control, shift].join();
            const el = document.querySelector('[role="keyboard modifiers listener"]');
            if (state !== last && el && el.$server) {
                last = state;
                el.$server.modifiersChanged(alt, control, shift);
            }
        };
        const key = function (e) {
            changed(e.altKey, e.ctrlKey, e.shiftKey);
        };
        document.addEventListener('keydown', key, true);
        document.addEventListener('keyup', key, true);
        window.addEventListener('blur', function () {
            changed(false, false, false);
        });
    })();
}
