package com.melrelix.web.component

/**
 * A subclass of the Vaadin radio button group that sets the `readonly`
 * attribute of its items.
 */
class RadioButtonGroup<T : Any?> : com.vaadin.flow.component.radiobutton.RadioButtonGroup<T>() {
    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        // Only existing items get the attribute. Items added later are not marked until this is
        // called again.
        element.children.forEach { it.setAttribute("readonly", readOnly) }
    }
}
