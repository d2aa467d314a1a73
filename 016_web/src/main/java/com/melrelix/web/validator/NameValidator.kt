/*
 * Checks a Name against a NameData lookup: when exists is false it needs a new, unused name, and
 * when exists is true it needs an existing name of the expected type. Validation is skipped when
 * isEnabled is false or the bound component is read-only, and without data only the required rule
 * applies. The error message comes from the last matching branch in the data checks.
 */
package com.melrelix.web.validator

import com.melrelix.core.Name
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext

class NameValidator(
    var data: NameData? = null, val type: NameData.Type = NameData.Type.JOB, val required: Boolean = true,
    val exists: Boolean = false, var self: Name? = null, var isEnabled: Boolean = true
) :
    Validator<Name> {
    override fun apply(name: Name?, context: ValueContext?): ValidationResult {
        // The context component is cast to HasValue only to read its read-only flag.
        if (isEnabled && !(context?.component?.get() as HasValue<*, *>).isReadOnly) {
            if (name == null) {
                // A missing name gives an error with an empty message when required is set.
                return if (required) ValidationResult.error("") else ValidationResult.ok()
            }

            var message = ""

            data?.run {
                // Write permission is checked only when a new name is being created.
                if (!exists && !canWrite(name)) {
                    message = Intl.format("Permission denied")
                } else if (exists(name)) {
                    val existingType = getType(name)
                    if (!exists) {
                        if (existingType == type) {
                            // A name equal to self lets an edited item keep its own name.
                            if (name != self) {
                                message = Intl.format("%1\$s exists", type.title)
                            }
                        } else {
                            val group = isGroup(name)
                            if (isGroup(name)) {
                                // A new ACL or PROPERTY may share its name with a group; other
                                // types may not.
                                if (type != NameData.Type.ACL && type != NameData.Type.PROPERTY) {
                                    message = Intl.format("%1\$s exists", if (group) NameData.Type.GROUP.title else existingType.title)
                                }
                            } else {
                                message = Intl.format("%1\$s exists", existingType.title)
                            }
                        }
                    } else if (existingType != type) {
                        message = Intl.format("Not a %1\$s", type.label)
                    }
                } else if (exists) {
                    message = Intl.format("%1\$s does not exist", type.title)
                }
            }

            return if (message.isEmpty()) ValidationResult.ok() else ValidationResult.error(message)
        }

        return ValidationResult.ok()
    }
}
