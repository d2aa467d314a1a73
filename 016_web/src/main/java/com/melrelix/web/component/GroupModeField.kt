/*
 * Edits an optional job mode limited to BYPASS or DISABLED, with null meaning no mode. Each
 * radio-group change updates the clear button's visibility and calls updateValue, so the field
 * value follows the selection. The clear button sets the group back to null, which runs the same
 * listener.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Job
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.ItemLabelGenerator
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.data.renderer.TextRenderer

class GroupModeField : CustomField<Job.Mode?>() {
    private val layout: Div = Div()
    private val modeField: RadioButtonGroup<Job.Mode>
    private val clearButton: Button

    init {
        setWidthFull()

        layout.addClassName("bc-group-mode")
        layout.addClassName("bc-flex-horizontal")
        add(layout)

        // Radio button group for job mode
        modeField = RadioButtonGroup<Job.Mode>()
        modeField.setItems(Job.Mode.BYPASS, Job.Mode.DISABLED)
        // Each option is labelled with its mode's label property.
        modeField.setRenderer(TextRenderer(ItemLabelGenerator<Job.Mode> { item -> item.label }))
        modeField.addValueChangeListener {
            UI.getCurrent().access {
                // The button shows only when the field is editable and a mode is selected.
                clearButton.isVisible = !isReadOnly && modeField.value != null
                updateValue()
            }
        }
        layout.add(modeField)

        clearButton = Button(Intl.format("clear"))
        clearButton.addClickListener { modeField.value = null }
        layout.add(clearButton)
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        modeField.isReadOnly = readOnly

        // Clear button is shown only when editable and has a value
        clearButton.isVisible = !readOnly && value != null
    }

    override fun setPresentationValue(newPresentationValue: Job.Mode?) {
        // UI.getCurrent() is the UI bound to the calling thread.
        UI.getCurrent().access { modeField.setValue(newPresentationValue) }
    }

    override fun generateModelValue(): Job.Mode? {
        return modeField.value
    }
}
