/*
 * Maps a time zone ID string to a java.util.TimeZone and back, and rejects IDs that the JVM does
 * not know.
 */
package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.util.TimeZone

/**
 * Converter for mapping between time zone ID strings and TimeZone objects
 */
class TimeZoneConverter: Converter<String, TimeZone> {

    override fun convertToModel(value: String?,
                                context: ValueContext?): Result<TimeZone?> {
        val tz = TimeZone.getTimeZone(value)
        // getTimeZone falls back to GMT for an unknown ID, so the result's ID is checked against
        // the input: "Mars/Base" gives GMT and fails, while "GMT" itself passes.
        return if (tz.id == value) {
            Result.ok(tz)
        } else {
            Result.error("Unknown timezone")
        }
    }

    override fun convertToPresentation(value: TimeZone?,
                                       context: ValueContext?): String {
        return value?.id ?: ""
    }
}
