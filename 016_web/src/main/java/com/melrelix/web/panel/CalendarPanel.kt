package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.web.component.ICalendarsField
import com.melrelix.web.component.Icon
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.CalendarBean
import com.melrelix.web.data.NameData
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.NameValidator
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.provider.DataChangeEvent
import com.vaadin.flow.data.provider.DataProviderListener

/**
 * Form for a calendar: its name, description and the iCalendars it includes and excludes. It
 * follows name selections and data refreshes from the shared NameData, as the properties panel
 * does.
 */
class CalendarPanel :
    FormPanel<CalendarBean>("Calendar", Icon.CALENDAR,
            Intl.format("Select or create a calendar using the Jobs/Calendars panel."),
            Binder<CalendarBean>(CalendarBean::class.java)),
    NameData.SelectListener, HasName, DataProviderListener<Name> {
    private val nameConverter = NameConverter()
    private val nameValidator = NameValidator(type = NameData.Type.CALENDAR)
    private val nameField = TextField().apply { setWidthFull() }
    private val descriptionField = TextField().apply { setWidthFull() }
    private val includesField = ICalendarsField()
    private val excludesField = ICalendarsField()

    init {
        setId("calendar")
        nameField.setId("calendar-name")
        descriptionField.setId("calendar-description")
        includesField.setId("calendar-includes")
        excludesField.setId("calendar-excludes")
        addFormItem(nameField, Intl.format("Name"))
            .setBinding(binder.forField(nameField).asRequired()
                .withConverter(nameConverter).withValidator(nameValidator).bind("name"))
        addFormItem(descriptionField, Intl.format("Description"))
            .setBinding(binder.forField(descriptionField).bind("description"))
        addFormItem(includesField, Intl.format("Includes"))
            .setBinding(binder.forField(includesField).withValidator(includesField.Validator()).bind("includes"))
        addFormItem(excludesField, Intl.format("Excludes"))
            .setBinding(binder.forField(excludesField).withValidator(excludesField.Validator()).bind("excludes"))
    }

    override fun setData(value: NameData?) {
        super.setData(value)
        nameConverter.data = value
        nameValidator.data = value
        includesField.data = value
        excludesField.data = value
        value?.addSelectListener(this)
        value?.addDataProviderListener(this)
    }

    /**
     * Creates the calendar when it is new, otherwise updates it. Returns false when there is no
     * data or the command does not succeed.
     */
    override fun valueChanged(value: CalendarBean): Boolean {
        val action = if (isUpdate) CalendarCommand.Action.UPDATE else CalendarCommand.Action.CREATE
        return getData()?.executeCommand(CalendarCommand(value.getCalendar(), action))?.result?.wasSuccess() ?: false
    }

    /**
     * A calendar is not renamed here, so its name is only edited while it is new.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (isUpdate) nameField.isReadOnly = true
    }

    override fun nameSelected(selected: NameData.Selected) {
        val name = selected.name
        // Selections are ignored while the panel is active; editing needs write access.
        if (name != null && selected.type == NameData.Type.CALENDAR && !isActive()) {
            getData()?.let { data ->
                if (data.canRead(name)) {
                    data.calendars[name]?.let { setValue(CalendarBean(it), true, data.canWrite(name)) }
                }
            }
        }
    }

    /**
     * A new calendar starts in the group, editable, for its name to be completed.
     */
    override fun createName(name: Name) {
        setValue(CalendarBean(name), update = false, editable = true)
    }

    override fun getName(): Name? = Name.parse(nameField.value, null)

    override fun onDataChange(event: DataChangeEvent<Name>?) {
        // Another change to the calendar shown reloads it.
        if (event is DataChangeEvent.DataRefreshEvent<*> && event.item == getName()) {
            nameSelected(NameData.Selected(getName(), NameData.Type.CALENDAR))
        }
    }
}
