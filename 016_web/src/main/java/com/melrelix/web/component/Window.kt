package com.melrelix.web.component

import com.melrelix.web.util.UserSession
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.dialog.Dialog
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.H2
import java.util.Collections

/**
 * A window is like a dialog box that users can drag around to move it in front
 * of other windows and to any place where it won't be hidden behind other
 * windows.
 *
 * @param title Window title
 * @param isClosable Whether the window is closable
 */
open class Window(
        title: String? = null,
        isClosable: Boolean = true): Dialog() {

    /**
     * One Instance per UI tracks that UI's attached windows. Session close or UI detach closes
     * them all.
     */
    companion object: UserSession.Listener {

        fun closeAll() {
            val ui = UI.getCurrent()
            // The UI's entry is removed before closing, so removeWindow during a close finds no
            // entry and leaves the set being iterated alone.
            instances.remove(ui)?.windows?.also {
                // ui.access runs the closes under the UI's session lock, which is needed when
                // called from the session listener.
                ui.access {
                    it.forEach { window ->
                        if (window.isAttached) {
                            window.close()
                        }
                    }
                }
            }
        }

        override fun closed() {
            closeAll()
        }

        private fun addWindow(window: Window) {
            getInstance().windows.add(window)
        }

        private fun removeWindow(window: Window) {
            instances[UI.getCurrent()]?.windows?.remove(window)
        }

        private val instances: MutableMap<UI, Instance> = Collections.synchronizedMap(mutableMapOf())

        /**
         * The first call for a UI creates its Instance and registers the detach and session
         * listeners. Later calls reuse the Instance.
         */
        private fun getInstance(): Instance {
            val ui = UI.getCurrent()
            var instance = instances[ui]
            if (instance == null) {
                instance = Instance()
                instances[ui] = instance
                ui.addDetachListener {
                    closeAll()
                }
                UserSession.add(this)
            }
            return instance
        }

    }

    private data class Instance(val windows: MutableSet<Window> = mutableSetOf())

    private val titleDiv: Div
    private val content: Div

    // Adds the title and content to the dialog and tracks the window per UI
    private val instantiated: Boolean by lazy {
        // The title bar is added only when it holds a heading or close button.
        if (titleDiv.children.count() > 0) {
            add(titleDiv)
        }
        add(content)
        addAttachListener {
            addWindow(this)
        }
        addDetachListener {
            removeWindow(this)
        }
        true
    }

    fun addContent(component: Component) {
        content.add(component)
    }

    init {

        element.classList.add("bc-window")

        // Non-modal so several windows stay usable at once.
        isModal = false
        isDraggable = true

        titleDiv = Div()
        titleDiv.addClassName("bc-title")
        if (!title.isNullOrBlank()) {
            val h2 = H2(title)
            titleDiv.add(h2)
        }

        if (isClosable) {
            val closeButton = Button(Icon.CLOSE.asComponent())
            closeButton.addThemeVariants(ButtonVariant.LUMO_SMALL)
            closeButton.addClickListener {
                close()
            }
            titleDiv.add(closeButton)
        }

        content = Div()
        content.addClassName("bc-content")

        // Forces the lazy block to run exactly once, after the fields are set.
        if (!instantiated) {
            throw Exception("Unexpected instantiation failure")
        }
    }
}
