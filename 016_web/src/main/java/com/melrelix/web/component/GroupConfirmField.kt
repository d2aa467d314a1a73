/*
 * Edits a tri-state confirmation setting in which true and false are explicit choices and null
 * means unset. An IndeterminateCheckbox holds the value, and beside it an HtmlText label shows
 * effectiveText only while the value is null. valueChanged refreshes that label and the tooltip
 * whenever the checkbox changes. setPresentationValue also calls it, and generateModelValue passes
 * the checkbox value straight through.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span

class GroupConfirmField : CustomField<Boolean?>() {
    private val layout: Div = Div()
    private val confirmWrapper: Span
    private val confirmField: IndeterminateCheckbox
    private val effectiveLabel: HtmlText
    /**
     * Shown as HTML, because effectiveLabel is an HtmlText.
     */
    var effectiveText: String = ""
        set(value) {
            field = value

            // Field is unset, so show the effective value
            if (confirmField.value == null) {
                // Blank text becomes a single space; when an explicit value is set, only the
                // stored text changes.
                effectiveLabel.text = value.ifBlank { " " }
            }
        }

    init {
        setWidthFull()

        layout.addClassName("bc-group-confirm")
        layout.addClassName("bc-flex-horizontal")
        add(layout)

        // Wrap the confirm field in a span that holds the tooltip.
        confirmWrapper = Span()
        layout.add(confirmWrapper)

        confirmField = IndeterminateCheckbox()
        confirmField.isIndeterminate = true
        confirmField.addValueChangeListener { valueChanged() }
        confirmWrapper.add(confirmField)

        effectiveLabel = HtmlText()
        layout.add(effectiveLabel)
    }

    private fun valueChanged() {
        // Change indeterminate checkbox effective value label
        effectiveLabel.text = if (confirmField.value == null) effectiveText else " "

        // Set the tooltip based on value
        when (confirmField.value) {
            true ->
                Tooltip.set(confirmWrapper,
                    Intl.format("Require confirmation before starting/killing jobs"))
            false ->
                Tooltip.set(confirmWrapper,
                    Intl.format("Do not require confirmation before starting/killing jobs"))
            else -> Tooltip.clear(confirmWrapper)
        }
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        // Read-only mode disables the inner checkbox, so its value cannot be changed by clicking.
        confirmField.isEnabled = !readOnly
    }

    override fun setPresentationValue(newPresentationValue: Boolean?) {
        // ui.get() needs the field attached to a UI, because Optional.get throws when it is empty.
        ui.get().access {
            confirmField.value = newPresentationValue
            valueChanged()
        }
    }

    override fun generateModelValue(): Boolean? {
        return confirmField.value
    }
}
