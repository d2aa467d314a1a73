package com.melrelix.web.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.server.VaadinSession
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps per-UI listener sets and notifies them when the session closes; add and close must run
 * where the current UI and VaadinSession are set.
 */
object UserSession {

    private val instances = ConcurrentHashMap<UI, Instance>()

    fun add(listener: Listener) {
        val ui = UI.getCurrent()
        // The entry is created once per UI and dropped when that UI detaches.
        val instance = instances.computeIfAbsent(ui) {
            ui.addDetachListener { instances.remove(ui) }
            Instance()
        }
        instance.listeners.add(listener)
    }

    fun close(){
        for (ui in VaadinSession.getCurrent().uIs)
            instances[ui]?.also {
                it.listeners.forEach {
                    it.closed()
                }
            }
    }

    interface Listener {
        fun closed()
    }

    private data class Instance(
        val listeners: MutableSet<Listener> = mutableSetOf()
    )

}
