/*
 * Validates a File path against optional required, absolute and not-a-directory rules, first
 * expanding variables from an attached PropertiesField when that field holds any.
 */
package com.melrelix.web.validator

import com.melrelix.core.job.VariableFormatter
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import java.io.File

class FileValidator(var required: Boolean = false, var absolute: Boolean = true, var file: Boolean = true, var propertiesField: PropertiesField? = null) : Validator<File> {

    private val tmpDirRegex = "^\\{\\{\\s*dir.tmp\\s*\\}\\}.*".toRegex()

    override fun apply(value: File?, context: ValueContext?): ValidationResult {

        // A null value passes unless required is set, and in either case it skips the path checks
        // below.
        var valid = value != null || !required
        var message = ""
        val properties = mutableMapOf<String, String>()

        propertiesField?.let {
            it.value.forEach { property -> properties[property.value.name] = property.value.value }
        }

        if (valid && value != null) {
            // Without properties, the raw path is checked unexpanded.
            val path = if (properties.isNotEmpty()) VariableFormatter.expand(value.toString(), properties) else value.path
            // Paths starting with {{ dir.tmp }} (spaces allowed inside the braces) skip the
            // absolute check; this branch takes priority over the file check, so only one message
            // is reported, e.g. a relative "logs/" fails as not absolute rather than as not a
            // file.
            if (absolute && !tmpDirRegex.matches(path) && !File(path).isAbsolute) {
                valid = false
                message = Intl.format("File is not absolute")
            } else if (file && path.endsWith(File.separator)) {
                valid = false
                message = Intl.format("Not a file")
            }
        }

        return if (valid) ValidationResult.ok() else ValidationResult.error(message)
    }
}
