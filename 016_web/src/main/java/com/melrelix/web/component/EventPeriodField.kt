/*
 * Provides a period input for events, with a checkbox that replaces the period with "since last
 * execution". The period sub-field offers only minutes, hours, days and weeks. Ticking the box
 * resets it to the zero-hour empty value and disables it, and the model value then becomes null;
 * null or empty periods show with the box ticked.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div

// Field for entering a period, with a checkbox to use the time since the last
// execution instead.
class EventPeriodField : CustomField<Period>(Period(0, Period.Unit.HOUR)) {
    private val content = Div()
    private val periodField: PeriodField
    private val sinceLastExecution: Checkbox

    init {
        content.addClassName("bc-flex-vertical")
        content.addClassName("bc-panel")

        add(content)

        val units =
            arrayOf(Period.Unit.MINUTE, Period.Unit.HOUR, Period.Unit.DAY, Period.Unit.WEEK)
        periodField = PeriodField(units, emptyValue)
        content.add(periodField)

        sinceLastExecution = Checkbox()
        sinceLastExecution.label = Intl.format("Since last execution")
        sinceLastExecution.addClickListener {
            ui.get().access {
                val value = sinceLastExecution.value
                // Ticking resets to the empty Period(0, HOUR); unticking starts the input at
                // Period(1, HOUR).
                periodField.value = if (value) emptyValue else Period(1, emptyValue.unit)
                periodField.isEnabled = !value
                // Re-reads generateModelValue so the field's value follows the checkbox.
                updateValue()
            }
        }
        content.add(sinceLastExecution)
    }

    /**
     * Null or a zero count, such as Period(0, HOUR), counts as empty.
     */
    override fun isEmpty(): Boolean = (value?.value ?: 0) == 0

    override fun setPresentationValue(newPresentationValue: Period?) {
        // A null value is shown as the zero-hour empty period.
        val period = newPresentationValue ?: periodField.emptyValue
        periodField.value = period
        val empty = periodField.isEmpty
        // Keeps the same state the click listener sets: an empty period means the box is ticked
        // and the input is disabled.
        periodField.isEnabled = !empty
        sinceLastExecution.value = empty
    }

    override fun generateModelValue(): Period? {
        // Either case gives null, so the model does not receive the period itself.
        return if (sinceLastExecution.value || periodField.isEmpty) {
            null
        } else {
            periodField.value
        }
    }
}
