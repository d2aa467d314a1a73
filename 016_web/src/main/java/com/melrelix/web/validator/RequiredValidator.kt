/*
 * Fails for null or empty strings; a blank string such as a single space passes, and the message
 * defaults to empty.
 */
package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.validator.AbstractValidator

class RequiredValidator(errorMessage: String = "") : AbstractValidator<String>(errorMessage) {

    override fun apply(value: String?, context: ValueContext?) =
        toResult(value, !value.isNullOrEmpty())
}
