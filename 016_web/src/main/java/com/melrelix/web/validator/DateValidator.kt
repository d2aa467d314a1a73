/*
 * Rejects a missing date and accepts every non-null LocalDate; the error message defaults to
 * empty.
 */
package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.validator.AbstractValidator
import java.time.LocalDate

class DateValidator(errorMessage: String = "") : AbstractValidator<LocalDate>(errorMessage) {

    override fun apply(value: LocalDate?, context: ValueContext?) =
        toResult(value, value != null)
}
