/*
 * Checks a java.net.URI bound to a field. It needs the jdbc scheme in any letter case and a
 * non-blank scheme-specific part. Its user info and host then go to a UserHostValidator, whose ACL
 * message is written to the optional hint field; getData and setData read and replace the NameData
 * used for that check. A null URI fails with a blank message, and an inactive or hidden field
 * passes.
 */
package com.melrelix.web.validator

import com.melrelix.web.component.HintField
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI

class JDBCURIValidator(private val hint: HintField?) : ModalValidator<URI>() {

    private val userHostValidator: UserHostValidator = UserHostValidator()
    fun getData() = userHostValidator.data

    fun setData(data: NameData?) {
        userHostValidator.data = data
    }

    override fun apply(value: URI?, context: ValueContext?): ValidationResult {
        return if (isActive(context)) {
            value?.let { uri ->
                when {
                    "jdbc".equals(uri.scheme, true) -> {
                        when {
                            uri.schemeSpecificPart.isNullOrBlank() -> ValidationResult.error(Intl.format("Invalid jdbc url"))
                            else -> {
                                // The hint gets the ACL message even when the result is ok.
                                userHostValidator.validate(uri.userInfo, uri.host).let {aclValidationResult ->
                                    hint?.text = aclValidationResult.aclMessage
                                    // Only the error flag and message of the ACL result carry over
                                    // into the Vaadin result.
                                    aclValidationResult.takeIf { it.isError }
                                            ?.let{ ValidationResult.error(it.message) }
                                            ?: ValidationResult.ok()
                                }
                            }
                        }
                    }
                    else -> ValidationResult.error(Intl.format("Invalid jdbc url"))
                }
            } ?: ValidationResult.error("")
        }
        else {
            // Clearing the hint stops an earlier ACL message from staying on screen while the
            // field is hidden or deactivated.
            hint?.text = ""
            ValidationResult.ok()
        }
    }

}
