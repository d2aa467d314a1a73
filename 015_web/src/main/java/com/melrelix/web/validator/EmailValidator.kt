package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class EmailValidator constructor(errorMessage: String) : ModalValidator<String>(errorMessage) {
    private val emailValidator = com.vaadin.flow.data.validator.EmailValidator(errorMessage)
    override fun apply(value: String?, context: ValueContext?): ValidationResult {
        // A hidden or inactive field passes. An empty address fails with a blank message before
        // the Vaadin email check runs.
        return if (isActive(context)) {
                value?.takeIf { it.isNotEmpty() }?.let { emailValidator.apply(it, context) } ?: ValidationResult.error("")
            }
            else ValidationResult.ok()

    }
}
