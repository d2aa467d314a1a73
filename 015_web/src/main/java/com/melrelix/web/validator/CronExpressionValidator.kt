/*
 * Accepts a cron expression when a CronSchedule can be built from it without a ParseException, and
 * lets Vaadin's toResult turn that outcome into ok or this validator's error message; an inactive
 * or hidden field passes.
 */
package com.melrelix.web.validator

import com.melrelix.core.schedule.CronSchedule
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.text.ParseException

class CronExpressionValidator(errorMessage: String) : ModalValidator<String>(errorMessage) {
    override fun apply(value: String?, context: ValueContext?): ValidationResult {
        return context.takeIf { isActive(context) }
                ?.let {
                    var match = true
                    try {
                        CronSchedule(value)
                    } catch (e: ParseException) {
                        // Only ParseException counts as a mismatch; any other exception from
                        // CronSchedule propagates out of apply.
                        match = false
                    }
                    return toResult(value, match)
                } ?: return ValidationResult.ok()
    }

}
