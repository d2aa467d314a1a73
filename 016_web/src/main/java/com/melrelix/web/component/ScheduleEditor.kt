/*
 * Edits a Schedule through one type selector and one sub-editor per Schedule.Type, and all of them
 * add their rows to a single shared form. Only the editor for the selected type is visible. The
 * composite value is whatever that editor currently produces. Changing the selector or loading a
 * schedule goes through updateType, which hides the old editor, shows the new one and recomputes
 * the value inside UI.access.
 */
package com.melrelix.web.component

import com.melrelix.core.schedule.Schedule
import com.melrelix.core.schedule.Schedule.Type
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.formlayout.FormLayout.FormItem
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep
import com.vaadin.flow.component.select.Select

/**
 * Top-level, so it is shared by every ScheduleEditor in the process; each new editor starts on the
 * type last chosen in any of them.
 */
private var lastType = Schedule.Type.DAILY

class ScheduleEditor : CustomField<Schedule>() {
    private val form: ScheduleEditorFormLayout
    private val typeField: Select<Schedule.Type>

    private var activeType: Schedule.Type
    /**
     * The key type is nullable, so a lookup with a null schedule type simply finds nothing.
     */
    private var typeEditor = mutableMapOf<Schedule.Type?, Editor>()

    abstract class Editor : CustomField<Schedule>()

    init {
        element.apply {
            classList.add("bc-schedule-editor")
        }

        form = ScheduleEditorFormLayout().apply {
            setResponsiveSteps(ResponsiveStep("1em", 1))
        }.also { add(it) }

        typeField = Select<Schedule.Type>().apply {
            setItems(Type.values().asList())
            value = lastType
            // The lambda runs only after construction, so typeField is already assigned when it
            // reads it.
            addValueChangeListener {
                lastType = typeField.value
                updateType()
            }
        }
        form.addFormItem(typeField, Intl.format("Type"))

        activeType = lastType
        var editor: Editor
        // The when has no else, so it must cover every Type, and each type therefore gets exactly
        // one editor in typeEditor.
        for (type in Type.values()) {
            editor = when (type) {
                Type.CALENDAR -> ScheduleEditorCalendar(form)
                Type.CRON -> ScheduleEditorCron(form)
                Type.DAILY -> ScheduleEditorDaily(form)
                Type.DATE -> ScheduleEditorDate(form)
                Type.MONTHLY -> ScheduleEditorMonthly(form)
                Type.REPEAT -> ScheduleEditorRepeat(form)
                Type.SOLAR -> ScheduleEditorSolar(form)
            }

            editor.apply {
                value = null
                typeEditor.put(type, this)
                isVisible = type === lastType
                // A change in any sub-editor makes this field regenerate its value through
                // generateModelValue.
                addValueChangeListener {
                    this@ScheduleEditor.updateValue()
                }
            }
        }
    }

    /**
     * With no argument it keeps the selected type and only syncs visibility; activeType still
     * holds the previous selection, so that editor is the one hidden.
     */
    private fun updateType(type: Type? = null) {
        UI.getCurrent().access {
            if (type != null) {
                typeField.value = type
                lastType = type
            }
            typeEditor[activeType]?.also { it.isVisible = false }
            activeType = typeField.value
            typeEditor[activeType]?.also { it.isVisible = true }
            updateValue()
        }
    }

    override fun isEmpty(): Boolean {
        // With no editor for the selected type, the field counts as empty.
        return typeEditor[typeField.value]?.isEmpty ?: true
    }

    override fun setPresentationValue(schedule: Schedule?) {
        val type = schedule?.type

        // A null schedule matches no editor, so only visibility is refreshed and the current type
        // stays selected.
        UI.getCurrent().access {
            typeEditor[type]?.also { it.setValue(schedule) }
            updateType(type)
        }
    }

    override fun generateModelValue(): Schedule? {
        val editor = typeEditor[typeField.value]
        // This is null while the active editor is incomplete, e.g. when a calendar field is still
        // unset.
        return editor?.value
    }

    class ScheduleEditorFormLayout : FormLayout() {
        override fun addFormItem(field: Component?, label: Component?): FormItem =
            super.addFormItem(field, label).also {
                it.addClassName("bc-schedule-editor")
            }
    }
}
