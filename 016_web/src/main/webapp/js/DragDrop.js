// Drop targets (util/DragDrop.kt). initTarget returns null once the element follows the drag, and
// H is the half of the last target dragged over: "L" for the left half, "R" for the right.
var bc_drop = window.bc_drop || {
    H: 'L',
    initTarget: function (el) {
        if (!el) {
            return false;
        }
        if (!el.bc_drop) {
            el.bc_drop = true;
            el.addEventListener('dragover', function (e) {
                const r = el.getBoundingClientRect();
                bc_drop.H = e.clientX < r.left + r.width / 2 ? 'L' : 'R';
            });
        }
        return null;
    }
};
