/*
 * A custom field that edits a Period as a whole-number amount plus a unit picked from a select.
 * When the user edits either control, generateModelValue rebuilds the Period and setModelValue
 * pushes it out. setPresentationValue works the other way, copying a Period into both controls.
 * The field is also the select's label generator, so unit names switch between singular and plural
 * as the amount changes. A Binder over an Item bean adds a required check and a minimum-value
 * validator to the amount box.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Spacer
import com.vaadin.flow.component.ItemLabelGenerator
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.textfield.IntegerField
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.validator.IntegerRangeValidator

class PeriodField(
        units: Array<Period.Unit> = Period.Unit.values(),
        defaultValue: Period = Period(0, Period.Unit.SECOND))
    : CustomField<Period>(defaultValue), ItemLabelGenerator<Period.Unit> {

    /**
     * Holds the amount for the binder. The value is nullable so that unsetValue can clear it.
     */
    data class Item(var value: Int? = 0)

    private val binder = Binder(Item::class.java)
    /**
     * The minimum starts at 0 and has no upper bound. setEnabled later moves it between 0 and 1.
     */
    private val valueValidator = IntegerRangeValidator(Intl.format(""), 0, null)
    private val valueField = IntegerField()
    private val unitField = UnitSelect()
    private val content = Div()

    init {
        element.classList.add("bc-period")

        valueField.element.classList.add("bc-period-value")
        valueField.element.classList.add("bc-first")
        valueField.placeholder = Intl.format("n")
        valueField.addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT)
        /**
         * Shows the default amount in the box before the user changes anything.
         */
        valueField.value = defaultValue.value
        valueField.addValueChangeListener {
            // Regenerate the unit labels so they follow singular/plural of the value
            if (it.oldValue ?: 0 > 1 && it.value ?: 0 <= 1 || (it.oldValue ?: 0 <= 1)) {
                unitField.setItemLabelGenerator(this)
            }

            // Only user edits update the model. Writes made by setPresentationValue are not echoed
            // back as a new model value.
            if (it.isFromClient) {
                setModelValue(generateModelValue(), true)
            }
        }
        binder.forField(valueField).asRequired().withValidator(valueValidator).bind("value")

        unitField.element.classList.add("bc-period-unit")
        unitField.element.classList.add("bc-last")
        /**
         * The label generator is set before the items so labels exist when the select first
         * renders.
         */
        unitField.setItemLabelGenerator(this)
        unitField.setItems(units.asList())
        unitField.value = defaultValue.unit
        unitField.addValueChangeListener {
            if (it.isFromClient) {
                setModelValue(generateModelValue(), true)
            }
        }

        content.element.style.set("display", "flex")
        content.add(valueField, Spacer.thin(), unitField)

        add(content)
    }

    fun unsetValue() {
        binder.bean = Item(null)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // A disabled field accepts 0, while an enabled one needs at least 1. Re-validating applies
        // the new bound at once, so an amount of 0 turns invalid on enable.
        valueValidator.minValue = if (enabled) 1 else 0
        binder.validate()
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)

        // ui.get() needs the field to be attached; on a detached field the Optional is empty and
        // get throws.
        ui.get().also {
            it.access {
                valueField.isReadOnly = readOnly
                // The unit select is disabled rather than made read-only.
                unitField.isEnabled = !readOnly
            }
        }
    }

    override fun setPresentationValue(newPresentationValue: Period?) {
        (newPresentationValue ?: emptyValue).also {
            valueField.value = it.value
            unitField.value = it.unit
        }
    }

    /**
     * Returns null when either control is empty, for example when the amount box has been cleared.
     */
    override fun generateModelValue() =
            if (valueField.value != null && unitField.value != null) {
                Period(valueField.value, unitField.value)
            } else {
                null
            }

    /**
     * Adds "s" unless the amount is exactly 1, and an empty amount counts as 0. So a label "day"
     * gives "days" for 3 or for an empty box, and "day" for 1.
     */
    override fun apply(item: Period.Unit) =
            item.label.let {
                Intl.format(if (valueField?.value ?: 0 != 1) "$it" + "s" else "$it")
            }

    private class UnitSelect : Select<Period.Unit>() {
        init {
            addOpenedChangeListener {
                // Copies the popup's open state onto the UI root element's preventContextMenuClose
                // property.
                UI.getCurrent().element.setProperty("preventContextMenuClose", it.isOpened)
            }
        }
    }
}
