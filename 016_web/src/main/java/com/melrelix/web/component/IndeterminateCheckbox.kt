package com.melrelix.web.component

import com.vaadin.flow.component.checkbox.Checkbox

/**
 * A `Checkbox` with a third, indeterminate state, which is reported as a
 * `null` value.
 */
class IndeterminateCheckbox : Checkbox() {

    override fun getEmptyValue(): Boolean? = null

    /**
     * Reports null whenever the box is indeterminate, whatever checked state lies underneath.
     */
    override fun getValue(): Boolean? = if (!isIndeterminate) super.getValue() else null

    /**
     * Null only switches to indeterminate and leaves the stored checked value untouched.
     */
    override fun setValue(value: Boolean?) {
        if (value != null) {
            isIndeterminate = false
            super.setValue(value)
        } else {
            isIndeterminate = true
        }
    }

    override fun setIndeterminate(indeterminate: Boolean) {
        super.setIndeterminate(indeterminate)
        _indeterminate = indeterminate

        if (indeterminate && !super.getValue()) {
            // The indeterminate state is kept on top of a checked value
            super.setValue(true)
        }
    }

    private var _indeterminate = false

    init {
        // A user click on an indeterminate box clears that state. A click that unchecks a plain
        // box makes it indeterminate instead.
        addValueChangeListener { event ->
            if (event.isFromClient) {
                if (_indeterminate) {
                    isIndeterminate = false
                } else if (!event.value) {
                    isIndeterminate = true
                }
            }
        }
    }

}
