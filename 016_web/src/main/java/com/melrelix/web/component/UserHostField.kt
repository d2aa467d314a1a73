/*
 * Edits a user and host pair as one Vaadin field, shown as two text inputs joined by an "@", and
 * the same object validates that pair. Each client edit in either input rebuilds the bean from
 * both texts and pushes it as the model value, while setPresentationValue copies a bean back into
 * the inputs. When apply runs, it resolves the host by name if the config flag is on and then
 * consults the permission methods of data. It writes the outcome to the inputs' invalid marks and
 * to errorField. If data is null, both checks are skipped and only blankness decides the result.
 */
package com.melrelix.web.component

import com.melrelix.core.Configs
import com.melrelix.core.NetUtils
import com.melrelix.core.config.BooleanConfig
import com.melrelix.web.data.NameData
import com.melrelix.web.data.UserHostBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.PageUtils
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.server.Command
import java.net.InetAddress
import java.net.UnknownHostException

class UserHostField(
    var data: NameData? = null
) : CustomField<UserHostBean>(), Validator<UserHostBean>{
    companion object {
        /**
         * Shared by every instance and returned by getEmptyValue, so the default bean is the same
         * object each time.
         */
        val emptyValue = UserHostBean()

        /**
         * Whether the host of a job must be known to the web server's name service.
         */
        @field:BooleanConfig.Annotation
        const val CONFIG_CHECK_HOSTS_EXIST = "melrelix.check.hosts.exist"

        init {
            Configs.addConfigs(UserHostField::class.java)
        }
    }

    private val userField: TextField
    private val hostField: TextField
    private val content: Div
    private val errorField: ErrorField

    // a blank entry counts as an error unless stated otherwise
    data class Entry(
        val value: String,
        var isBlank: Boolean = value.isBlank(),
        var isError: Boolean = isBlank
    )

    init {
        element.classList.add("bc-user-host")
        userField = TextField().apply {
            placeholder = Intl.format("user")
            addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT)
            addClassName("bc-user-host-user")
            // Blank parts get their invalid mark here on blur, because apply leaves the marks of
            // blank parts untouched.
            addBlurListener {
                if (value.isNullOrBlank()) setInvalid(true)
            }
            addValueChangeListener {
                // Only client edits are forwarded, so server-side writes from setPresentationValue
                // do not feed back into the model value.
                if (it.isFromClient) setModelValue(generateModelValue(), true)
            }
        }
        hostField = TextField().apply {
            placeholder = Intl.format("host")
            style["flex"] = "1"
            addClassName("bc-user-host-host")
            addBlurListener {
                if (value.isNullOrBlank()) setInvalid(true)
            }
            addValueChangeListener {
                if (it.isFromClient) setModelValue(generateModelValue(), true)
            }
        }
        content = Div().apply {
            add(userField, Span().apply {
                addClassName("bc-separator")
                add("@")
            }, hostField)
        }
        add(content)
        errorField = ErrorField()
        add(errorField)
    }

    override fun getEmptyValue() = UserHostField.emptyValue

    override fun setValue(value: UserHostBean?) {
        // Clears marks left by an earlier value, so a newly set bean starts unmarked.
        userField.isInvalid = false
        hostField.isInvalid = false
        super.setValue(value)
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        val command = Command {
            userField.isReadOnly = readOnly
            hostField.isReadOnly = readOnly
        }
        // When the field is attached, UI.access runs the change under the session lock; a detached
        // field is updated directly.
        if (ui.isPresent) ui.get().access(command) else command.execute()
    }

    override fun setPresentationValue(value: UserHostBean?) {
        userField.value = value?.user
        hostField.value = value?.host
    }

    override fun generateModelValue(): UserHostBean = UserHostBean(userField.value, hostField.value)

    override fun apply(value: UserHostBean?, context: ValueContext?): ValidationResult {
        var message = ""
        var hostAclError = false
        // A null value yields two blank entries, which count as errors by default, so it fails
        // validation with no message and no marks.
        val userEntry = Entry(value?.user ?: "")
        val hostEntry = Entry(value?.host ?: "")
        value?.apply {
            data?.apply {
                // The lookup runs only for a non-blank host that NetUtils.isEchoHost rejects; a
                // failed resolution marks the host and sets a message, and that message skips the
                // permission checks below.
                if (Configs.get<Boolean>("melrelix.check.hosts.exist") && !hostEntry.isBlank && !NetUtils.isEchoHost(
                        hostEntry.value
                    )
                ) {
                    try {
                        InetAddress.getByName(hostEntry.value)
                    } catch (e: UnknownHostException) {
                        hostEntry.isError = true
                        message = Intl.format("Unknown host %1\$s", hostEntry.value)
                    }
                }
                if (message.isBlank() && !isReadOnly) {
                    // Which permission method is called depends on the filled parts. User "alice"
                    // with a blank host calls canExecuteAs("alice"), a blank user with host "h1"
                    // calls canExecuteOn("h1"), and two filled parts call the two-argument
                    // canExecuteAs. Two blank parts skip every check, yet both entries remain
                    // errors.
                    if (userEntry.isBlank) {
                        if (!hostEntry.isBlank && !canExecuteOn(hostEntry.value)) {
                            hostEntry.isError = true
                            message = Intl.format("Insufficient permissions to execute jobs on %1\$s", hostEntry.value)
                            hostAclError = true
                        }
                    } else {
                        if (hostEntry.isBlank) {
                            if (!canExecuteAs(userEntry.value)) {
                                userEntry.isError = true
                                message = Intl.format("Insufficient permissions to execute jobs as %1\$s", userEntry.value)
                                hostAclError = true
                            }
                        } else {
                            if (!canExecuteAs(userEntry.value, hostEntry.value)) {
                                userEntry.isError = true
                                hostEntry.isError = true
                                message = Intl.format(
                                    "Insufficient permissions to execute jobs as %1\$s on %2\$s", userEntry.value,
                                    hostEntry.value
                                )
                                hostAclError = true
                            }
                        }
                    }
                }
            }
            // Blank entries are skipped so the marks set on blur are kept.
            UI.getCurrent().access {
                if (!userEntry.isBlank)
                    userField.isInvalid = userEntry.isError
                if (!hostEntry.isBlank)
                    hostField.isInvalid = hostEntry.isError
            }
        }
        errorField.setMessage(message)
        // Only permission failures add the help link; any other outcome clears the hint.
        if (hostAclError) {
            val path = "/docs/commands/host/acl.html"
            errorField.setHint(
                Intl.format(
                    "For help, see <a href=\"%1\$s\" target=\"%2\$s\">%3\$s</a>",
                    PageUtils.getEffectivePath(path),
                    PageUtils.getTarget(path),
                    "host acl overview"
                )
            )
        } else {
            errorField.setHint()
        }
        // The result carries an empty message because the visible text is shown through
        // errorField.
        return if (!userEntry.isError && !hostEntry.isError) ValidationResult.ok() else ValidationResult.error("")
    }
}
