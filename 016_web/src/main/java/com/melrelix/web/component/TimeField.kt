/*
 * Edits a LocalTime through three two-digit text fields for hours, minutes and seconds, separated
 * by colon spans. Each field's listener wraps the typed number into its range and zero-pads it.
 * setPresentationValue fills the fields from a time, and generateModelValue rebuilds the time from
 * them, giving null until all three hold text.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Intl
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent
import com.vaadin.flow.component.HasValue.ValueChangeListener
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.component.textfield.TextFieldVariant
import java.time.LocalTime

class TimeField : CustomField<LocalTime>() {
    private val hourField: TextField
    private val minuteField: TextField
    private val secondField: TextField
    private val content: Div

    init {
        element.classList.add("bc-time")
        hourField = getNumberField()
        hourField.addClassName("bc-hour")
        hourField.placeholder = Intl.format("hh")
        // Only the hour field's listener wraps by 24; the minute and second fields wrap by 60.
        hourField.addValueChangeListener(TimeField.ValueListener(true))
        minuteField = getNumberField()
        minuteField.addClassName("bc-minute")
        minuteField.placeholder = Intl.format("mm")
        minuteField.addValueChangeListener(TimeField.ValueListener())
        secondField = getNumberField()
        secondField.addClassName("bc-second")
        secondField.placeholder = Intl.format("ss")
        secondField.addValueChangeListener(TimeField.ValueListener())
        content = Div()
        content.add(hourField)
        content.add(getNumberSeparator())
        content.add(minuteField)
        content.add(getNumberSeparator())
        content.add(secondField)
        add(content)
    }

    /**
     * Each field allows at most two characters and has a client-side pattern of one or two digits.
     */
    private fun getNumberField(): TextField {
        val field = TextField()
        field.maxLength = 2
        field.pattern = "^[0-9]{1,2}$"
        field.addThemeVariants(TextFieldVariant.LUMO_ALIGN_CENTER)
        return field
    }

    private fun getNumberSeparator(): Span {
        val field = Span()
        field.addClassName("bc-separator")
        field.add(":")
        return field
    }

    // Normalises the entered number to its range and pads it to two digits
    private class ValueListener(val hour: Boolean = false) :
        ValueChangeListener<ComponentValueChangeEvent<TextField, String>> {
        /**
         * Hour 25 becomes floorMod 1 and is set as "01", minute 75 becomes 15, and "7" is
         * rewritten as "07"; a value that is already in range and above 9 is left as it is.
         */
        override fun valueChanged(event: ComponentValueChangeEvent<TextField, String>) {
            try {
                val value: Int = event.value?.let { Integer.parseInt(it) } ?: return
                val newValue: Int = if (hour) Math.floorMod(value,24) else value % 60
                if (newValue < 10 || newValue != value) {
                    UI.getCurrent().access {
                        event.source?.run {
                            setValue(if (newValue < 10) "0$newValue" else newValue.toString())
                        }
                    }
                }
            } catch (ignore: NumberFormatException) {
                // Text that is not a number, including an empty value, clears the field.
                event.source?.clear()
            }
        }
    }

    /**
     * A null time clears all three fields; otherwise each part is zero-padded, so 9:05:00 shows
     * 09, 05 and 00.
     */
    override fun setPresentationValue(value: LocalTime?) {
        if (value != null) {
            hourField.value = String.format("%02d", value.hour)
            minuteField.value = String.format("%02d", value.minute)
            secondField.value = String.format("%02d", value.second)
        } else {
            hourField.clear()
            minuteField.clear()
            secondField.clear()
        }
    }

    /**
     * For "07", "05" and "09" this gives 07:05:09; if any field is empty the result is null.
     */
    override fun generateModelValue(): LocalTime? {
        val hour = hourField.value
        val minute = minuteField.value
        val second = secondField.value
        return if (hour.isNotEmpty() && minute.isNotEmpty() && second.isNotEmpty()) {
            LocalTime.of(
                Integer.parseInt(hour),
                Integer.parseInt(minute),
                Integer.parseInt(second)
            )
        } else {
            null
        }
    }
}
