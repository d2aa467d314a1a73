/*
 * Accepts a string only when CronSchedule can parse it, and reports the configured error message
 * otherwise.
 */
package com.melrelix.web.validator

import com.melrelix.core.schedule.CronSchedule
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.validator.AbstractValidator
import java.text.ParseException

class CronExpressionValidator(errorMessage: String) : AbstractValidator<String>(errorMessage) {

    override fun apply(value: String?, context: ValueContext?): ValidationResult {
        // Only ParseException marks the value invalid; any other exception from CronSchedule
        // propagates to the caller.
        return toResult(value, try {
            CronSchedule(value)
            true
        } catch (e: ParseException) {
            false
        })
    }
}
