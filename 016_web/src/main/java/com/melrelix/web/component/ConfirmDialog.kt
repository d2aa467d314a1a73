/*
 * A modal confirmation dialog built on Window that shows an optional message, an optional required
 * text input, and Confirm and cancel buttons. Each button sets isConfirmed and then closes the
 * dialog, so after closing, callers read isConfirmed and, when a prompt was given, the text in
 * input. When a prompt is given, Confirm starts disabled and the input's value listener turns it
 * on and off.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Intl
import com.melrelix.web.util.Spacer
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.value.ValueChangeMode

class ConfirmDialog(val title: String? = null, val message: String = "", val inputPrompt: String? = null) : Window(title, false) {
    private val messageField: Text
    private val inputField: TextField
    private val actions : HorizontalLayout
    val confirmButton : Button
    val cancelButton : Button

    var isConfirmed = false
    var input: String = ""

    init {
        isModal = true
        // Because this listener does nothing, Escape and outside clicks do not end the dialog; it
        // closes through the buttons, and isConfirmed stays false unless Confirm is clicked.
        addDialogCloseActionListener { } // ignore close actions

        messageField = Text()
        // The Text component is always created but is shown only for a non-blank message.
        if (message.isNotBlank()) {
            messageField.addLine(message)
            addContent(messageField)
        }

        inputField = TextField()
        // A null or blank prompt leaves the input field out of the dialog, and input keeps its
        // empty default.
        if (inputPrompt != null && inputPrompt.isNotBlank()) {
            inputField.setWidthFull()
            inputField.placeholder = inputPrompt
            inputField.setRequired(true)
            inputField.valueChangeMode = ValueChangeMode.EAGER
            inputField.addValueChangeListener {
                input = inputField.value
                // confirmButton is assigned later in this init block; that is safe because the
                // listener runs only on user edits after construction.
                confirmButton.isEnabled = !inputField.isInvalid
            }
            addContent(inputField)
        }

        actions = HorizontalLayout()
        actions.addClassName("bc-flex-fill")
        actions.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER)
        addContent(Spacer.small())
        addContent(actions)

        confirmButton = Button(Intl.format("Confirm"))
        confirmButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        confirmButton.addClickShortcut(Key.ENTER)
        // For example, with the prompt "Name", Confirm starts disabled and is enabled only once
        // the required field holds a valid value; with no prompt, it starts enabled.
        confirmButton.isEnabled = (inputPrompt == null || inputPrompt.isBlank())
        confirmButton.addClickListener {
            isConfirmed = true
            close()
        }
        actions.add(confirmButton)

        cancelButton = Button(Intl.format("or cancel"))
        cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY)
        cancelButton.addClickListener {
            isConfirmed = false
            close()
        }
        actions.add(cancelButton)
    }
}
