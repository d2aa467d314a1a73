/*
 * Maps text to a Period by passing it to Period's string constructor, and maps a Period back to
 * text with toString.
 */
package com.melrelix.web.converter

import com.melrelix.core.Period
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter

class PeriodConverter : Converter<String, Period> {
    override fun convertToModel(value: String?,
                                context: ValueContext?): Result<Period?> {
        return try {
            // Text that Period cannot parse throws IllegalArgumentException, which is returned as
            // a binder error with that message.
            Result.ok(Period(value))
        } catch (e: IllegalArgumentException) {
            Result.error(e.message)
        }
    }

    override fun convertToPresentation(value: Period?,
                                       context: ValueContext?): String {
        return value.toString()
    }
}
