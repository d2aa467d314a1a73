/*
 * Shows and edits the property values stored under one group name, using a binder that links the
 * group, job mode, job confirm and properties fields to a PropertiesBean. setData must come first:
 * it passes the shared NameData to the converter and validator, subscribes this panel to selection
 * and data-provider events, and creates the job-confirm validator. A selection of type PROPERTY
 * reaches nameSelected, which builds a bean and loads it through setValue. Edits come back through
 * valueChanged as a REPLACE PropertyCommand. A refresh of the name being shown reloads the form
 * while keeping the current tab.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.job.JobConfirmValidator
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.web.component.GroupConfirmField
import com.melrelix.web.component.GroupModeField
import com.melrelix.web.component.Icon
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.NameData
import com.melrelix.web.data.PropertiesBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.NameValidator
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.provider.DataChangeEvent
import com.vaadin.flow.data.provider.DataProviderListener

class PropertiesPanel :
    FormPanel<PropertiesBean>("Properties", Icon.PROPERTIES,
            Intl.format("Select or create a property using the Jobs/Calendar panel."),
            Binder<PropertiesBean>(PropertiesBean::class.java)),
    NameData.SelectListener, HasName, DataProviderListener<Name> {
    private val nameConverter: NameConverter
    private val nameValidator: NameValidator
    private val groupField: TextField
    private val detailsView: Tab
    val views: Tabs
    private val jobModeField: GroupModeField
    /**
     * Stays null until setData gets non-null data, so until then the job-confirm text is always
     * empty.
     */
    private var jobConfirmValidator: JobConfirmValidator? = null
    private val jobConfirmField: GroupConfirmField
    private val propertiesField: PropertiesField

    init {
        setId("properties")
        nameConverter = NameConverter()
        nameValidator = NameValidator(type = NameData.Type.PROPERTY)
        groupField = TextField().apply { setWidthFull() }
        // The group must be filled in, and it is converted and validated against the same NameData
        // that setData hands to both helpers.
        addFormItem(groupField, Intl.format("Group"))
            .setBinding(binder.forField(groupField).asRequired()
                .withConverter(nameConverter).withValidator(nameValidator).bind("group"))
        // Lets the group field be dragged as a Name to other components.
        DragDrop.createSource(groupField, Name::class.java)

        detailsView = Tab(Intl.format("Details"))
        views = Tabs(detailsView)
        addFormItem(views, "")
        jobModeField = GroupModeField()
        addFormItem(jobModeField, Intl.format("Job mode"))
            .setBinding(binder.forField(jobModeField).bind("jobMode"))
        jobConfirmField = GroupConfirmField()
        addFormItem(jobConfirmField, Intl.format("Job confirm"))
            .setBinding(binder.forField(jobConfirmField).bind("jobConfirm"))

        propertiesField = PropertiesField()
        addFormItem(propertiesField, Intl.format("Properties"))
            .setBinding(binder.forField(propertiesField)
                .withValidator(propertiesField.Validator()).bind("properties"))
    }

    override fun getData(): NameData? {
        return super.getData()
    }

    override fun setData(value: NameData?) {
        super.setData(value)
        // The converter and validator keep no data of their own and read this reference, so they
        // change with it, including to null.
        nameConverter.data = value
        nameValidator.data = value
        if (value != null) {
            value.addSelectListener(this)
            value.addDataProviderListener(this)
            jobConfirmValidator =
                JobConfirmValidator.getInstance(value.connection.hazelcast)
        }
    }

    /**
     * Goes through nameSelected, so the same type, read-permission and non-empty checks apply.
     */
    fun setValue(group: Name) {
        nameSelected(NameData.Selected(group, NameData.Type.PROPERTY))
    }

    override fun setValue(value: PropertiesBean, update: Boolean, editable: Boolean) {
        super.setValue(value, update, editable)
        val group = value.group
        val jobConfirm =
            group.group.let { jobConfirmValidator?.getJobConfirmMessage(it ?: Name.ROOT) }
        jobConfirmField.effectiveText = jobConfirm ?: ""
        nameValidator.self = group
    }

    /**
     * Returns false without sending anything when no data is set; otherwise returns whether the
     * REPLACE command for this group succeeded.
     */
    override fun valueChanged(value: PropertiesBean): Boolean {
        var success = false
        getData()?.let {
            success = it.executeCommand(
                PropertyCommand(value.group, value.value, PropertyCommand.Action.REPLACE)
            ).result.wasSuccess()
        }
        return success
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The group field is made read-only even when enabling, because the group comes from
        // selection or createName and is never typed in.
        groupField.isReadOnly = true
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        // When the panel is shown, the group it holds is selected again in the shared data;
        // nothing happens if getName returns null.
        getName()?.let { if (visible) getData()?.select(it) }
    }

    override fun nameSelected(selected: NameData.Selected) {
        val name = selected.name
        val type = selected.type
        // Selections are ignored for other types, for a null name, and while isActive() is true.
        if (name != null && type == NameData.Type.PROPERTY && !isActive()) {
            getData()?.let {
                if (it.canRead(name)) {
                    val values = it.properties[name]
                    // A name with no property values leaves the form as it was; the editable flag
                    // follows write permission.
                    if (values.isNotEmpty()) {
                        setValue(PropertiesBean(name, it), true, it.canWrite(name))
                    }
                }
                Unit
            }
        }
    }

    override fun createName(name: Name) {
        getData()?.let {
            // Unlike nameSelected, this skips the permission and value checks and always opens the
            // form editable, with update false.
            setValue(PropertiesBean(name, it), update = false, editable = true)
        }
    }

    override fun getName(): Name? {
        return Name.parse(groupField.value, null)
    }

    override fun onDataChange(event: DataChangeEvent<Name>?) {
        // Only a refresh of the exact name shown, compared as text with the group field, reloads
        // the form.
        if (event is DataChangeEvent.DataRefreshEvent<*>) {
            val name = event.item as Name?
            if (name != null && name.toString() == groupField.value) {
                val selectedTab = views.selectedTab
                nameSelected(NameData.Selected(name, NameData.Type.PROPERTY))
                // Reselecting the name may switch tabs; restore the previously selected one.
                if (views.selectedTab != selectedTab) {
                    // UI.getCurrent() is null outside a UI thread, and then the tab is not
                    // restored.
                    UI.getCurrent()?.access { views.selectedTab = selectedTab }
                }
            }
        }
    }
}
