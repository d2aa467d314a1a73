/*
 * A Vaadin CustomField that edits one LocalDateTime through a time field and a date picker. An
 * edit in either child calls updateValue, which takes its model value from generateModelValue;
 * setPresentationValue pushes an outside value back into both children. A Binder attaches
 * DateValidator to the date picker so date input is checked there.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Spacer
import com.melrelix.web.validator.DateValidator
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.datepicker.DatePicker
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.binder.Binder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

class DateTimeField : CustomField<LocalDateTime>() {

    data class Item(
        var date: LocalDate? = null,
    )

    private val binder: Binder<Item> = Binder(Item::class.java)

    private val timeField: TimeField
    private val dateField: DatePicker
    private val content: Div

    init {
        element.classList.add("bc-date-time")

        timeField = TimeField()
        timeField.addValueChangeListener { updateValue() }

        dateField = DatePicker()
        dateField.addClassName("bc-date")
        dateField.addValueChangeListener { updateValue() }

        binder.forField(dateField)
            .withValidator(DateValidator())
            .bind(Item::date.name)

        content = Div()
        // The time field is placed before the date picker, with a thin spacer between them.
        content.add(timeField, Spacer.thin(), dateField)
        add(content)
    }

    /**
     * A null value clears both children, so the field shows as empty.
     */
    override fun setPresentationValue(dateTime: LocalDateTime?) {
        if (dateTime != null) {
            dateField.value = dateTime.toLocalDate()
            timeField.value = dateTime.toLocalTime()
        } else {
            dateField.clear()
            timeField.clear()
        }
    }

    /**
     * The result is non-null only when both parts are set; for example, a chosen date with a
     * cleared time gives null.
     */
    override fun generateModelValue(): LocalDateTime? {
        val date: LocalDate? = dateField.value
        val time: LocalTime? = timeField.value
        if (date != null && time != null) {
            return LocalDateTime.of(date, time)
        } else
            return null
    }
}
