package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.validator.AbstractValidator
import java.net.URI

class JDBCURIValidator(errorMessage: String) : AbstractValidator<URI>(errorMessage) {

    override fun apply(value: URI?, context: ValueContext?): ValidationResult {
        // The scheme must be exactly "jdbc", case-sensitive, and something must follow the colon.
        return toResult(value, value != null && value.scheme == "jdbc" && !value.schemeSpecificPart.isNullOrEmpty())
    }
}
