package com.melrelix.web.util

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.page.Page

/**
 * The UI the component is attached to, or the current one while it is not attached.
 */
private fun ui(component: Component): UI? = component.ui.orElse(null) ?: UI.getCurrent()

/**
 * Runs the block under the lock of the component's UI, so it may be called from any thread.
 */
fun access(component: Component, block: () -> Unit) {
    ui(component)?.access { block() }
}

@JvmName("accessComponent")
fun Component.access(block: () -> Unit) = access(this, block)

fun page(component: Component): Page? = ui(component)?.page

/**
 * True when the session holds the MELRELIX_EARLY_ACCESS attribute set to true.
 */
fun isEarlyAccess(component: Component): Boolean =
    ui(component)?.session?.getAttribute("MELRELIX_EARLY_ACCESS") == true
