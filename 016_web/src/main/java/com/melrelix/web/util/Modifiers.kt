/*
 * Mirrors the browser's alt, control and shift key state on the server. The component loads
 * js/Modifiers.js, and modifiersChanged is callable from the client. That method stores the flags
 * and passes them on to every registered listener.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import java.util.LinkedHashSet

/**
 * A component listening to keyboard modifiers events.
 *
 */
class Modifiers : Div() {
    var alt = false
    var control = false
    var shift = false
    /**
     * A LinkedHashSet notifies listeners in the order they were added and ignores a listener added
     * twice; no listener is ever removed.
     */
    private val listeners: MutableSet<Listener> = LinkedHashSet()
    init {
        UI.getCurrent().page.addJavaScript("js/Modifiers.js")
        element.setAttribute("role", "keyboard modifiers listener")
    }

    @ClientCallable
    fun modifiersChanged(alt: Boolean, control: Boolean, shift: Boolean) {
        // The fields are set before listeners run, so a listener that reads alt, control or shift
        // sees the new state.
        this.alt = alt
        this.control = control
        this.shift = shift
        listeners.forEach { listener ->
            listener.modifiersChanged(alt, control, shift)
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    interface Listener {
        fun modifiersChanged(alt: Boolean, control: Boolean, shift: Boolean)
    }
}
