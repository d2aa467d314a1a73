/*
 * Passes a URL's user info and host to a UserHostValidator and writes that check's ACL message to
 * the optional hint field. An error from that check becomes a Vaadin error with the same message,
 * and no scheme is checked. A null URL fails with a blank message, and an inactive or hidden field
 * passes and clears the hint.
 */
package com.melrelix.web.validator

import com.melrelix.web.component.HintField
import com.melrelix.web.data.NameData
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URL

class URLValidator(private val hint: HintField?) : ModalValidator<URL>() {

    private val userHostValidator: UserHostValidator = UserHostValidator()
    fun getData() = userHostValidator.data

    fun setData(data: NameData?) {
        userHostValidator.data = data
    }

    override fun apply(value: URL?, context: ValueContext?): ValidationResult {
        return if (isActive(context)) {
            value?.let { url ->
                userHostValidator.validate(url.userInfo, url.host).let { aclValidationResult ->
                    hint?.text = aclValidationResult.aclMessage
                    aclValidationResult.takeIf { it.isError }
                            ?.let { ValidationResult.error(it.message) }
                            ?: ValidationResult.ok()
                }
            } ?: ValidationResult.error("")
        } else {
            hint?.text = ""
            ValidationResult.ok()
        }
    }

}
