/*
 * Shows a schedule either as an editable ScheduleEditor or, when read-only, as a one-line text
 * summary in a Div next to it. The field's value is the editor's value, and editor changes are
 * passed on through updateValue(). setReadOnly both rebuilds the summary text and switches which
 * of the two children is visible.
 */
package com.melrelix.web.component

import com.melrelix.core.TimeUtils
import com.melrelix.core.schedule.CalendarSchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import java.util.Locale

class ScheduleField : CustomField<Schedule>() {
  private val contents = Div()
  private val summaryField = Div()
  private val editorField = ScheduleEditor()

  init {
    element.classList.add("bc-schedule")
    contents.addClassName("bc-container")
    contents.setWidthFull()
    setWidthFull()
    add(contents)

    summaryField.addClassName("bc-text")
    summaryField.setWidthFull()
    contents.add(summaryField)

    // The editor starts hidden; setReadOnly decides which child is shown.
    editorField.isVisible = false
    editorField.addValueChangeListener { updateValue() }
    contents.add(editorField)
  }

  override fun isEmpty() = editorField.isEmpty

  override fun setReadOnly(readOnly: Boolean) {
    super.setReadOnly(readOnly)

    // UI.getCurrent() must return a UI here, so this has to be called while a UI is bound to the
    // current thread; the block then runs under that UI's session lock.
    UI.getCurrent().access {
      if (readOnly) {
        val schedule = value
        summaryField.text =
          when (schedule?.type) {
            null -> ""
            Schedule.Type.CALENDAR ->
              (schedule as CalendarSchedule).run {
                when {
                  // With both boundaries, INSIDE or OUTSIDE reads as "... calendar event
                  // boundaries"; any other direction names start and end explicitly.
                  boundary == CalendarSchedule.Boundary.BOTH -> {
                    if (
                      offsetDirection == CalendarSchedule.Direction.INSIDE ||
                        offsetDirection == CalendarSchedule.Direction.OUTSIDE
                    ) {
                      Intl.format(
                        "%1\$s %2\$s calendar event boundaries",
                        offset.toString(),
                        offsetDirection
                      )
                        .lowercase(Locale.getDefault())
                    } else {
                      Intl.format(
                        "%1\$s %2\$s start and end of calendar events",
                        offset.toString(),
                        offsetDirection
                      )
                        .lowercase(Locale.getDefault())
                    }
                  }
                  else -> {
                    // With a single boundary, the offset, the direction and that boundary are
                    // joined into one phrase and then lowercased.
                    Intl.format(
                      "%1\$s %2\$s %3\$s of calendar events",
                      offset.toString(),
                      offsetDirection,
                      boundary
                    )
                      .lowercase(Locale.getDefault())
                  }
                }
              }
            // Cron and other types print their definition in UTC; only cron is prefixed with the
            // type label.
            Schedule.Type.CRON ->
              Intl.format("%1\$s - %2\$s", schedule.type.label, schedule.getDefinition(TimeUtils.timeZoneUTC))
            else -> Intl.format(schedule.getDefinition(TimeUtils.timeZoneUTC))
          }
      }

      summaryField.isVisible = readOnly
      editorField.isVisible = !readOnly
    }
  }

  override fun setPresentationValue(schedule: Schedule?) {
    // Shows toString() at first; the formatted summary replaces it only on the next
    // setReadOnly(true).
    summaryField.text = schedule.toString()
    editorField.value = schedule
  }

  override fun generateModelValue() =
    editorField.value

}
