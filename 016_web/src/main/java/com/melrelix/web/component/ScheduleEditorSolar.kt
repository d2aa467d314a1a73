/*
 * Builds a solar schedule editor whose five inputs (offset, before/after, zenith, sunrise/sunset
 * event and city) are added as items of a form passed in by the caller, not nested inside this
 * component. Every input change calls updateValue(), which rebuilds the value through
 * generateModelValue. setPresentationValue pushes a schedule back into the inputs. Because the
 * items belong to the outer form, setVisible has to show or hide each item itself. The last chosen
 * city is kept at file level so that later editors start with it.
 */
package com.melrelix.web.component

import com.melrelix.core.City
import com.melrelix.core.Period
import com.melrelix.core.schedule.Schedule
import com.melrelix.core.schedule.SolarSchedule
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.select.Select

// City chosen most recently, used as the default for new editors
private var lastCity = City.getCity()

class ScheduleEditorSolar(form: FormLayout) : ScheduleEditor.Editor() {

    private val offsetField: PeriodField
    private val offsetItem: FormLayout.FormItem
    private val offsetBeforeField: Select<Boolean>
    private val offsetBeforeItem: FormLayout.FormItem
    private val zenithField: Select<SolarSchedule.Zenith>
    private val zenithItem: FormLayout.FormItem
    private val eventField: Select<SolarSchedule.Event>
    private val eventItem: FormLayout.FormItem
    private val cityField: Select<City>
    private val cityItem: FormLayout.FormItem

    init {
        // Offsets can be entered only in seconds, minutes and hours.
        offsetField = PeriodField(arrayOf(Period.Unit.SECOND, Period.Unit.MINUTE, Period.Unit.HOUR))
        offsetField.addValueChangeListener { updateValue() }
        offsetItem = form.addFormItem(offsetField, "")

        offsetBeforeField = Select()
        offsetBeforeField.placeholder = Intl.format("Before/After")
        // true stands for Before and false for After, as the text renderer below shows.
        offsetBeforeField.setItems(true, false)
        offsetBeforeField.setTextRenderer { if (it) Intl.format("Before") else Intl.format("After") }
        offsetBeforeField.addValueChangeListener { updateValue() }
        offsetBeforeItem = form.addFormItem(offsetBeforeField, "")

        zenithField = Select()
        zenithField.placeholder = Intl.format("Zenith")
        zenithField.setItems(SolarSchedule.Zenith.values().toList())
        zenithField.addValueChangeListener { updateValue() }
        zenithItem = form.addFormItem(zenithField, "")

        eventField = Select()
        eventField.placeholder = Intl.format("Sunrise/Sunset")
        eventField.setItems(SolarSchedule.Event.values().toList())
        eventField.addValueChangeListener { updateValue() }
        eventItem = form.addFormItem(eventField, "")

        cityField = Select()
        cityField.addClassName("bc-city")
        cityField.setItems(City.getValues())
        // Preselects the last chosen city; the listener records each new choice before updating
        // the value.
        cityField.value = lastCity
        cityField.addValueChangeListener {
            lastCity = cityField.value
            updateValue()
        }
        cityItem = form.addFormItem(cityField, Intl.format("In"))
    }

    // Hiding only the editor would leave its items showing, since they live in the outer form.
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)

        offsetItem.isVisible = visible
        offsetBeforeItem.isVisible = visible
        zenithItem.isVisible = visible
        eventItem.isVisible = visible
        cityItem.isVisible = visible
    }

    // A null or non-solar schedule is replaced by a civil sunrise schedule in City.getCity(), so
    // no input is left without a value. Its offset and before/after values come from that
    // constructor.
    override fun setPresentationValue(schedule: Schedule?) {
        (schedule as? SolarSchedule ?: SolarSchedule(
            SolarSchedule.Zenith.CIVIL,
            SolarSchedule.Event.SUNRISE,
            City.getCity()
        )).let {
            offsetField.value = it.offset
            offsetBeforeField.value = it.isOffsetBefore
            zenithField.value = it.zenith
            eventField.value = it.event
            cityField.value = it.city
        }
    }

    // Returns null unless all five inputs hold a value; for example, an unset zenith yields no
    // schedule.
    override fun generateModelValue(): Schedule? {
        val offset = offsetField.value
        val offsetBefore = offsetBeforeField.value
        val zenith = zenithField.value
        val event = eventField.value
        val city = cityField.value
        return if (offset != null &&
            offsetBefore != null &&
            zenith != null &&
            event != null &&
            city != null
        )
            // The argument order differs from the order of the fields: zenith, event,
            // offsetBefore, offset, city.
            SolarSchedule(
                zenith,
                event,
                offsetBefore,
                offset,
                city
            )
        else null
    }
}
