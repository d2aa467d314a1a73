/*
 * Optional choice between the BYPASS and DISABLED job modes, shown as a radio group next to a
 * clear button that resets the choice to no mode. Each radio group change, whether from the user
 * or from setPresentationValue, refreshes the clear button. It also pushes the selection into the
 * model value through updateValue, which reads generateModelValue.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Job.Mode
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.renderer.TextRenderer

class GroupModeField : CustomField<Mode>() {

    private val layout: Div
    private val modeField: RadioButtonGroup<Mode>
    private val clearButton: Button

    init {
        setWidthFull()

        layout = Div()
        layout.addClassName("bc-group-mode")
        layout.addClassName("bc-flex-horizontal")
        this.add(layout)

        modeField = RadioButtonGroup()
        modeField.setItems(Mode.BYPASS, Mode.DISABLED)
        modeField.setRenderer(TextRenderer<Mode> { it.label })
        modeField.addValueChangeListener {
            access {
                clearButton.isVisible = !isReadOnly && (modeField.value != null)
                updateValue()
            }
        }
        layout.add(modeField)

        clearButton = Button(Intl.format("clear"))
        clearButton.addClickListener {
            modeField.value = null
        }
        layout.add(clearButton)

    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)

        modeField.isReadOnly = readOnly
        // This checks the stored model value rather than the radio group, so leaving read-only
        // mode hides the button while no mode is stored.
        clearButton.isVisible = !readOnly && (value != null)
    }

    override fun setPresentationValue(newPresentationValue: Mode?) {
        modeField.value = newPresentationValue
    }

    override fun generateModelValue(): Mode? {
        return modeField.value
    }

}
