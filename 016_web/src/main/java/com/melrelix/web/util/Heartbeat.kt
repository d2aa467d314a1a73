/*
 * Invisible component that keeps a browser heartbeat running for a command connection. The client
 * script calls heartbeat(), which answers with the connection's result. Each attach starts a
 * thread that, every 45 seconds while the UI stays attached, increments a browser-side counter
 * through UI.access; detach clears the shared UI reference and interrupts the thread.
 */
package com.melrelix.web.util

import com.melrelix.core.LogUtils
import com.melrelix.core.Period
import com.melrelix.messaging.CommandConnection
import com.vaadin.flow.component.AttachEvent
import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.DetachEvent
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div

class Heartbeat(private val connection: CommandConnection) : Div() {

    private val clientHeartbeat = ClientHeartbeat()

    private var heartbeatThread: Thread? = null

    companion object {
        private val logger = LogUtils.getLogger(Heartbeat::class.java)
        /**
         * 45 seconds, so 45000 milliseconds.
         */
        private val clientHeartbeatPeriod = Period(45, Period.Unit.SECOND).milliseconds
    }

    init {
        //add heartbeat to client js
        UI.getCurrent().page.addJavaScript("js/Heartbeat.js")
        element.setAttribute("role", "user activity heartbeat")
        // Hands the element to the client script as $0 so it can call back.
        element.executeJs("bc_heartbeat(\$0)", element)
    }

    @ClientCallable
    @Suppress("unused")
    fun heartbeat(): Boolean = connection.heartbeat()

    override fun onAttach(attachEvent: AttachEvent?) {
        logger.debug("attached")
        // Set before the thread starts so run() sees it; a null UI makes the loop end at once.
        clientHeartbeat.ui = attachEvent?.ui
        // Each attach starts a new thread. It runs until detach interrupts it or the UI stops being
        // attached.
        heartbeatThread = Thread(clientHeartbeat).also { it.start() }
    }

    override fun onDetach(detachEvent: DetachEvent?) {
        logger.debug("detached")
        clientHeartbeat.ui = null
        heartbeatThread?.interrupt()
        heartbeatThread = null
    }

    /**
     * The ui field is shared with the owning Heartbeat, and clearing it ends the loop at its next
     * check.
     */
    class ClientHeartbeat(var ui: UI? = null) : Runnable {

        override fun run() {
            logger.debug("running")
            // The counter restarts at zero on every new thread.
            ui?.run { access { page.executeJs("bc_heartbeat_count = 0;") } } //reset browser
            // Attachment is checked only after each 45-second sleep; detach interrupts the sleep.
            while (!Thread.currentThread().isInterrupted && ui?.isAttached == true) {
                logger.debug("heartbeat")
                ui?.run { access { page.executeJs("bc_heartbeat_count = ++bc_heartbeat_count; console.warn(bc_heartbeat_count);") } }
                try {
                    Thread.sleep(clientHeartbeatPeriod)
                } catch (e: InterruptedException) {
                    break
                }
            }
            logger.debug("stopped")
        }
    }
}
