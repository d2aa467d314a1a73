/*
 * Lays out name and value pairs in a Div: each addRow appends two children, the first tagged
 * bc-name and the second bc-value.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Label

class ValueList : Div() {
    init {
        addClassName("bc-value-list")
    }

    fun addRow(name: String, value: String?, valueClass: String? = null) {
        add(Div(Label(name)).apply {
            addClassName("bc-name")
        }, Div(Label(value.orEmpty())).apply {
            addClassName("bc-value")
            if (!valueClass.isNullOrBlank()) addClassName(valueClass)
        })
    }

    fun addRow(name: String, value: Component) {
        // Passed components are tagged in place, so the caller's own instance gains the class.
        add(Div(Label(name)).apply { addClassName("bc-name") }, value.apply { element.classList.add("bc-value") })
    }

    fun addRow(name: Component, value: Component) {
        add(name.apply { element.classList.add("bc-name") }, value.apply { element.classList.add("bc-value") })
    }
}
