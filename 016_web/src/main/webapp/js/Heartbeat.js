// User activity heartbeat (util/Heartbeat.kt). The server counts its heartbeat periods in
// bc_heartbeat_count; the first user activity after one resets the count and tells the server,
// which keeps the user's connection from locking.
var bc_heartbeat_count = 0;

function bc_heartbeat(el) {
    const beat = function () {
        if (bc_heartbeat_count > 0) {
            bc_heartbeat_count = 0;
            el.$server.heartbeat();
        }
    };
    ['mousedown', 'keydown', 'touchstart', 'wheel'].forEach(function (type) {
        document.addEventListener(type, beat, true);
    });
}
