/*
 * Edits a CalendarSchedule as an offset period, a direction and a boundary. Its rows go into the
 * parent's form, not into this component, so visibility has to be passed on to each FormItem by
 * hand. Every control calls updateValue on change. The value becomes a CalendarSchedule only once
 * all three controls are filled in. Choosing an INSIDE or OUTSIDE direction pins the boundary to
 * BOTH and locks it.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.core.schedule.CalendarSchedule
import com.melrelix.core.schedule.CalendarSchedule.Boundary
import com.melrelix.core.schedule.CalendarSchedule.Direction
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.formlayout.FormLayout.FormItem
import com.vaadin.flow.component.select.Select

class ScheduleEditorCalendar(form: FormLayout) : ScheduleEditor.Editor() {
    private val offsetField: PeriodField
    private val offsetItem: FormItem
    private val offsetDirectionField: Select<Direction>
    private val offsetDirectionItem: FormItem
    private val boundaryField: Select<Boundary>
    private val boundaryItem: FormItem

    init {
        val units = arrayOf(Period.Unit.SECOND, Period.Unit.MINUTE, Period.Unit.HOUR)
        // Offsets can only be given in seconds, minutes or hours.
        offsetField = PeriodField(units).apply {
            addValueChangeListener { this@ScheduleEditorCalendar.updateValue() }
        }
        offsetItem = form.addFormItem(offsetField, "")

        offsetDirectionField = Select<Direction>().apply {
            setPlaceholder(Intl.format("Direction"))
            setItems(Direction.values().asList())
            // The lambda runs later, when boundaryField is already initialized, even though it is
            // declared below.
            addValueChangeListener {
                // inside/outside offsets always apply to both boundaries
                if (it.value == Direction.INSIDE || it.value == Direction.OUTSIDE) {
                    // Setting the boundary here also fires its own listener, so updateValue runs
                    // once for it as well.
                    boundaryField.value = Boundary.BOTH
                    boundaryField.isReadOnly = true
                } else {
                    boundaryField.isReadOnly = false
                }
                updateValue()
            }
        }
        offsetDirectionItem = form.addFormItem(offsetDirectionField, "")

        boundaryField = Select<Boundary>().apply {
            setPlaceholder(Intl.format("Boundary"))
            setItems(Boundary.values().asList())
            addValueChangeListener { updateValue() }
        }
        boundaryItem = form.addFormItem(boundaryField, Intl.format("Event"))
    }

    /**
     * Hiding the component alone would leave its rows showing in the shared form, so each FormItem
     * follows the editor's visibility.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        offsetItem.isVisible = visible
        offsetDirectionItem.isVisible = visible
        boundaryItem.isVisible = visible
    }

    override fun setPresentationValue(schedule: Schedule?) {
        // A null or non-calendar schedule resets the controls to the defaults of a new
        // CalendarSchedule.
        val value = if (schedule is CalendarSchedule) schedule else CalendarSchedule()
        offsetField.value = value.offset
        offsetDirectionField.value = value.offsetDirection
        boundaryField.value = value.boundary
    }

    override fun generateModelValue(): Schedule? {
        val boundary = boundaryField.value
        val offsetDirection = offsetDirectionField.value
        val offset = offsetField.value

        // Any unset control gives null, which the parent treats as no schedule.
        return if (boundary == null || offset == null || offsetDirection == null) {
            null
        } else CalendarSchedule(boundary, offsetDirection, offset)
    }
}
