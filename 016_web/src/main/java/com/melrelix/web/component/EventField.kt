/*
 * Edits a job-event condition as one Vaadin field, made of a type menu, a job-name text field and
 * a status menu, with a clock icon that opens a max-age period editor. setPresentationValue pushes
 * a Condition into these widgets, and each user change stores the selection and calls updateValue,
 * which rebuilds the model through generateModelValue as an EventCondition. The name field is
 * checked against the converter's data and gets a warning when the job or group is missing.
 * Framework error messages and these warnings share the name field, and errors take priority.
 * Visual updates run through UI.access.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.validator.RequiredValidator
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.contextmenu.ContextMenu
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.contextmenu.SubMenu
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder

/**
 * The converter turns name text into a Name for the binder and also provides the data used by the
 * existence checks.
 */
class EventField(
    val converter: NameConverter,
    defaultValue: Condition = Condition()
) : CustomField<Condition>(defaultValue) {

    /**
     * Bean for the binder, whose name-field binding targets this class's name property.
     */
    data class NameItem(
        var name: Name? = null
    )

    private val binder = Binder(NameItem::class.java)

    /**
     * Current selections that generateModelValue reads; UNKNOWN status yields a null state and a
     * null result.
     */
    private var type: Condition.Type = Condition.Type.ANY
    private var status: ResultState = ResultState.UNKNOWN

    init {
        element.classList.add("bc-event")
        setWidthFull()
    }

    /**
     * The type field of the Event
     */
    private val typeWrapper = Div()
    private val typeField = MenuBar().apply {
        addThemeName("bc-select")
        addClassName("bc-first")
    }.also {
        typeWrapper.add(it)
    }
    /**
     * Top-level menu item whose text shows the selected type's tag; the type choices sit in its
     * submenu.
     */
    private val typeMenu = typeField.addItem("")

    init {
        typeMenu.element.classList.add("bc-event-type")
        typeMenu.subMenu.apply {
            Condition.Type.values().forEach { type ->
                addItem(type.label) {
                    setType(type)
                    // The max-age icon applies only to the ALL type, so the icon is refreshed from
                    // the period field's current value without overwriting it.
                    setMaxAge(maxAgeField.value, false)
                    updateValue()
                }
            }
        }
    }

    /**
     * The name field of the Event
     */
    private val nameWrapper = Div().apply {
        addClassName("bc-name")
        setWidthFull()
    }
    private val nameField
            = TextField().apply {
        placeholder = Intl.format("Name")
        addClassName("bc-cont")
        setWidthFull()
        addValueChangeListener { event ->
            checkExists(event.value)
        }
    }.also {
        nameWrapper.add(it)
    }

    /**
     * errorMessage holds framework validation text and warningMessage holds existence-check text;
     * setMessage chooses which one to show.
     */
    private var errorMessage: String? = null
    private var warningMessage: String? = null


    /**
     * Runs on every name change; when converter.data is null it does nothing and any earlier
     * warning stays.
     */
    private fun checkExists(name: String) {
        converter.data?.let { data ->
            var message = ""
            // An unparsable name leaves message empty, so the warning is cleared rather than set.
            Name.parse(name)?.let { event ->
                if (event.isWildcard) {
                    (event.group?:Name.ROOT).let { group ->
                        if (!data.isGroup(group)) {
                            message = if (data.exists(group))
                                Intl.format("$group is not a group")
                            else
                                Intl.format("$group does not exist")
                        }
                    }
                } else {
                    if (!data.isJob(event)) {
                        message = if (data.exists(event))
                            Intl.format("Not a job")
                        else
                            Intl.format("Job does not exist")
                    }
                }
            }
            // An empty message clears the warning.
            setWarningMessage(message)
        }
    }

    private val nameTarget: DropTarget<TextField>

    init {
        binder.forField(nameField)
            .withValidator(RequiredValidator())
            .withConverter(converter)
            .bind("name")
        // Accepts dragged Name values onto the text field.
        nameTarget = DragDrop.createTarget(nameField, Name::class.java)
        nameTarget.addDropListener { event ->
            if (!DragDrop.isActive(nameTarget)) {
                return@addDropListener
            }
            // The dropped name is written as text, which also triggers checkExists, and
            // updateValue then publishes the new condition.
            DragDrop.getValue(event)?.let { group ->
                UI.getCurrent().access {
                    nameField.value = group.toString()
                    updateValue()
                }
            }
        }
    }

    /**
     * The icon that opens the max age menu
     */
    private val maxAgeIcon = Icon.CLOCK.asComponent().apply {
        element.classList.add("bc-button")
    }.also {
        // The icon sits inside the name field as its suffix.
        nameField.setSuffixComponent(it)
    }

    /**
     * The Period field in the context menu
     */
    private val maxAgeField = EventPeriodField()

    /**
     * The Context menu of the max age icon
     */
    private val maxAgeMenu = ContextMenu().apply {
        isOpenOnClick = true
        add(Div(maxAgeField))
        addOpenedChangeListener {
            // The chosen period is applied when the menu closes, not on every edit inside it.
            if (!it.isOpened) {
                setMaxAge(maxAgeField.value, false)
                updateValue()
            }
        }
    }

    /**
     * The status field of the Event
     */
    private val statusField = MenuBar().apply {
        addThemeName("bc-select")
        addClassName("bc-last")
        addClassName("bc-event-status")
    }
    private val statusMenu = statusField.addItem("")

    /**
     * Depends on enum order: FAILED must come before every failed=true entry, or failedMenu is
     * still null and those entries get no item.
     */
    init {
        // Failure results are listed in a sub menu of the FAILED item
        var failedMenu: SubMenu? = null
        statusMenu.subMenu.apply {
            ResultState.values().forEach { resultState ->
                if (resultState != ResultState.UNKNOWN) {
                    var item: MenuItem? = null
                    if (!resultState.failed) {
                        item = addItem(resultState.label)
                        // The FAILED item becomes a submenu parent; its "Any" child selects plain
                        // FAILED, and the parent itself gets no click listener.
                        if (resultState == ResultState.FAILED) {
                            failedMenu = item.subMenu
                            item = failedMenu!!.addItem(Intl.format("Any"))
                        }
                    } else {
                        failedMenu?.let {
                            item = it.addItem(resultState.label)
                        }
                    }
                    // item stays null only for a failed entry that has no FAILED submenu yet.
                    item?.addClickListener {
                        setStatus(resultState)
                        updateValue()
                    }
                }
            }
        }
    }

    /**
     * The content container that displays type,name and status fields
     */
    private val content = Div().apply {
        // Adds the container to the custom field so that all three parts render as one.
        add(typeWrapper,nameWrapper,statusField)
    }.also {
        add(it)
    }

    /**
     * Reads from the name field, so it returns whatever text is shown there, which may be a
     * warning.
     */
    override fun getErrorMessage(): String {
        return nameField.errorMessage
    }

    override fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
        setMessage(errorMessage)
    }

    /**
     * While the field is editable, a warning does not replace an error that is currently shown; in
     * read-only mode the warning is always applied.
     */
    private fun setWarningMessage(warningMessage: String?) {
        this.warningMessage = warningMessage
        UI.getCurrent().access {
            if (!isReadOnly) {
                if (!this.errorMessage.isNullOrBlank()) {
                    return@access
                }
                if (!nameField.errorMessage.isNullOrBlank()) {
                    return@access
                }
            }
            setMessage(warningMessage, false)
        }
    }

    /**
     * error=false ignores message and shows the stored warning; an error call with blank text
     * falls back to the warning. Example: setErrorMessage(null) with warningMessage "Not a job"
     * shows "Not a job" styled as a warning.
     */
    private fun setMessage(message: String?, error: Boolean = true) {
        var isWarning = !error
        val msg = if (error) {
            if (message.isNullOrBlank()) {
                isWarning = true
                warningMessage
            } else {
                message
            }
        } else {
            isWarning = true
            warningMessage
        }
        if (msg.isNullOrBlank()) {
            nameField.removeClassName("bc-warning")
            nameField.isInvalid = false
            Tooltip.clear(nameWrapper)
        } else {
            // The bc-warning class tells warnings apart from real errors, since both use the
            // field's error display.
            nameField.classNames.set("bc-warning",isWarning)
            if (!isReadOnly) {
                nameField.errorMessage = msg
                nameField.isInvalid = true
                Tooltip.clear(nameWrapper)
            } else {
                nameField.isInvalid = false
                Tooltip.set(nameWrapper, msg)
            }
        }
    }

    /**
     * Invalid state and emptiness are delegated to the name field, which holds this field's only
     * required input.
     */
    override fun isInvalid(): Boolean {
        return nameField.isInvalid
    }

    override fun setInvalid(invalid: Boolean) {
        nameField.isInvalid = invalid
    }

    override fun isEmpty(): Boolean {
        return nameField.isEmpty
    }

    private fun setType(type: Condition.Type) {
        this.type = type
        UI.getCurrent().access {
            typeMenu.element.text = type.tag
            Tooltip.set(typeWrapper, type.description)
            // Shows the icon only when the current value already has a positive max age, for
            // example ALL with a 2-hour period.
            if (type == Condition.Type.ALL && value?.maxAge?.let { it.value > 0 } == true) {
                maxAgeIcon.isVisible = true
                Tooltip.set(maxAgeIcon, value!!.maxAge.toString(true))
            } else {
                maxAgeIcon.isVisible = false
            }
        }
    }

    /**
     * setValue=false refreshes only the icon from the period field, which is how menu clicks and
     * closing the context menu use it.
     */
    private fun setMaxAge(maxAge: Period?, setValue: Boolean = true) {
        UI.getCurrent().access {
            if (setValue) {
                maxAgeField.value = maxAge
            }
            if (type == Condition.Type.ALL) {
                val empty = maxAgeField.isEmpty
                maxAgeIcon.apply {
                    element.style.set(
                        "color",
                        if (!isReadOnly && !empty) "var(--lumo-primary-color)" else "var(--lumo-tertiary-text-color)"
                    )
                    // An editable field always shows the icon so a period can be set; a read-only
                    // field shows it only when a period exists.
                    isVisible = !isReadOnly || !empty
                    Tooltip.set(
                        this, if (!empty) {
                            maxAge!!.toString(true)
                        } else {
                            // An empty period is described as meaning since the last execution.
                            Intl.format("Since last execution")
                        }
                    )
                }
            } else {
                maxAgeIcon.isVisible = false
            }
        }
    }

    private fun setStatus(status: ResultState) {
        this.status = status
        UI.getCurrent().access {
            statusMenu.element.text = status.label
        }
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        // Reapplies the max-age icon and detaches the context menu in read-only mode so a click on
        // the icon opens nothing.
        UI.getCurrent().access {
            typeMenu.isEnabled = !readOnly
            nameField.isReadOnly = readOnly
            statusMenu.isEnabled = !readOnly
            setMaxAge(maxAgeField.value, false)
            maxAgeMenu.target = if (readOnly) null else maxAgeIcon
            if (readOnly) {
                // Re-sends the warning so that it moves from the field's error text into a
                // tooltip.
                setWarningMessage(warningMessage)
            }
        }
    }

    override fun setPresentationValue(event: Condition?) {
        (event?: EventCondition()).let { condition ->
            val type = condition.type
            setType(type)
            // Setting the text fires the change listener, so checkExists runs for the new name.
            nameField.value = condition.job?.toString()?:""
            setMaxAge(condition.maxAge)
            setStatus(ResultState.valueOf(
                condition.state,
                condition.result)
            )
        }
    }

    /**
     * A blank name gives a null job; other text goes through Name.parse.
     */
    override fun generateModelValue(): Condition {
        return EventCondition(
            type,
            nameField.value?.let{ if (it.isBlank())null else Name.parse(it) },
            status.state, status.result,
            maxAgeField.value
        )
    }

    /**
     * Menu choices for the status filter; failed=true marks the outcomes that are listed under the
     * FAILED submenu.
     */
    private enum class ResultState(
        val state: Status.State?,
        val result: Status.Result?,
        val failed: Boolean = false
    ) {
        RUNNING(Status.State.RUNNING, null),
        STOPPED(Status.State.STOPPED,null),
        SUCCESS(null, Status.Result.SUCCESS),
        FAILED(null, Status.Result.FAILED),
        ERROR(null, Status.Result.ERROR, true),
        MISSED(null, Status.Result.MISSED, true),
        KILLED(null, Status.Result.KILLED, true),
        EXCEPTION(null, Status.Result.EXCEPTION, true),
        UNKNOWN(null, null);

        val label: String
        /**
         * Uses the state label, or the result label when there is no state, or "Unknown" when both
         * are null.
         */
        init {
            label = state?.label?:result?.label?:"Unknown"
        }

        companion object {
            /**
             * Result takes precedence over state, and null/null counts as SUCCESS. For example,
             * STOPPED with ERROR gives ERROR, RUNNING with a null result gives RUNNING, and a
             * non-null state other than RUNNING or STOPPED with no listed result gives UNKNOWN.
             */
            fun valueOf(state: Status.State?, result: Status.Result?): ResultState {
                if (result == Status.Result.SUCCESS ||
                    (state == null && result == null)) {
                    return SUCCESS
                } else if (result == Status.Result.FAILED) {
                    return FAILED
                } else if (result == Status.Result.ERROR) {
                    return ERROR
                } else if (result == Status.Result.MISSED) {
                    return MISSED
                } else if (result == Status.Result.KILLED) {
                    return KILLED
                } else if (result == Status.Result.EXCEPTION) {
                    return EXCEPTION
                } else if (state == Status.State.RUNNING) {
                    return RUNNING
                } else if (state == Status.State.STOPPED) {
                    return STOPPED
                }
                return UNKNOWN
            }
        }
    }
}
