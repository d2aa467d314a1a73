/*
 * Scrolls a component's element to its top or bottom in the browser, running inside the
 * component's UI lock. The component must be attached, because ui.get() throws otherwise.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component

object Scroll {
    fun toStart(component: Component) {
        component.ui.get().access {
            val element = component.element
            element.executeJs("\$0.scrollTo(0, 0);", element)
        }
    }
    fun toEnd(component: Component) {
        component.ui.get().access {
            val element = component.element
            element.executeJs("\$0.scrollTo(0, \$0.scrollHeight);", element)
        }
    }
}
