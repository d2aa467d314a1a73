/*
 * Shows a job's outcome as two read-only text fields: a narrow one for the exit code and a wider
 * one for a one-line message. setValue fills them from a Status and an optional Trigger and
 * returns the same localized text it stores in label. It also swaps a per-result CSS class on both
 * fields. The last class applied is remembered in resultStyle, so repeated calls on one instance
 * replace the class instead of stacking it.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Status
import com.melrelix.core.job.Status.Result
import com.melrelix.core.job.Trigger
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.Unit
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.component.textfield.TextFieldVariant

class ResultField : Div() {
    var label: String = ""

    private var resultStyle: String = ""
    private val codeField: TextField
    private val messageField: TextField

    init {
        addClassName("bc-result")

        codeField = TextField().apply {
            addClassName("bc-first")
            addThemeVariants(TextFieldVariant.LUMO_ALIGN_CENTER)
            isReadOnly = true
        }
        add(codeField)

        messageField = TextField().apply {
            addClassName("bc-last")
            isReadOnly = true
        }
        add(messageField)
    }

    fun setValue(status: Status, trigger: Trigger?): String {
        val result = status.result

        // Only EXCEPTION and KILLED hide the code field; every other result shows the exit value.
        val hasCode = result !== Result.EXCEPTION && result !== Result.KILLED

        if (result === Result.KILLED) {
            // For a killed job the code field is left untouched, and the message names whoever
            // stopped it.
            label = Intl.format("Killed by")
            val text = trigger?.text ?: Intl.format("Unknown user/process")
            messageField.value = text
            messageField.removeClassName("bc-last")
        } else {
            label = Intl.format(result.label)
            val code = status.exitValue.toString()
            codeField.apply {
                value = code
                // Sizes the field to the digits plus one em of padding, so exit value 127 gives
                // 4em and -1 gives 3em.
                setWidth((code.length + 1).toFloat(), Unit.EM)
            }

            val message = status.message
            // Only the first segment of the message is shown, and a null message shows as empty.
            messageField.value = message?.split("\\n")?.first() ?: ""
            messageField.addClassName("bc-last")
        }

        codeField.isVisible = hasCode
        // The bc-last class is set again from hasCode, so the EXCEPTION case, which went through
        // the else branch, ends up without it.
        if (hasCode) {
            messageField.addClassName("bc-last")
        } else {
            messageField.removeClassName("bc-last")
        }

        val style = String.format("bc-result-%1\$s", result.label.lowercase())
        // An unchanged result keeps its class; a new one removes the previous class from both
        // fields before adding the new one, e.g. label X becomes bc-result-x.
        if (style != resultStyle) {
            if (resultStyle.isNotBlank()) {
                codeField.removeClassName(resultStyle)
                messageField.removeClassName(resultStyle)
            }
            resultStyle = style
            codeField.addClassName(resultStyle)
            messageField.addClassName(resultStyle)
        }

        return label
    }
}
