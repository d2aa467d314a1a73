/*
 * Checks a Name against the NameData store for the given NameData.Type. With exists false, a name
 * already used by another type, by a group, or by a different item of the same type is rejected;
 * with exists true, the name must exist and have the configured type. A name the data reports as
 * not writable fails with Permission denied, unless exists is true. Each check fills message, and
 * an empty message at the end means ok.
 */
package com.melrelix.web.validator

import com.melrelix.core.Name
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class NameValidator(
        var data: NameData? = null,
        val type: NameData.Type = NameData.Type.JOB,
        var required: Boolean = true,
        val exists: Boolean = false,
        var self: Name? = null
) : ModalValidator<Name>() {

    override fun apply(name: Name?, context: ValueContext?): ValidationResult {
        return context.takeIf { this.isActive(it) }
                ?.let {
                    // A null name fails with a blank message only when required is set. With no
                    // data, any non-null name passes because message stays empty.
                    name?.let {str ->
                        var message = ""
                        data?.also { dataImpl ->
                            if (exists || dataImpl.canWrite(str)) {
                                if (dataImpl.exists(str)) {
                                    val type = dataImpl.getType(str)
                                    if (!exists) {
                                        if (type == this.type) {
                                            // A name equal to self is not treated as taken, so
                                            // checking an item's own current name passes.
                                            if (str != self) {
                                                message = Intl.format("%1\$s exists", this.type.title)
                                            }
                                        } else if (dataImpl.isGroup(str)) {
                                            // For example, with type JOB a name held by a group
                                            // gives Group exists, while with type ACL or PROPERTY
                                            // the same name passes.
                                            if (this.type !in arrayOf(NameData.Type.ACL, NameData.Type.PROPERTY)) {
                                                message = Intl.format("%1\$s exists", NameData.Type.GROUP.title)
                                            }
                                        } else {
                                            message = Intl.format("%1\$s exists", type.title)
                                        }
                                    } else if (type != this.type) {
                                        message = Intl.format("Not a %1\$s", this.type.label)
                                    }
                                } else if (exists) {
                                    message = Intl.format("%1\$s does not exist", this.type.title)
                                }
                            } else {
                                message = Intl.format("Permission denied")
                            }

                        }
                        if (message.isEmpty()) {
                            return ValidationResult.ok()
                        } else {
                            return ValidationResult.error(message)
                        }
                    }
                    ?: return if (required) ValidationResult.error("") else ValidationResult.ok()
                }
                ?: return ValidationResult.ok()
    }
}
