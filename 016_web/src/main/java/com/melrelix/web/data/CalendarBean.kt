/*
 * Holds an editable copy of a Calendar's name, description and included and excluded calendar
 * URIs; it is built from a Calendar and turned back into one by getCalendar.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.web.util.Data
import java.net.URI

data class CalendarBean(
    var name: Name? = null,
    var description: String = "",
    var includes: List<URI> = listOf(),
    var excludes: List<URI> = listOf(),
) : Data<CalendarBean> {

    /**
     * toList copies the calendar's URI collections into new lists, so the bean's lists are
     * separate from the source calendar's collections.
     */
    constructor(calendar: Calendar): this(
        name = calendar.name,
        description = calendar.description,
        includes = calendar.inclusiveCalendars.toList(),
        excludes = calendar.exclusiveCalendars.toList()
    )

    /**
     * Each call builds a new Calendar, adding the URIs in list order.
     */
    fun getCalendar(): Calendar {
        val calendar = Calendar(name, description)
        includes.forEach { calendar.addInclusiveCalendar(it) }
        excludes.forEach { calendar.addExclusiveCalendar(it) }
        return calendar
    }

    override fun clone(): CalendarBean {
        // The data-class copy is shallow, so the clone shares the same includes and excludes list
        // objects.
        return copy()
    }

    override fun isSameAs(other: Any?): Boolean {
        // Data-class equality is true only when the name, description and both URI lists match
        // element by element.
        return this == other
    }
}
