/*
 * Fails a string field with a blank message when its value is null or empty, and passes any other
 * value or any inactive or hidden field.
 */
package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

 class RequiredValidator @JvmOverloads constructor(
        errorMessage: String = ""
) : ModalValidator<String>(errorMessage) {
    override fun apply(value: String?, context: ValueContext?): ValidationResult {
        return context.takeIf { isActive(context) }
                ?.let {
                    return value.takeIf { !it.isNullOrEmpty() } ?.let { ValidationResult.ok() } ?: ValidationResult.error("")
                }
                ?: ValidationResult.ok()
    }
}
