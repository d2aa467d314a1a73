/*
 * Edits a user@host pair as two text fields, with an ErrorField below them for a message and an
 * ACL hint. The binder calls apply to validate. apply builds an Entry for each part and, when
 * validation is on, asks UserHostValidator for errors, then marks the fields and sets the
 * messages. The visited flags and validatorActive decide whether blank parts count as invalid.
 * Focusing either field sets its flag and re-enables validation. setPresentationValue resets or
 * sets both flags depending on whether the loaded bean is empty.
 */
package com.melrelix.web.component

import com.melrelix.web.data.NameData
import com.melrelix.web.data.UserHostBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.melrelix.web.validator.ModalValidator
import com.melrelix.web.validator.UserHostValidator
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

class UserHostField : BaseField<UserHostBean>(UserHostBean()) {
    private val userHostValidator = UserHostValidator()
    /**
     * Turning validation off clears the invalid marks, message and hint at once. Turning it on
     * only affects the next apply.
     */
    var validatorActive = true
        set(value) {
            field = value
            if (!value) {
                userField.setInvalid(false)
                hostField.setInvalid(false)
                errorField.setMessage()
                errorField.setHint()
            }
        }

    /**
     * Stays false until the user field is first focused or a non-empty value is loaded. While
     * false, and with no modal validation running, a blank user is not flagged.
     */
    private var userFieldVisited = false
    private val userField: TextField = TextField().apply {
        setPlaceholder(Intl.format("user"))
        valueChangeMode = ValueChangeMode.EAGER
        addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT)
        addClassName("bc-user-host-user")

        addFocusListener {
            userFieldVisited = true
            validatorActive = true
        }

        addBlurListener {
            updateValue()
        }
    }

    private var hostFieldVisited = false
    private val hostField: TextField = TextField().apply {
        setPlaceholder(Intl.format("host"))
        valueChangeMode = ValueChangeMode.EAGER
        style["flex"] = "1"
        addClassName("bc-user-host-host")

        addFocusListener {
            hostFieldVisited = true
            validatorActive = true
        }

        addBlurListener {
            updateValue()
        }
    }

    private val content: Div
    private val errorField: ErrorField

    var data: NameData?
        get() = userHostValidator.data
        set(value) {
            userHostValidator.data = value
        }

    init {
        element.classList.add("bc-user-host")

        content = Div()
        content.add(userField, Span().apply {
            addClassName("bc-separator")
            add("@")
        }, hostField)
        add(content)
        errorField = ErrorField()
        add(errorField)
    }

    /**
     * isNew means the part has not been touched yet. For example, a blank value with isNew false
     * is invalid, while the same value with isNew true is valid. Any validator error makes it
     * invalid either way.
     */
    data class Entry(val value: String, val isNew: Boolean, var isBlank: Boolean = value.isBlank(), var isError: Boolean = false) {
        val isInvalid
            get() = isError || (isBlank && !isNew)

    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        access {
            userField.isReadOnly = readOnly
            hostField.isReadOnly = readOnly
        }
    }

    override fun apply(value: UserHostBean?, context: ValueContext?): ValidationResult {
        // While modal validation is active, both entries count as touched, so blank parts fail
        // even in fields that were never focused.
        var modalActive = ModalValidator.isActive()
        val userEntry = Entry(value?.user ?: "", userFieldVisited.not() && !modalActive)
        val hostEntry = Entry(value?.host ?: "", hostFieldVisited.not() && !modalActive)
        var result = UserHostValidator.Result()

        if (validatorActive || modalActive) {
            // The validator runs only when the bound component is visible and a value exists.
            // Otherwise the default Result leaves only the blank checks.
            val visible = context?.component?.get()?.isVisible == true
            if (visible && value != null) {
                result = userHostValidator.validate(
                    userEntry.value,
                    hostEntry.value,
                    userFieldVisited,
                    hostFieldVisited
                )

                userEntry.isError = result.userError
                hostEntry.isError = result.hostError
            }
        }

        access {
            userField.setInvalid(userEntry.isInvalid)
            hostField.setInvalid(hostEntry.isInvalid)
            errorField.setMessage(result.message)
            errorField.setHint(result.aclMessage)
        }

        // The message is empty here because the text is shown by errorField, not by the binder.
        return if (userEntry.isInvalid || hostEntry.isInvalid) ValidationResult.error("") else ValidationResult.ok()
    }

    override fun setPresentationValue(value: UserHostBean?) {
        userField.value = value?.user
        hostField.value = value?.host
        // Loading a non-empty bean marks both parts as visited, so clearing them later shows
        // errors. An empty bean clears the marks and the flags.
        if (value != null && value.isEmpty().not()) {
            userFieldVisited = true
            hostFieldVisited = true
        } else {
            userField.isInvalid = false
            userFieldVisited = false
            hostField.isInvalid = false
            hostFieldVisited = false
        }
    }

    override fun isEmpty() = UserHostBean(userField.value, hostField.value).isEmpty()

    override fun generateModelValue(): UserHostBean {
        val value = UserHostBean(userField.value, hostField.value)
        // For an empty value, apply is run directly so the invalid marks and messages are updated
        // as well.
        if (value.isEmpty()) {
            apply(value, ValueContext(this))
        }
        return value
    }
}
