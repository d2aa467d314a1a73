/*
 * Lists schedules, each edited in its own ScheduleField; a row counts as valid only when its field
 * holds a non-null schedule.
 */
package com.melrelix.web.component

import com.melrelix.core.schedule.Schedule

class SchedulesField : ListField<Schedule, ScheduleField>() {
  /**
   * It is only stored and reported back through isEditable; the default is false.
   */
  private var editable = false

  init {
    element.classList.add("bc-schedule-list")
  }

  override fun isEditable() = editable

  override fun setEditable(isEditable: Boolean) {
    editable = isEditable
  }

  override fun newField(editable: Boolean) = ScheduleField()

  override fun isValid(field: ScheduleField) = field.value != null
}
