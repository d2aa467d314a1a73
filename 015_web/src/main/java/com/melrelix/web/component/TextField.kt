/*
 * Extends the Vaadin text field so the caret moves to the end of the text whenever the field gains
 * focus or receives a new value, by setting the element's selectionStart and selectionEnd
 * properties.
 */
package com.melrelix.web.component

open class TextField : com.vaadin.flow.component.textfield.TextField {
    constructor() : super()
    constructor(label: String) : super(label)
    constructor(label: String, placeholder: String) : super(label, placeholder)
    constructor(label: String, initialValue: String, placeholder: String) : super(label, initialValue, placeholder)

    override fun focus() {
        super.focus()
        value?.let {
            setSelectionRange(it.length)
        }
    }

    override fun setValue(value: String?) {
        super.setValue(value)
        value?.let {
            setSelectionRange(it.length)
        }
    }

    /**
     * With end defaulting to start the range is empty, so only the caret is placed. For example, a
     * value of length 5 gives 5..5.
     */
    private fun setSelectionRange(start: Int, end: Int = start) {
        element.setProperty("selectionStart", start.toString())
        element.setProperty("selectionEnd", end.toString())
    }
}
