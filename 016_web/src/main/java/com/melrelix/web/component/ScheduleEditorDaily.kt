/*
 * Edits a schedule that runs at one time of day on a chosen set of weekdays. Three single-item
 * radio groups act as presets (DAILY, WEEKDAY, WEEKEND) above seven day checkboxes. updateDays
 * keeps the presets and checkboxes in step, and the updateActive flag stops the change events it
 * causes from re-entering it. Both button maps are filled while init builds the buttons.
 * setPresentationValue loads a DailySchedule into the presets, checkboxes and time field, and
 * generateModelValue rebuilds one from them.
 */
package com.melrelix.web.component

import com.melrelix.core.Day
import com.melrelix.core.Time
import com.melrelix.core.schedule.DailySchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.ItemLabelGenerator
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.formlayout.FormLayout.FormItem
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.data.renderer.TextRenderer

class ScheduleEditorDaily(form: FormLayout) : ScheduleEditor.Editor() {

    /**
     * Each group offers a single item, so its value is either its own day or null.
     */
    private var daysButtons: MutableMap<Day, RadioButtonGroup<Day>> = mutableMapOf()

    private var dayButtons: MutableMap<Day, Checkbox> = mutableMapOf()


    /**
     * This flag is true while updateDays is pending or rewriting buttons; updateDays returns early
     * during that time.
     */
    private var updateActive = false


    private val daysLayout: Div

    private val daysItem: FormItem

    private val timeField: TimeField

    private val timeItem: FormItem


    init {
        val weekGroup = Div()
        weekGroup.add(
            getDaysButton(Day.WEEKDAY),
            getDaysButton(Day.WEEKEND)
        )
        // The preset row spans from grid column 2 to the last grid line, beside the DAILY button.
        weekGroup.element.style.set("grid-column-start", "2")
        weekGroup.element.style.set("grid-column-end", "-1")
        weekGroup.element.style.set("display", "flex")

        this.daysLayout = Div()
        this.daysLayout.addClassName("bc-grid")
        this.daysLayout.add(
            getDaysButton(Day.DAILY),
            weekGroup,
            getDayButton(Day.MONDAY),
            getDayButton(Day.TUESDAY),
            getDayButton(Day.WEDNESDAY),
            getDayButton(Day.THURSDAY),
            getDayButton(Day.FRIDAY),
            getDayButton(Day.SATURDAY),
            getDayButton(Day.SUNDAY)
        )
        this.daysItem = form.addFormItem(this.daysLayout, Intl.format("Every"))


        this.timeField = TimeField()
        // Time changes go straight to updateValue; only day buttons go through updateDays.
        this.timeField.addValueChangeListener { this.updateValue() }
        this.timeItem = form.addFormItem(this.timeField, Intl.format("At"))
    }


    private fun getDaysButton(day: Day): RadioButtonGroup<Day> {
        val button = RadioButtonGroup<Day>()
        button.setItems(day)
        button.setRenderer(TextRenderer(ItemLabelGenerator { it.getName() }))
        // This fires both when the preset is picked and when it is cleared (value null);
        // updateDays tells the two apart.
        button.addValueChangeListener { this.updateDays(day) }
        this.daysButtons[day] = button
        return button
    }


    /**
     * Collects the days whose checkbox is ticked; the result is empty when none are.
     */
    private fun getDays(): Set<Day> {
        val days = mutableSetOf<Day>()
        this.dayButtons.forEach {
            k, v -> if (v.value) days.add(k)
        }
        return days
    }


    /**
     * Every checkbox is written, so days outside the set are unticked; each write can raise a
     * change event.
     */
    private fun selectDays(days: Set<Day>) {
        this.dayButtons.forEach {
            k, v -> v.value = days.contains(k)
        }
    }


    /**
     * Only the preset equal to day stays selected. A null day, or a day with no preset button such
     * as MONDAY, clears all three presets.
     */
    private fun selectDays(day: Day? = null) {
        this.daysButtons.forEach {
            k, v -> v.value = if (k == day) day else null
        }
    }


    private fun getDayButton(day: Day): Checkbox {
        val abbreviation = day.getAbbreviation()
        val button = Checkbox(Intl.format(abbreviation))
        button.addValueChangeListener { this.updateDays(day) }
        this.dayButtons[day] = button
        return button
    }


    private fun updateDays(day: Day) {
        // ignore change events raised while the buttons are being synchronised
        if (this.updateActive) {
            return
        }
        // The flag is raised before the access task is queued, so change events raised before the
        // task finishes return early. That includes events from the buttons the task itself
        // rewrites.
        this.updateActive = true

        val ui = UI.getCurrent();
        ui.access {
            // If a preset is selected, the other presets are cleared and the checkboxes are set to
            // exactly that preset's getDays().
            if (this.daysButtons[day]?.value != null) {
                this.daysButtons.forEach { other, button ->
                    if (other != day) {
                        button.value = null
                    }
                }
                val selectedDays = day.getDays()
                this.dayButtons.forEach { other, button ->
                    button.value = selectedDays.contains(other)
                }
            } else {
                // A checkbox changed or a preset was cleared: a preset lights up only when the
                // first consolidated entry is DAILY, WEEKDAY or WEEKEND, otherwise every preset
                // clears.
                val selectedDays = mutableSetOf<Day>()
                this.dayButtons.forEach { other, button ->
                    if (button.value) {
                        selectedDays.add(other)
                    }
                }
                if (selectedDays.isNotEmpty()) {
                    val consolidated = Day.consolidateDays(selectedDays)
                    // Only the first consolidated entry is checked, e.g. if it is WEEKEND, that
                    // preset is selected and the others are cleared.
                    val consolidatedDay = consolidated.first()
                    if (listOf(Day.DAILY, Day.WEEKDAY, Day.WEEKEND).contains(consolidatedDay)) {
                        selectDays(consolidatedDay)
                    } else {
                        selectDays()
                    }
                } else {
                    selectDays()
                }
            }
            // The flag is lowered before updateValue so that later user clicks are handled again,
            // and updateValue sees the settled buttons.
            this.updateActive = false
            this.updateValue()
        }
    }


    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        this.daysItem.isVisible = visible
        this.timeItem.isVisible = visible
    }


    override fun setPresentationValue(schedule: Schedule?) {
        if (schedule is DailySchedule) {
            // The first consolidated entry picks the preset, and the expanded day set ticks the
            // matching checkboxes.
            val consolidated = Day.consolidateDays(schedule.getDays())
            this.selectDays(consolidated.first())
            this.selectDays(Day.expandDays(consolidated))
            this.timeField.value = schedule.getTime().getTime()
        } else {
            // A null or non-daily schedule clears presets and checkboxes, but the time field keeps
            // its current value.
            this.selectDays()
            this.selectDays(setOf())
        }
    }


    override fun generateModelValue(): DailySchedule? {
        val days = this.getDays()
        val time = this.timeField.value
        // Returns null when no day is ticked or no time is set, e.g. Monday ticked with an empty
        // time field gives null.
        return if (days.isEmpty() || time == null) null else DailySchedule(Time(time), this.getDays())
    }


}
