/*
 * Edits a repeating schedule with two fields in the shared form: a period field labelled "Every",
 * with units from seconds to years, and a start date-time labelled "From". Both fields call
 * updateValue on change. setPresentationValue falls back to a one-day period from now when not
 * given a RepeatSchedule. generateModelValue yields a schedule only for a positive period.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.core.schedule.RepeatSchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.formlayout.FormLayout
import java.time.LocalDateTime

class ScheduleEditorRepeat(form: FormLayout) : ScheduleEditor.Editor() {
    /**
     * Read once when the editor is built, so the initial "From" value is the construction time.
     */
    private val defaultEpoch = LocalDateTime.now()

    private val periodField: PeriodField
    private val periodItem: FormLayout.FormItem
    private val epochField: DateTimeField
    private val epochItem: FormLayout.FormItem

    init {
        val periodUnits = arrayOf(
            Period.Unit.SECOND,
            Period.Unit.MINUTE,
            Period.Unit.HOUR,
            Period.Unit.DAY,
            Period.Unit.WEEK,
            Period.Unit.MONTH,
            Period.Unit.YEAR,
        )
        periodField = PeriodField(periodUnits).apply {
            // Until a positive period is entered, generateModelValue returns null.
            unsetValue()
            addValueChangeListener { updateValue() }
        }
        periodItem = form.addFormItem(periodField, Intl.format("Every"))

        epochField = DateTimeField().apply {
            value = defaultEpoch
            addValueChangeListener { updateValue() }
        }
        epochItem = form.addFormItem(epochField, Intl.format("From"))
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        periodItem.isVisible = visible
        epochItem.isVisible = visible
    }

    override fun setPresentationValue(schedule: Schedule?) {
        val model = schedule as? RepeatSchedule ?: RepeatSchedule(Period(1, Period.Unit.DAY), LocalDateTime.now())
        periodField.value = model.period
        epochField.value = model.epoch
    }

    override fun generateModelValue(): Schedule? {
        val period = periodField.value
        val epoch = epochField.value
        // A missing period counts as 0, so null, zero and negative periods all give no schedule.
        return when ((period?.value ?: 0) > 0) {
            true -> RepeatSchedule(period, epoch)
            false -> null
        }
    }
}
