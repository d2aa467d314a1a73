/*
 * Shows and edits the properties stored under one PROPERTY name: a read-only group field, job mode
 * and job confirm fields, and a properties field are bound through a Binder to a PropertiesBean.
 * Assigning data wires the name converter and validator to it, registers the panel for select and
 * update notifications, and fetches a JobConfirmValidator. Selections load a bean through
 * setValue, and valueChanged commits user edits as a REPLACE PropertyCommand. Update notifications
 * for the shown name reload it while keeping the selected tab.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.job.JobConfirmValidator
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.web.component.GroupConfirmField
import com.melrelix.web.component.GroupModeField
import com.melrelix.web.component.Icon
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.component.TextField
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.NameData
import com.melrelix.web.data.PropertiesBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.melrelix.web.validator.NameValidator
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.data.binder.Binder

class PropertiesPanel : FormPanel<PropertiesBean>(
    Intl.format("Properties"), Icon.PROPERTIES, Intl.format("Select or create a property using the Jobs/Calendar panel."), Binder(
        PropertiesBean::class.java
    )
), NameData.SelectListener, NameData.UpdateListener, HasName {
    private var jobConfirmValidator: JobConfirmValidator? = null

    private val nameConverter = NameConverter(null, true)
    private val nameValidator = NameValidator(type = NameData.Type.PROPERTY)

    private val groupField = TextField().apply {
        setWidthFull()
    }
    private val detailsView = Tab(Intl.format("Details"))
    private val views = Tabs(detailsView)
    private val jobModeField = GroupModeField()
    private val jobConfirmField = GroupConfirmField()
    private val propertiesField = PropertiesField()

    /**
     * Data must be set before anything loads, since nameSelected, createName and valueChanged do
     * nothing without it; assigning null clears the converter and validator data but registers no
     * listeners.
     */
    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            nameConverter.data = value
            nameValidator.data = value

            value?.apply {
                addSelectListener(this@PropertiesPanel)
                addUpdateListener(this@PropertiesPanel)

                jobConfirmValidator = JobConfirmValidator.getInstance(connection.hazelcast)
            }
        }

    init {
        id = "properties-panel"

        // Add group field
        addFormItem(groupField, Intl.format("Group")).apply {
            // Overwrite vertical align of left column
            addClassName("bc-flex-start")

            // Bind field
            binding = binder.forField(groupField).asRequired()
                .withConverter(nameConverter)
                .withValidator(nameValidator)
                .bind("group")

            // Make group draggable
            DragDrop.createSource(groupField, DragDrop.Type.GROUP)
        }

        addFormItem(views, "").apply { canEnable = false }

        // Add job mode field
        addFormItem(jobModeField, Intl.format("Job mode")).apply {
            hideWhenEmpty = false
            binding = binder.forField(jobModeField).bind("jobMode")
            component.element.classList["bc-flex-start"] = true
        }

        // Add job confirm field
        addFormItem(jobConfirmField, Intl.format("Job confirm")).apply {
            hideWhenEmpty = false
            binding = binder.forField(jobConfirmField).bind("jobConfirm")
        }

        // Add properties field
        addFormItem(propertiesField, Intl.format("Properties")).apply {
            binding = binder.forField(propertiesField)
                .withValidator(propertiesField)
                .bind("properties")
        }
    }

    /**
     * Loads a group exactly as a PROPERTY selection would, so the same active, read and empty
     * checks apply.
     */
    fun setValue(group: Name) {
        nameSelected(NameData.Selected(group, NameData.Type.PROPERTY))
    }

    override fun setValue(value: PropertiesBean, update: Boolean, editable: Boolean) {
        super.setValue(value, update, editable)

        val group = value.group
        // The confirm hint comes from the validator for the name's group, or Name.ROOT when it has
        // none; before data is set there is no validator and the hint is empty.
        jobConfirmField.effectiveText = jobConfirmValidator?.getJobConfirmMessage(group.group ?: Name.ROOT) ?: ""
        nameValidator.self = group
    }

    /**
     * Returns true only when data is set and the command result reports success; with no data the
     * null chain compares unequal to true and gives false.
     */
    override fun valueChanged(value: PropertiesBean): Boolean {
        return data?.run {
            val command = PropertyCommand(value.group, value.value, PropertyCommand.Action.REPLACE)
            executeCommand(command)
        }?.result?.wasSuccess() == true
    }


    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // It must not be possible to set another group name
        groupField.isReadOnly = true
    }

    override fun nameSelected(selected: NameData.Selected) {
        val name = selected.name
        val type = selected.type
        // Selections without a name or of another type are ignored, and so are names the user
        // cannot read.
        if (name == null || type != NameData.Type.PROPERTY) return

        // Do *not* update view while active
        if (isActive) return

        data?.let { data ->
            if (data.canRead(name)) {
                val properties = data.properties[name]
                // A name with stored properties loads with update true and is editable only if
                // canWrite allows; a name with none goes to createName, which shows a new editable
                // bean with update false.
                if (properties.isNotEmpty()) {
                    setValue(PropertiesBean(name, data), true, data.canWrite(name))
                } else {
                    createName(name)
                }
            }
        }
    }

    override fun createName(name: Name) {
        data?.run {
            setValue(PropertiesBean(name, this), false, true)
        }
    }

    override fun nameUpdated(name: Name, type: NameData.UpdateType) {
        // Only UPDATE notifications for the name now shown trigger a reload; reselecting rebuilds
        // the value, and if that moved the tab selection, the earlier tab is restored inside
        // access.
        if (type == NameData.UpdateType.UPDATE && name == this.name) {
            val selectedTab = views.selectedTab
            nameSelected(NameData.Selected(name, NameData.Type.PROPERTY))
            if (views.selectedTab != selectedTab) {
                access {
                    views.selectedTab = selectedTab
                }
            }
        }
    }

    /**
     * Parsed from the group field's current text, so it is null-capable and follows whatever the
     * binder last wrote there.
     */
    override val name: Name?
        get() = Name.parse(groupField.value, null)
}
