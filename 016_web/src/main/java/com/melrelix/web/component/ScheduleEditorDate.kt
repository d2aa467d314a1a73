/*
 * Edits a one-time schedule through a single date-time field added to the given form under an "At"
 * label. Each change calls updateValue. setPresentationValue loads a DateSchedule's date-time or
 * the current time, and generateModelValue wraps the field value back into a DateSchedule.
 */
package com.melrelix.web.component

import com.melrelix.core.schedule.DateSchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.formlayout.FormLayout
import java.time.LocalDateTime

class ScheduleEditorDate(form: FormLayout) : ScheduleEditor.Editor() {
    private val dateTimeField = DateTimeField()
    private val dateTimeItem: FormLayout.FormItem

    init {
        dateTimeField.addValueChangeListener { updateValue() }

        dateTimeItem = form.addFormItem(dateTimeField, Intl.format("At"))
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        // The row sits in the form passed to the constructor, so it is hidden and shown here along
        // with the editor.
        dateTimeItem.isVisible = visible
    }

    override fun setPresentationValue(schedule: Schedule?) {
        if (schedule is DateSchedule) {
            dateTimeField.value = schedule.dateTime
            return
        }
        dateTimeField.value = LocalDateTime.now()
    }

    override fun generateModelValue(): Schedule = DateSchedule(dateTimeField.value)
}
