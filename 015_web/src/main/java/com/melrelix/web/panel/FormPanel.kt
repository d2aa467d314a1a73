/*
 * Builds a form panel around a Vaadin Binder: components go into a FormLayout, each wrapped in a
 * Field that tracks sections, enabled and visible state, and a Controls footer drives an edit
 * cycle. setValue loads a bean and decides between create mode (update false, form active at once)
 * and update mode (form starts inactive until Edit is pressed). The action button saves through
 * saveValue, which writes a clone and lets the valueChanged hook accept it; the undo button
 * reverts or cancels. All reads of the bean go through clones, so the stored value changes only on
 * an accepted save or updateValue.
 */
package com.melrelix.web.panel

import com.melrelix.web.component.HasValidator
import com.melrelix.web.component.Icon
import com.melrelix.web.util.Data
import com.melrelix.web.util.Editable
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.validator.ModalValidator
import com.melrelix.web.validator.ValidationHandler
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.HasStyle
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.checkbox.CheckboxGroup
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.BinderValidationStatus

open class FormPanel<T : Data<T>>(
    title: String,
    icon: Icon? = null,
    layerMessage: String? = null,
    val binder: Binder<T>,
    scrollable: Boolean = true
) : AbstractPanel(title, icon, layerMessage) {

    /**
     * Unique per instance, taken from the shared counter in init; it is the default section of
     * every field added without sections, so show() always keeps such fields visible.
     */
    private var formId = 0L
    private var _enabled = true
    private val fields = mutableMapOf<Component, Field>()
    var keyField: Field? = null
    /**
     * Key field's value when the bean was loaded or last saved in update mode; stays null in
     * create mode, which makes keyChanged() false.
     */
    var keyValue: Any? = null
    private var value: T? = null
    /**
     * When false, setEnabled(true) is ignored and the Edit button is hidden, so the form stays
     * read-only.
     */
    private var editable = true
    /**
     * True when editing an existing bean, false when creating; a successful create switches it to
     * true.
     */
    private var update = false
    /**
     * True while the user is editing; the buttons and enabled state follow this flag.
     */
    private var active = false
    private val sections = mutableMapOf<Any, MutableSet<Component>>()
    private val form: FormLayout = FormLayout()
    fun isActive(): Boolean = active

    private val controls: Controls

    init {
        formId = ++lastFormId
        // Every panel gets its own handler instance before any validation runs.
        binder.setValidationErrorHandler(ValidationHandler())
        sections[id] = mutableSetOf()
        form.addClassNames("bc-panel", "bc-form")
        if (scrollable)
            form.addClassName("bc-scroll-vertical")
        form.setResponsiveSteps(FormLayout.ResponsiveStep("1em", 1))
        addLayer(form)
        showLayer(0)
        controls = Controls()
        addFooterItem(controls)
    }

    /**
     * Mirrors the flag into a form-active element attribute inside access and then notifies
     * subclasses through stateChanged.
     */
    private fun setActive(value: Boolean) {
        active = value
        access {
            this.element.setAttribute("form-active", value.toString())
        }
        stateChanged(value)
    }

    /**
     * Hides or shows the footer and sets its enabled state; enabled defaults to false.
     */
    fun showControls(show: Boolean, enabled: Boolean = false) {
        controls.isVisible = show
        controls.isEnabled = enabled
    }

    fun updateControls() {
        controls.updateButtons()
    }

    /**
     * Adds the component directly to the layout without a label, so the Field wraps the bare
     * component rather than a FormItem.
     */
    fun addItem(field: Component, vararg sections: Any): Field {
        val formField = Field(field)
        if (sections.isNotEmpty())
            formField.sections.addAll(sections)
        else
            formField.sections.add(formId)
        fields[field] = formField
        form.add(field)
        return formField
    }

    /**
     * Wraps the component in a labelled FormItem; the map key stays the inner component, so
     * getFormItem must be called with it.
     */
    fun addFormItem(field: Component, label: String, vararg sections: Any): Field {
        val item = form.addFormItem(field, label)
        return addField(field, Field(item), *sections)
    }

    fun addFormItem(field: Component, label: Component, vararg sections: Any): Field {
        val item = form.addFormItem(field, label)
        return addField(field, Field(item), *sections)
    }

    /**
     * Without sections the field joins only the panel's own formId section, making it visible for
     * any show() call.
     */
    private fun addField(field: Component, formField: Field, vararg sections: Any): Field {
        if (sections.isNotEmpty())
            formField.sections.addAll(sections)
        else
            formField.sections.add(formId)
        fields[field] = formField
        return formField
    }

    fun getFormItem(field: Component): Field? {
        return fields[field]
    }

    /**
     * With a loaded bean, compares it to a draft copy holding the current inputs, so typing and
     * then restoring the old text counts as unchanged; without a bean it falls back to the
     * binder's own change tracking.
     */
    fun isChanged(): Boolean {
        val value = this.value
        return if (value != null) {
            !value.isSameAs(getDraftValue())
        } else
            binder.hasChanges()
    }

    open fun isValid(): Boolean {
        return binder.isValid
    }

    fun validate(): BinderValidationStatus<T>? {
        return binder.validate()
    }

    fun clear() {
        showLayer(0)
        this.value = null
    }

    /**
     * Returns null when nothing is loaded or when any binder validation fails; the stored value is
     * not modified.
     */
    fun getValue(): T? {
        return value?.clone()?.let { if (binder.writeBeanIfValid(it)) it else null }
    }

    /**
     * Writes the inputs into a clone even if they fail validation, for comparisons such as
     * isChanged.
     */
    fun getDraftValue(): T? {
        return value?.clone()?.let { binder.writeBeanAsDraft(it, true); it }
    }

    /**
     * Order matters: the bean is read before the fields are updated so keyValue captures the
     * loaded key, and active, reset and enabled are set before layer 1 is shown.
     */
    open fun setValue(value: T, update: Boolean, editable: Boolean) {
        access {
            this.value = value
            binder.readBean(value)
            this.editable = editable
            fields.forEach { (key, field) ->
                if (key is Editable)
                    key.setEditable(editable)
                if (field == keyField)
                    keyValue = if (update) field.value else null
            }
            this.update = update
            // A new bean (update false) opens directly in edit mode; an existing one opens
            // inactive until Edit is pressed.
            setActive(!update)
            controls.reset()
            isEnabled = active
            showLayer(1)
        }
    }

    /**
     * binder.writeBean throws a ValidationException on invalid input; the new bean is kept only
     * when valueChanged accepts it, and with the default hook nothing is ever kept.
     */
    fun saveValue(): Boolean {
        return value?.clone()?.let {
            binder.writeBean(it)
            val valueChanged = valueChanged(it)
            if (valueChanged) {
                value = it
                if (update)
                    keyValue = keyField?.value
            }
            return@let valueChanged
        } ?: false
    }

    /**
     * Copies the current inputs into the stored bean without calling valueChanged or refreshing
     * keyValue.
     */
    fun updateValue() {
        value?.clone()?.let {
            binder.writeBean(it)
            value = it
        }
    }

    open fun stateChanged(active: Boolean) {
    }

    /**
     * Subclasses persist the bean here and return true on success; the result decides whether the
     * form leaves edit mode.
     */
    open fun valueChanged(value: T): Boolean {
        return false
    }

    override fun isEnabled(): Boolean {
        return _enabled
    }

    /**
     * Example: loaded key "a" in update mode, input now "b" gives true, and the action button
     * reads Rename.
     */
    fun keyChanged(): Boolean {
        if (keyValue != null && keyValue != keyField?.value)
            return true
        return false
    }

    val isUpdate: Boolean
        get() = update

    /**
     * Disabling always applies, but enabling applies only to editable forms; each Field gets the
     * same flag.
     */
    override fun setEnabled(enabled: Boolean) {
        if (editable || !enabled) {
            _enabled = enabled
            fields.forEach { it.value.enabled = enabled }
        }
    }

    /**
     * A field is shown when any of its sections matches one of the ids or the panel's formId; with
     * no ids only default-section fields remain visible.
     */
    fun show(vararg sectionIds: Any) {
        val sections = sectionIds.toMutableSet()
        sections.add(formId)
        fields.forEach { (_, field) ->
            var show = false
            field.sections.forEach {
                if (sections.contains(it)) {
                    show = true
                    return@forEach
                }
            }
            field.visible = show
            // Hidden fields cannot block saving the bean.
            field.binding?.setValidatorsDisabled(!show || !field.enabled)
        }
    }

    /**
     * For a named panel becoming visible, an update form selects its own name in data, and a panel
     * with hidden content selects nothing.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        if (this is HasName && visible) {
            if (isContentVisible) {
                if (isUpdate) {
                    this.getName()?.let { name ->
                        data?.select(name)
                    }
                }
            } else
                data?.select()
        }
    }

    /**
     * Footer with an undo button and an action button; the action button sits inside actionHint so
     * the hint can carry a tooltip and take clicks.
     */
    private inner class Controls : HorizontalLayout() {

        private val cancelLabel = Intl.format("Cancel")
        private val createLabel = Intl.format("Create")
        private val doneLabel = Intl.format("Done")
        private val editLabel = Intl.format("Edit")
        private val renameLabel = Intl.format("Rename")
        private val revertLabel = Intl.format("Revert")
        private val updateLabel = Intl.format("Update")

        val undoButton: Button
        val actionButton: Button
        val actionHint: Div

        init {
            undoButton = Button()
            undoButton.addClassName("bc-undo")
            undoButton.addClickListener {
                setActive(false)
                // In update mode undo reloads the stored bean and leaves edit mode; in create mode
                // it shows layer 0 and reselects data's selected node after clearing its type.
                if (update) {
                    binder.readBean(value)
                    validate()
                    this@FormPanel.isEnabled = active
                    updateButtons()
                } else {
                    showLayer(0)
                    data?.let {
                        val node = it.selected
                        node.type = null
                        it.select(node)
                    }
                }
            }

            actionButton = Button(editLabel)
            actionButton.addClassName("bc-action")
            // Inactive: Edit starts editing. Active and changed: a successful save ends editing
            // and turns a create into an update. Active but unchanged: Done ends editing.
            actionButton.addClickListener {
                if (!active) {
                    setActive(true)
                } else if (isChanged()) {
                    setActive(!saveValue())
                    if (!active)
                        update = true
                } else
                    setActive(false)
                this@FormPanel.isEnabled = active
                updateButtons()
            }

            actionHint = Div()
            // For a new or changed form this validates every visible field between
            // ModalValidator.setActive and clearActive; components with their own validator check
            // themselves, others go through their binding.
            actionHint.addClickListener {
                if (!isUpdate || isChanged()) {
                    ModalValidator.setActive()
                    fields.values.forEach { field ->
                        val component = field.field
                        if (component.isVisible) {
                            if (component is HasValidator<*>)
                                component.validate()
                            else
                                field.binding?.validate()
                        }
                    }
                    ModalValidator.clearActive()
                }
            }
            actionHint.add(actionButton)

            addClassName("bc-flex-fill")
            addClassName("bc-controls")
            setJustifyContentMode(FlexComponent.JustifyContentMode.END)
            add(undoButton, actionHint)
            updateButtons()
            // Every input change re-evaluates labels and enabled states.
            binder.addValueChangeListener { updateButtons() }
        }

        fun reset() {
            undoButton.text = if (update) revertLabel else cancelLabel
            updateButtons()
        }

        fun updateButtons() {
            if (active)
                updateButtonsActive(isValid())
            else
                updateButtonsInactive()
        }

        /**
         * Update mode: undo appears only after a change, and the action reads Done (unchanged),
         * Rename (key changed) or Update; it is enabled unless changed and invalid. Create mode
         * needs a valid change before Create is enabled.
         */
        private fun updateButtonsActive(valid: Boolean) {
            val valueChanged = isChanged()
            if (update) {
                undoButton.isVisible = valueChanged
                undoButton.isEnabled = valueChanged
                actionButton.text = if (!valueChanged) doneLabel else if (keyChanged()) renameLabel else updateLabel
                actionButton.isEnabled = !valueChanged || valid
            } else {
                undoButton.isVisible = true
                undoButton.isEnabled = true
                actionButton.text = createLabel
                actionButton.isEnabled = valueChanged && valid
                actionButton.isVisible = true
            }
            if (actionButton.isEnabled)
                Tooltip.set(actionHint, "")
            else
                Tooltip.set(actionHint, Intl.format("Validate %1\$s", title))
        }

        /**
         * The button text changes to Edit only in update mode; in create mode the last label stays
         * but the button is hidden.
         */
        private fun updateButtonsInactive() {
            undoButton.isVisible = false
            if (update)
                actionButton.text = editLabel
            actionButton.isVisible = update && editable
            actionButton.isEnabled = update
            Tooltip.set(actionHint, "")
        }
    }

    /**
     * Wraps either a bare component or a FormItem; field always resolves to the input itself,
     * whose first child is taken from a FormItem.
     */
    inner class Field(
        val component: Component,
        binding: Binder.Binding<*, *>? = null,
        val sections: MutableSet<Any> = mutableSetOf()
    ) {

        var binding = binding
            private set

        fun setBinding(binding: Binder.Binding<*, *>): Field {
            this.binding = binding
            return this
        }

        var hideWhenEmpty = true

        /**
         * Setting false forces enabled to false; because the enabled setter then skips the
         * component, its current enabled or read-only state is left as it was.
         */
        var canEnable = true
            set(value) {
                field = value
                if (!field)
                    enabled = false
            }

        var enabled = true
            set(value) {
                field = value
                if (canEnable) {
                    // Checkboxes, checkbox groups and selects are disabled outright; other value
                    // components become read-only instead.
                    when (val f = this.field) {
                        is Checkbox -> f.isEnabled = value
                        is CheckboxGroup<*> -> f.isEnabled = value
                        is Select<*> -> f.isEnabled = value
                        is HasValue<*, *> -> f.isReadOnly = !value
                    }
                    binding?.setValidatorsDisabled(!value || !visible)
                    if (component is FormLayout.FormItem)
                        component.element.setAttribute("disabled", !value)
                }
                // Reapplies visibility so the empty-value rule follows the new enabled state.
                visible = visible
            }

        var visible = true
            set(value) {
                field = value
                val f = this.field
                f.isVisible = value
                // disabled fields without a value are hidden
                if (value && !enabled && canEnable && hideWhenEmpty)
                    // Example: a disabled, empty text field set visible keeps its wrapper hidden,
                    // while a disabled field holding "x" stays shown.
                    component.isVisible = if (f is HasValue<*, *>) !f.isEmpty else true
                else
                    component.isVisible = value
            }

        fun addClassName(className: String) {
            if (component is HasStyle)
                component.addClassName(className)
        }

        val field: Component
            get() = if (component is FormLayout.FormItem) {
                component.children.findFirst().get()
            } else
                component

        val value: Any?
            get() {
                val f = this.field
                return if (f is HasValue<*, *>) f.value else null
            }
    }

    companion object {
        /**
         * Shared across all panels and never reset, so each panel's formId differs.
         */
        private var lastFormId = 0L
    }
}
