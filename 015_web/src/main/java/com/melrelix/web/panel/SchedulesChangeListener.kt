package com.melrelix.web.panel

import com.melrelix.core.schedule.Schedule
import com.vaadin.flow.component.HasValue

/**
 * A job with schedules cannot also be triggered by events, so the events are checked again.
 */
class SchedulesChangeListener(private val panel: JobPanel) :
    HasValue.ValueChangeListener<HasValue.ValueChangeEvent<List<Schedule>>> {

    override fun valueChanged(event: HasValue.ValueChangeEvent<List<Schedule>>) {
        panel.eventsField.hasSchedule = !event.value.isNullOrEmpty()
        panel.getFormItem(panel.eventsField)?.binding?.validate()
    }
}
