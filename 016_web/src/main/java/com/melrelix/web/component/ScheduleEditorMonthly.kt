/*
 * Edits a monthly schedule using four rows added to the shared form: a position select, a "Last"
 * checkbox, a day select and a time field. Changing the checkbox or the day recomputes how many
 * positions are offered and how they are labelled. Changing the position relabels the weekday
 * option. Every change ends in updateValue. generateModelValue turns the combination into a
 * MonthlySchedule, negating the position when "Last" is ticked, and yields null while no time is
 * set.
 */
package com.melrelix.web.component

import com.melrelix.core.Day
import com.melrelix.core.NumberUtils
import com.melrelix.core.Time
import com.melrelix.core.schedule.MonthlySchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.select.Select

class ScheduleEditorMonthly(form: FormLayout) : ScheduleEditor.Editor() {
    /**
     * Item count last put into positionField; starting at 0 makes the first updatePositionItems
     * call always fill the list.
     */
    private var positionSize = 0
    private val positionField = Select<Int>()
    private val positionItem: FormLayout.FormItem

    private val lastDayField: Checkbox
    private val lastDayItem: FormLayout.FormItem

    private val dayField: Select<Day>
    private val dayItem: FormLayout.FormItem

    private val timeField: TimeField
    private val timeItem: FormLayout.FormItem

    init {
        positionField.value = 1
        positionField.addValueChangeListener { 
            // Only the WEEKDAY label reads the position, so the day renderer is reset only in that
            // case.
            if (dayField.value == Day.WEEKDAY) {
                refreshDayItems()
            }
            updateValue()
        }
        positionItem = form.addFormItem(positionField, "On")

        lastDayField = Checkbox(Intl.format("Last"))
        lastDayField.addValueChangeListener {
            updatePositionField()
            refreshDayItems()
            updateValue()
        }
        lastDayItem = form.addFormItem(lastDayField, "")

        dayField = Select<Day>().apply {
            setItems(listOf(Day.DAILY,
                Day.WEEKDAY,
                Day.MONDAY,
                Day.TUESDAY,
                Day.WEDNESDAY,
                Day.THURSDAY,
                Day.FRIDAY,
                Day.SATURDAY,
                Day.SUNDAY))
            value = Day.DAILY
            addValueChangeListener {
                updatePositionField()
                updateValue()
            }
        }
        dayItem = form.addFormItem(dayField, "")

        timeField = TimeField().apply { addValueChangeListener { updateValue() } }
        timeItem = form.addFormItem(timeField, Intl.format("At"))

        // Starts in the DAILY, not-last state, which offers positions 1 to 31.
        refreshPositionItems()
        updatePositionItems(31)
        refreshDayItems()
    }

    private fun refreshDayItems() {
        dayField.setTextRenderer {
            when (it) {
                Day.DAILY -> Intl.format("Day")
                Day.WEEKDAY -> {
                    // Example: position 3 with WEEKDAY uses the "or closest weekday" label, while
                    // position 1 keeps the plain name.
                    if ((positionField.value ?: 0) > 1) {
                        Intl.format("or closest weekday")
                    } else {
                        it.getName()
                    }
                }
                else -> it.getName()
            }
        }
    }

    private fun refreshPositionItems() {
        positionField.setTextRenderer {
            when (lastDayField.value) {
                // With Last ticked, position 1 renders as an empty label and higher positions get
                // their ordinal.
                true -> if (it > 1) NumberUtils.getOrdinalHybrid(it) else ""
                else -> NumberUtils.getOrdinalHybrid(it)
            }
        }
    }

    private fun updatePositionItems(size: Int) {
        // Skips the rebuild when the count is unchanged, so the current selection is kept as is.
        if (size == positionSize) return
        positionSize = size

        // The rebuild goes through UI.access, which runs it under the session lock and may defer
        // it until that lock is released.
        UI.getCurrent().access {
            val value = positionField.value ?: 1
            positionField.setItems((1..size).toList())
            // A selection beyond the new size falls back to 1. For example, position 20 becomes 1
            // when switching from DAILY (31 items) to MONDAY (5 items).
            positionField.value = when (value <= size) {
                true -> value
                false -> 1
            }
            // With a single item there is nothing to choose, so the select is disabled.
            positionField.isEnabled = size > 1
        }
    }

    private fun updatePositionField() {
        val last = lastDayField.value
        // DAILY offers days 1 to 31. A named day offers 5 positions. With Last ticked, every day
        // except DAILY leaves only one position.
        val size = when (dayField.value) {
            Day.DAILY -> 31
            Day.WEEKDAY -> when (last) {
                true -> 1
                else -> 31
            }
            else -> when (last) {
                true -> 1
                else -> 5
            }
        }
        refreshPositionItems()
        updatePositionItems(size)
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        positionItem.isVisible = visible
        lastDayItem.isVisible = visible
        dayItem.isVisible = visible
        timeItem.isVisible = visible
    }

    override fun setPresentationValue(schedule: Schedule?) {
        // Null or non-monthly input shows the defaults of MonthlySchedule(Time(), 1), but the time
        // field is only overwritten for a real MonthlySchedule.
        val model = schedule as? MonthlySchedule ?: MonthlySchedule(Time(), 1)
        positionField.value = model.position
        lastDayField.value = model.isLast
        dayField.value = model.day
        if (schedule is MonthlySchedule) {
            timeField.value = model.time.time
        }
    }

    override fun generateModelValue(): Schedule? {
        val last = lastDayField.value
        // Example: position 2 with Last ticked gives pos -2.
        val pos = (positionField.value?.toInt() ?: 1) * (if (last) -1 else 1)
        val day = dayField.value
        val time = timeField.value?.let { Time(it) } ?: return null
        return when (day) {
            Day.DAILY -> when(last) {
                // DAILY with Last keeps the negated position, such as -2, in the fourth argument
                // and passes 0 as the second.
                true -> MonthlySchedule(time, 0, day, pos, last)
                false -> MonthlySchedule(time, pos)
            }
            Day.WEEKDAY -> when (last) {
                // With Last ticked, the chosen position is not used for WEEKDAY or named days.
                true -> MonthlySchedule(time, 0, day, 0, true)
                else -> MonthlySchedule(time, pos, day, 1, false)
            }
            Day.WEEKEND -> null
            else -> when (last) {
                true -> MonthlySchedule(time, 0, day, 0, true)
                else -> MonthlySchedule(time, day, pos)
            }
        }
    }
}
