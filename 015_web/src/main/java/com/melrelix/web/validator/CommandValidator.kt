/*
 * Checks a command string from a form field by passing it to Command.validate, and uses the
 * message of any exception it throws as the error text. An empty or null value fails with a blank
 * message, and an inactive or hidden field passes.
 */
package com.melrelix.web.validator

import com.melrelix.core.job.Command
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class CommandValidator @JvmOverloads constructor(
        errorMessage: String = ""
) : ModalValidator<String>(errorMessage) {

    override fun apply(value: String?, context: ValueContext?): ValidationResult {
        return takeIf { isActive(context) }
                ?.let {
                    value.takeIf {!it.isNullOrEmpty()}?.let {
                        try {
                            Command.validate(value)
                        }
                        catch (e: Exception) {
                            // This return leaves apply directly from inside the let lambdas, so
                            // the ok result below is reached only when Command.validate returns
                            // normally.
                            return ValidationResult.error(e.message)
                        }
                        ValidationResult.ok()
                    }
                    ?: ValidationResult.error("")
                }
                ?: ValidationResult.ok()
    }
}
