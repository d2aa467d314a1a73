/*
 * A hidden-by-default error block with a message and an optional hint. The whole block is visible
 * only while the message is non-blank, and the hint shows only when its own text is non-blank.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.html.Div

class ErrorField : Div() {
    private val messageField : Div
    private val hintField : HtmlText

    init {
        addClassName("bc-error")
        isVisible = false

        messageField = Div()
        messageField.addClassName("bc-message")
        add(messageField)

        hintField = HtmlText()
        hintField.addClassName("bc-hint")
        hintField.isVisible = false
        add(hintField)
    }

    fun setMessage(text: String = "") {
        messageField.text = text
        isVisible = text.isNotBlank()
    }

    fun setHint(text: String = "") {
        hintField.setText(text)
        hintField.isVisible = text.isNotBlank()
    }
}
