/*
 * Handles binder errors by marking fields invalid or valid and logging each change. A field
 * implementing HasValidation gets its invalid flag and error message set directly. A field
 * implementing HasValidator is asked to validate or clear itself, and any other field is left
 * unchanged. Each event on a field that is also a HasElement is logged with its id:tag name and
 * value, and goes to the destination named by the CONFIG_LOG_LEVEL setting.
 */
package com.melrelix.web.validator

import com.melrelix.core.Configs
import com.melrelix.core.LogUtils
import com.melrelix.core.config.StringConfig
import com.melrelix.web.component.HasValidator
import com.vaadin.flow.component.HasElement
import com.vaadin.flow.component.HasValidation
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.data.binder.BinderValidationErrorHandler
import com.vaadin.flow.data.binder.ValidationResult
import org.apache.logging.log4j.Logger

class ValidationHandler : BinderValidationErrorHandler {

    private val validationLogger: Logger = LogUtils.getLogger(ValidationHandler::class.java)

    override fun handleError(field: HasValue<*, *>?, result: ValidationResult?) {
        // HasValidation is tested first, so a field that implements both interfaces never has
        // validate called here.
        when (field) {
            is HasValidation -> field.run {
                isInvalid = true
                errorMessage = result?.errorMessage
            }
            is HasValidator<*> -> field.validate()
            else -> {}
        }

        if (field is HasElement) {
            // The logged line holds the error level, element name, current value and the result's
            // string form, separated by spaces.
            logMessage(String.format("%1\$s %2\$s %3\$s %4\$s", result?.errorLevel?.get(), field.element.getName(), field.value, result))
        }
    }

    override fun clearError(field: HasValue<*, *>?) {
        when (field) {
            is HasValidation -> field.run {
                isInvalid = false
                errorMessage = null
            }
            is HasValidator<*> -> field.clearValidation()
            else -> {}
        }

        if (field is HasElement) {
            logMessage(String.format("CLEAR %1\$s %2\$s", field.element.getName(), field.value))
        }
    }

    companion object {
        /**
         * Where validation results are logged: stderr, stdout or a log level; anything else drops
         * them.
         */
        @field:StringConfig.Annotation(defaultValue = "debug")
        const val CONFIG_LOG_LEVEL = "melrelix.log.level.validation"

        init {
            // Runs when the companion object is initialized and registers the annotated setting,
            // with its debug default, with Configs.
            Configs.addConfigs(ValidationHandler::class.java)
        }
    }

    /** Writes [message] to the destination named by the validation log level setting **/
    private fun logMessage(message: String) {
        // Values are matched exactly and case-sensitively, so DEBUG or any unlisted value logs
        // nothing.
        when (Configs.get("melrelix.log.level.validation") as String) {
            "stderr" -> System.err.println(message)
            "stdout" -> println(message)
            "info" -> validationLogger.info(message)
            "warn" -> validationLogger.warn(message)
            "debug" -> validationLogger.debug(message)
            "error" -> validationLogger.error(message)
            else -> {}
        }
    }
}
