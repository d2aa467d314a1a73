/*
 * Holds a list of calendar URI fields, giving each one the same name data. Its validator rejects
 * the list when any entry fails to resolve, or when the daily calendar appears together with other
 * entries.
 */
package com.melrelix.web.component

import com.melrelix.messaging.message.calendar.ICalendar
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI

class ICalendarsField : ListField<URI, ICalendarField>() {

    var data: NameData? = null
        set(value) {
            field = value
            // Pushes the new data to existing entries, while newField passes it to entries created
            // later.
            entries.forEach {
                it.field.data = value
            }
        }

    init {
        element.classList.add("bc-icalendar-list")
    }

    override fun isValid(field: ICalendarField): Boolean {
        return field.isValid()
    }

    override fun newField(editable: Boolean): ICalendarField {
        return ICalendarField(data)
    }

    inner class Validator : com.vaadin.flow.data.binder.Validator<List<URI>> {
        override fun apply(value: List<URI>?, context: ValueContext?): ValidationResult {
            var valid = true
            for (entry in entries) {
                val field = entry.field
                if (!field.isValid()) {
                    valid = false
                }
                // In editable mode one entry fewer is counted; for example, three entries give a
                // count of 2, so a daily entry among them fails.
                val count = if (isReadOnly) entries.size else entries.size - 1
                if (field.value == ICalendar.DAILY.uri && count > 1) {
                    return ValidationResult.error(Intl.format("Contains both daily and other calendars"))
                }
            }
            return if (valid) {
                ValidationResult.ok()
            } else {
                // Invalid entries fail the list with an empty message.
                ValidationResult.error("")
            }
        }
    }
}
