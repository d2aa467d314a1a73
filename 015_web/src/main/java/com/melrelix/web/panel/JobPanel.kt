/*
 * Builds the Vaadin form that edits a single job and binds each field through a Binder to a
 * JobBean property. Selection and update events from NameData arrive at nameSelected and
 * nameUpdated. These load a JobBean through setValue, which fills the fields with validators off,
 * re-arms them, and redraws the Status or Details tab through updateView. Each field is registered
 * with the job types or tab it belongs to, and updateView passes the current tab and type to show.
 * Saving goes through valueChanged, which renames, updates or creates the job by submitting
 * JobCommand objects. StatusControls sends start and kill JobControl commands. Permission checks,
 * commands, job lookups and mode and confirmation lookups all read the NameData given to setData,
 * so they do nothing or return false until it is set.
 */
package com.melrelix.web.panel

import com.melrelix.core.Configs
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.TimeUtils
import com.melrelix.core.config.BooleanConfig
import com.melrelix.core.job.Job
import com.melrelix.core.job.JobConfirmValidator
import com.melrelix.core.job.JobModeValidator
import com.melrelix.core.job.Status
import com.melrelix.core.job.URLJob
import com.melrelix.core.job.VariableFormatter
import com.melrelix.core.security.ACL
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.JobControl
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.EventsField
import com.melrelix.web.component.HintField
import com.melrelix.web.component.Icon
import com.melrelix.web.component.IndeterminateCheckbox
import com.melrelix.web.component.JobModeField
import com.melrelix.web.component.JobStatusesField
import com.melrelix.web.component.PeriodField
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.component.RadioButtonGroup
import com.melrelix.web.component.SchedulesField
import com.melrelix.web.component.TextArea
import com.melrelix.web.component.TextField
import com.melrelix.web.component.UserHostField
import com.melrelix.web.converter.FileConverter
import com.melrelix.web.converter.FileToURLConverter
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.converter.URIConverter
import com.melrelix.web.converter.URLConverter
import com.melrelix.web.data.JobBean
import com.melrelix.web.data.NameData
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Modifiers
import com.melrelix.web.util.Notify
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.validator.CommandValidator
import com.melrelix.web.validator.EmailValidator
import com.melrelix.web.validator.FileValidator
import com.melrelix.web.validator.JDBCURIValidator
import com.melrelix.web.validator.NameValidator
import com.melrelix.web.validator.RequiredValidator
import com.melrelix.web.validator.URLValidator
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.checkbox.CheckboxGroup
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.grid.GridSingleSelectionModel
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.renderer.TextRenderer
import com.vaadin.flow.data.value.ValueChangeMode
import java.util.TimeZone
import org.apache.logging.log4j.Logger

/**
 * Panel which implements the form view for job properties.
 */
class JobPanel : FormPanel<JobBean>(Intl.format("Job"), Icon.JOB,
                                    Intl.format("Select or create a job using the Jobs/Calendar panel."),
                                    Binder(JobBean::class.java)),
                 NameData.SelectListener,
                 NameData.UpdateListener,
                 HasName {
    /**
     * Used only when the session has no Modifiers object while StatusControls is being built.
     */
    private val logger: Logger = LogUtils.getLogger(JobPanel::class.java)
    /**
     * Starts as COMMAND. createName reads it as the type of a new job, and the type binding's
     * converter falls back to it while the type select is empty.
     */
    internal var lastType: Job.Type = Job.Type.COMMAND
    /**
     * Both references are set from outside through the setters below. They stay null until then,
     * and the history listeners skip their work while they are null.
     */
    private var desktopView: DesktopView? = null
    private var jobOutputPanel: JobOutputPanel? = null
    private val statusControls: StatusControls
    private val nameConverter: NameConverter
    private val nameValidator: NameValidator
    private val nameField: TextField
    private val nameFieldDragSource: DragSource<TextField>
    private val nameTarget: DropTarget<TextField>
    private val descriptionField: TextField
    /**
     * Assigned in setData from the connection's Hazelcast instance. While it is null,
     * updateEffectiveJobMode treats every job as DISABLED.
     */
    private var modeValidator: JobModeValidator? = null
    internal val modeField: JobModeField
    internal val statusView: Tab
    internal val detailsView: Tab
    internal val views: Tabs
    internal val typeField: Select<Job.Type>
    private val userHostField: UserHostField
    private val commandValidator: CommandValidator
    private val commandField: TextField
    private val inputField: TextArea
    private val imageValidator: RequiredValidator
    private val imageField: TextField
    private val emailValidator: EmailValidator
    private val emailField: TextField
    private val subjectValidator: RequiredValidator
    private val subjectField: TextField
    private val messageField: TextArea
    private val uriField: TextField
    private val uriHint: HintField
    private val uriValidator: JDBCURIValidator
    private val sqlValidator: RequiredValidator
    private val sqlField: TextArea
    private val delayField: PeriodField
    private val urlField: TextField
    private val urlHint: HintField
    private val urlValidator: URLValidator
    private val methodField: RadioButtonGroup<URLJob.Method>
    private val propertiesField: PropertiesField
    private val contentField: TextArea
    internal val outputField: TextField

    /**
     * Assigned in setData. While it is null, confirmJobAction returns false and
     * updateJobConfirmLabel writes an empty label.
     */
    private var confirmValidator: JobConfirmValidator? = null
    private val confirmField: IndeterminateCheckbox
    private val timeZoneField: Select<TimeZone>
    internal val calendarValidator: NameValidator
    private val calendarField: TextField
    /**
     * Kept as a field because the calendar form item is added without a binding, so this binding
     * is validated directly on blur.
     */
    internal val calendarBinding: Binder.Binding<JobBean, Name>
    private val calendarTarget: DropTarget<TextField>
    private val accessField: CheckboxGroup<ACL.Permission>
    private val stateField: TextField
    private val historyField: JobStatusesField
    internal val schedulesField: SchedulesField
    internal val eventsField: EventsField

    init {
        setId("job-panel")
        // Created first so its footer slot exists before any form item. It is an inner class, so
        // it reads this panel's data and fields.
        statusControls = StatusControls()
        addFooterItem(statusControls)
        nameConverter = NameConverter()
        nameValidator = NameValidator()
        nameField = TextField()
        nameField.setId("job-panel-name")
        nameField.isRequiredIndicatorVisible = true
        nameField.setWidthFull()
        val nameItem = addFormItem(nameField, Intl.format("Name"))
        // The name item is the panel's key field. keyChanged and keyValue, used by valueChanged
        // and renameJob, compare against it to detect a rename.
        keyField = nameItem
        // The text is converted to a Name before validation, so the validator and the bean see a
        // Name.
        nameItem.setBinding(binder.forField(nameField)
                .withConverter(nameConverter)
                .withValidator(nameValidator)
                .bind("name"))
        nameField.addValueChangeListener(NameChangeListener(this))
        // The name validator starts disabled for new jobs (setValue sets it to the update flag),
        // so an empty name is not flagged until the user first enters the field.
        nameField.addFocusListener {
            nameValidator.isEnabled = true
        }
        nameField.addBlurListener {
            nameItem.binding?.validate()
        }
        // The field is both a drag source and a drop target for Name values. setEnabled makes it
        // draggable only while the form is not editable.
        DragDrop.createSource(nameField, Name::class.java)
        nameFieldDragSource = DragSource.configure(nameField)
        nameTarget = DragDrop.createTarget(nameField, Name::class.java)
        // Drops are ignored unless DragDrop reports this target as active. An accepted Name
        // replaces the field text inside access, so the UI change is applied under the session
        // lock.
        nameTarget.addDropListener { event ->
            if (!DragDrop.isActive(nameTarget)) {
                return@addDropListener
            }
            val name = DragDrop.getValue(event)
            if (name != null) {
                access(this) {
                    nameField.value = name.toString()
                }
            }
        }
        descriptionField = TextField()
        descriptionField.setId("job-panel-description")
        descriptionField.isClearButtonVisible = true
        descriptionField.setWidthFull()
        val descriptionItem = addFormItem(descriptionField, Intl.format("Description"))
        descriptionItem.setBinding(binder.forField(descriptionField).bind("description"))
        // The mode field is locked by default. setEnabled shows its lock only while the form is
        // not editable, and canEnable = false keeps it out of the item enabling that other items
        // get.
        modeField = JobModeField()
        modeField.setId("job-panel-mode")
        modeField.locked = true
        modeField.setWidthFull()
        modeField.addValueChangeListener(ModeChangeListener(this))
        val modeItem = addFormItem(modeField, Intl.format("Mode"))
        modeItem.setBinding(binder.forField(modeField).bind("mode"))
        modeItem.canEnable = false
        // Status shows read-only runtime data and Details shows the editable settings. Each change
        // of the selected tab calls updateView.
        statusView = Tab(Intl.format("Status"))
        detailsView = Tab(Intl.format("Details"))
        views = Tabs(statusView, detailsView)
        val viewsItem = addFormItem(views, "")
        viewsItem.canEnable = false
        views.addSelectedChangeListener {
            updateView()
        }
        // Two value listeners are attached to modeField: ModeChangeListener before the tabs were
        // built and ModeFieldChangeListener here.
        modeField.addValueChangeListener(ModeFieldChangeListener(this))
        typeField = Select()
        typeField.setId("job-panel-type")
        typeField.addClassName("bc-job-type")
        typeField.setItemLabelGenerator { type ->
            type.label
        }
        // Called before the type listener and binding exist, so filling and selecting the initial
        // type list fires neither.
        setJobTypes()
        typeField.addValueChangeListener(TypeChangeListener(this))
        val typeItem = addFormItem(typeField, Intl.format("Type"), detailsView)
        // Select.setItems empties the field before setJobTypes selects a type again; a job always
        // has a type, so the bean keeps the last chosen one meanwhile. That type is not written back
        // to the emptied field, which would leave the browser's select blank.
        typeItem.setBinding(binder.forField(typeField).withConverter({ it ?: lastType }, { it }).bind("type")
            .apply { isConvertBackToPresentation = false })
        userHostField = UserHostField()
        userHostField.setId("job-panel-user-host")
        userHostField.isRequiredIndicatorVisible = true
        userHostField.setWidthFull()
        // Registered only for COMMAND, whereas the command field below is registered for both
        // COMMAND and CONTAINER.
        val userHostItem = addFormItem(userHostField, Intl.format("User/Host"), Job.Type.COMMAND)
        userHostItem.setBinding(binder.forField(userHostField)
                .withValidator(userHostField)
                .bind("userHost"))
        commandValidator = CommandValidator()
        commandField = TextField()
        commandField.setId("job-panel-command")
        // EAGER sends every keystroke to the server, so the command value and its validation
        // follow typing instead of waiting for blur.
        commandField.valueChangeMode = ValueChangeMode.EAGER
        commandField.isRequired = true
        commandField.setWidthFull()
        val commandItem = addFormItem(commandField, Intl.format("Command"),
                                      Job.Type.COMMAND,
                                      Job.Type.CONTAINER)
        commandItem.setBinding(binder.forField(commandField)
                .withValidator(commandValidator)
                .bind("command"))
        // The command validator stays inactive until the field gets focus. setValue also activates
        // it for COMMAND or CONTAINER jobs being updated, or when a command is already present.
        commandField.addFocusListener {
            commandValidator.active = true
        }
        commandField.addBlurListener {
            commandItem.binding?.validate()
        }
        // Lets a Property be dropped onto the command text and inserted at the caret; the same
        // wrapper is applied to the other free-text fields.
        PropertyTarget(commandField)
        inputField = TextArea()
        inputField.setId("job-panel-input")
        // Input, message, SQL and content areas all start as a single row.
        inputField.oneRow = true
        inputField.addClassName("bc-input")
        inputField.isClearButtonVisible = true
        inputField.setWidthFull()
        val inputItem = addFormItem(inputField, Intl.format("Input"), Job.Type.COMMAND)
        inputItem.setBinding(binder.forField(inputField).bind("input"))
        PropertyTarget(inputField)
        imageValidator = RequiredValidator()
        imageField = TextField()
        imageField.setId("job-panel-image")
        imageField.isRequired = true
        imageField.setWidthFull()
        val imageItem = addFormItem(imageField, Intl.format("Image"), Job.Type.CONTAINER)
        imageItem.setBinding(binder.forField(imageField)
                .withValidator(imageValidator)
                .bind("image"))
        imageField.addBlurListener {
            imageItem.binding?.validate()
        }
        // Active only after focus, or per the rules in setValue for MAIL jobs and non-empty
        // addresses.
        emailValidator = EmailValidator(Intl.format("Invalid email address"))
        emailField = TextField()
        emailField.setId("job-panel-email")
        emailField.isRequired = true
        emailField.setWidthFull()
        val emailItem = addFormItem(emailField, Intl.format("Email"), Job.Type.MAIL)
        emailItem.setBinding(binder.forField(emailField)
                .withValidator(emailValidator)
                .bind("email"))
        emailField.addFocusListener {
            emailValidator.active = true
        }
        emailField.addBlurListener {
            emailItem.binding?.validate()
        }
        subjectValidator = RequiredValidator()
        subjectField = TextField()
        subjectField.setId("job-panel-subject")
        subjectField.isRequired = true
        subjectField.setWidthFull()
        val subjectItem = addFormItem(subjectField, Intl.format("Subject"), Job.Type.MAIL)
        subjectItem.setBinding(binder.forField(subjectField)
                .withValidator(subjectValidator)
                .bind("subject"))
        subjectField.addBlurListener {
            subjectItem.binding?.validate()
        }
        PropertyTarget(subjectField)
        messageField = TextArea()
        messageField.setId("job-panel-message")
        messageField.oneRow = true
        messageField.isClearButtonVisible = true
        messageField.setWidthFull()
        val messageItem = addFormItem(messageField, Intl.format("Message"), Job.Type.MAIL)
        messageItem.setBinding(binder.forField(messageField).bind("message"))
        PropertyTarget(messageField)
        uriField = TextField()
        uriHint = HintField()
        // The SQL URL is converted to a URI before the JDBC validator sees it. uriHint is placed
        // as its own item under it for SQL jobs.
        uriValidator = JDBCURIValidator(Intl.format("Invalid jdbc url"))
        uriField.setId("job-panel-uri")
        uriField.isRequired = true
        uriField.setWidthFull()
        val uriItem = addFormItem(uriField, Intl.format("URL"), Job.Type.SQL)
        uriItem.setBinding(binder.forField(uriField)
                .withConverter(URIConverter())
                .withValidator(uriValidator)
                .bind("uri"))
        uriField.addBlurListener {
            uriItem.binding?.validate()
        }
        PropertyTarget(uriField)
        addItem(uriHint, "", Job.Type.SQL)
        sqlValidator = RequiredValidator()
        sqlField = TextArea()
        sqlField.setId("job-panel-sql")
        sqlField.oneRow = true
        sqlField.isRequired = true
        sqlField.setWidthFull()
        val sqlItem = addFormItem(sqlField, Intl.format("SQL"), Job.Type.SQL)
        sqlItem.setBinding(binder.forField(sqlField)
                .withValidator(sqlValidator)
                .bind("sql"))
        sqlField.addBlurListener {
            sqlItem.binding?.validate()
        }
        PropertyTarget(sqlField)
        delayField = PeriodField()
        delayField.setId("job-panel-delay")
        val delayItem = addFormItem(delayField, Intl.format("Delay"), Job.Type.TRIGGER)
        delayItem.setBinding(binder.forField(delayField)
                .bind("delay"))
        urlField = TextField()
        urlHint = HintField()
        // The validator receives the hint field, so validating the URL can update the hint item
        // added below the URL field.
        urlValidator = URLValidator(urlHint)
        urlField.setId("job-panel-url")
        urlField.isRequired = true
        urlField.setWidthFull()
        val urlItem = addFormItem(urlField, Intl.format("URL"), Job.Type.URL)
        urlItem.setBinding(binder.forField(urlField)
                .withConverter(URLConverter())
                .withValidator(urlValidator)
                .bind("url"))
        urlField.addFocusListener {
            urlValidator.active = true
        }
        urlField.addBlurListener {
            urlItem.binding?.validate()
        }
        PropertyTarget(urlField)
        addItem(urlHint, "", Job.Type.URL)
        methodField = RadioButtonGroup()
        methodField.setId("job-panel-method")
        methodField.setWidthFull()
        // Every URLJob.Method is offered, and GET is the initial value until a bean is bound.
        methodField.setItems(URLJob.Method.values().asList())
        methodField.setRenderer(TextRenderer { method ->
            method.label
        })
        methodField.value = URLJob.Method.GET
        val methodItem = addFormItem(methodField, Intl.format("Method"), Job.Type.URL)
        methodItem.setBinding(binder.forField(methodField).bind("method"))
        // Method changes reach MethodChangeListener. The content placeholder depends on the method
        // through updateContentField.
        methodField.addValueChangeListener(MethodChangeListener(this))
        propertiesField = PropertiesField()
        propertiesField.setId("job-panel-properties")
        val propertiesItem = addFormItem(propertiesField, Intl.format("Properties"), detailsView)
        propertiesItem.addClassName("bc-properties")
        propertiesItem.addClassName("bc-flex-start")
        // The properties field supplies its own validator, and changes are passed to
        // PropertiesChangeListener.
        propertiesItem.setBinding(binder.forField(propertiesField)
                .withValidator(propertiesField.Validator())
                .bind("properties"))
        propertiesField.addValueChangeListener(PropertiesChangeListener(this))
        contentField = TextArea()
        contentField.setId("job-panel-content")
        contentField.oneRow = true
        contentField.setWidthFull()
        contentField.isClearButtonVisible = true
        val contentItem = addFormItem(contentField, Intl.format("Content"), Job.Type.URL)
        contentItem.setBinding(binder.forField(contentField).bind("content"))
        PropertyTarget(contentField)
        outputField = TextField()
        outputField.setId("job-panel-output")
        outputField.isClearButtonVisible = true
        outputField.setWidthFull()
        val outputItem = addFormItem(outputField, Intl.format("Output"), detailsView)
        // The converters are chained: text becomes a File, FileValidator checks that File with
        // access to the current properties, and the result becomes a URL for the bean. Swapping
        // the order would hand the validator a URL instead of a File.
        outputItem.setBinding(binder.forField(outputField)
                .withConverter(FileConverter())
                .withValidator(FileValidator(propertiesField = propertiesField))
                .withConverter(FileToURLConverter())
                .bind("output"))
        PropertyTarget(outputField)
        confirmField = IndeterminateCheckbox()
        confirmField.setId("job-panel-confirm")
        // Indeterminate is the null value. For it, updateJobConfirmLabel shows the confirmation
        // message from confirmValidator, while a ticked or cleared box gives an empty label.
        confirmField.isIndeterminate = true
        confirmField.label = ""
        confirmField.addValueChangeListener(ConfirmChangeListener(this))
        val confirmItem = addFormItem(confirmField, Intl.format("Confirm"), detailsView)
        confirmItem.setBinding(binder.forField(confirmField).bind("confirm"))
        timeZoneField = Select()
        timeZoneField.setId("job-panel-time-zone")
        timeZoneField.addClassName("bc-job-time-zone")
        // Offers all zones from TimeUtils sorted by TimeZoneIdComparator and labelled by ID, with
        // UTC preselected. updateJobStatus formats the next-execution tooltip in the selected
        // zone.
        timeZoneField.setItems(TimeUtils.timeZones.values.sortedWith(TimeZoneIdComparator()))
        timeZoneField.setItemLabelGenerator { timeZone ->
            timeZone.id
        }
        timeZoneField.value = TimeUtils.timeZoneUTC
        val timeZoneItem = addFormItem(timeZoneField, Intl.format("Timezone"), detailsView)
        timeZoneItem.setBinding(binder.forField(timeZoneField).bind("timeZone"))
        // The calendar name is checked against NameData as a CALENDAR. The validator is enabled
        // only on focus or, in setValue, when the bean already has a calendar.
        calendarValidator = NameValidator(null, NameData.Type.CALENDAR, false, true)
        calendarField = TextField()
        calendarField.setId("job-panel-calendar")
        calendarField.isClearButtonVisible = true
        calendarField.setWidthFull()
        addFormItem(calendarField, Intl.format("Calendar"), detailsView)
        calendarBinding = binder.forField(calendarField)
                .withConverter(NameConverter())
                .withValidator(calendarValidator)
                .bind("calendar")
        calendarField.addFocusListener {
            calendarValidator.isEnabled = true
        }
        calendarField.addBlurListener {
            calendarBinding.validate()
        }
        calendarTarget = DragDrop.createTarget(calendarField, Name::class.java)
        // As with the name target, inactive drops are ignored. Here updateControls also runs,
        // since setting a calendar makes the form dirty.
        calendarTarget.addDropListener { event ->
            if (!DragDrop.isActive(calendarTarget)) {
                return@addDropListener
            }
            val name = DragDrop.getValue(event)
            if (name != null) {
                access(this) {
                    calendarField.value = name.toString()
                    updateControls()
                }
            }
        }
        // Display only: setValue fills it from data.getACL(name) with the four permissions listed,
        // and it clears when there is no data.
        accessField = CheckboxGroup()
        accessField.setId("job-panel-access")
        accessField.setItems(ACL.Permission.READ,
                             ACL.Permission.EXECUTE,
                             ACL.Permission.ENABLE,
                             ACL.Permission.WRITE)
        accessField.setItemLabelGenerator { permission ->
            permission.label
        }
        accessField.isReadOnly = true
        val accessItem = addFormItem(accessField, Intl.format("Access"), statusView)
        accessItem.canEnable = false
        stateField = TextField()
        stateField.setId("job-panel-state")
        stateField.setWidthFull()
        stateField.isReadOnly = true
        val stateItem = addFormItem(stateField, Intl.format("State"), statusView)
        stateItem.canEnable = false
        historyField = JobStatusesField()
        historyField.setId("job-panel-history")
        (historyField.selectionModel as GridSingleSelectionModel<*>).isDeselectAllowed = false
        historyField.tabIndex = -1
        historyField.setWidthFull()
        val historyItem = addFormItem(historyField, Intl.format("History"), statusView)
        historyItem.canEnable = false
        // The history entry chosen in the grid is pushed into the job output panel, and clicking a
        // row brings that panel forward on the desktop view.
        historyField.listeners.add(JobStatusesField.Listener { value ->
            jobOutputPanel?.setValue(value)
        })
        historyField.addItemClickListener {
            jobOutputPanel?.let { jobOutputPanel ->
                desktopView?.selectPanel(jobOutputPanel)
            }
        }
        schedulesField = SchedulesField()
        schedulesField.setId("job-panel-schedules")
        schedulesField.addValueChangeListener(SchedulesChangeListener(this))
        val schedulesItem = addFormItem(schedulesField, Intl.format("Schedules"), detailsView)
        schedulesItem.setBinding(binder.forField(schedulesField)
                .bind("schedules"))
        eventsField = EventsField()
        eventsField.setId("job-panel-events")
        val eventsItem = addFormItem(eventsField, Intl.format("Events"), detailsView)
        eventsItem.addClassName("bc-select")
        eventsItem.setBinding(binder.forField(eventsField)
                .withValidator(eventsField.validator)
                .bind("events"))
        // Starts new panels DISABLED. Selecting Details changes the selected tab, which triggers
        // the tab listener and thus updateView.
        modeField.value = Job.Mode.DISABLED
        views.selectedTab = detailsView
    }

    /**
     * Registers this panel as select and update listener and looks up the confirm and mode
     * validators, all only for non-null data. The field-level setters below are also given null,
     * while the Hazelcast validators keep any earlier instance.
     */
    override fun setData(data: NameData?) {
        super.setData(data)
        data?.let {
            it.addSelectListener(this)
            it.addUpdateListener(this)
            confirmValidator = JobConfirmValidator.getInstance(it.connection.hazelcast)
            // The validators are looked up from the connection's Hazelcast instance. Mode
            // changes refresh the panel only when they concern the job currently shown, until
            // the UI detaches, which closes it for good.
            modeValidator = JobModeValidator.getInstance(it.connection.hazelcast).also { validator ->
                val listener = JobModeValidator.JobModeListener { name ->
                    if (name == this.getName()) {
                        updateEffectiveJobMode(name)
                    }
                }
                validator.addActionListener(listener)
                UI.getCurrent()?.addDetachListener { validator.removeActionListener(listener) }
            }
        }
        calendarValidator.data = data
        eventsField.data = data
        nameConverter.data = data
        nameValidator.data = data
        userHostField.data = data
        urlValidator.setData(data)
        historyField.data = data
    }

    /**
     * Reads the name straight from the field text rather than the bean, so it reflects unsaved
     * edits; it is null when Name.parse yields null.
     */
    override fun getName(): Name? = Name.parse(nameField.value, null)

    fun getDesktopView(): DesktopView? {
        return desktopView
    }

    fun setDesktopView(desktopView: DesktopView?) {
        this.desktopView = desktopView
    }

    fun getJobOutputPanel(): JobOutputPanel? {
        return jobOutputPanel
    }

    fun setJobOutputPanel(jobOutputPanel: JobOutputPanel?) {
        this.jobOutputPanel = jobOutputPanel
    }

    /**
     * Builds a throwaway URLJob with the chosen method and only the non-default properties, and
     * shows its effective content as the placeholder of the content field. For other types the
     * placeholder is left as it was.
     */
    internal fun updateContentField() {
        if (typeField.value == Job.Type.URL) {
            val job = URLJob()
            job.method = methodField.value
            propertiesField.value.forEach { propertyBean ->
                if (!propertyBean.isDefault) {
                    job.setProperty(propertyBean.value)
                }
            }
            contentField.placeholder = job.getEffectiveContent()
        }
    }

    /**
     * Saves only when the requested mode differs from the stored job's mode and data allows
     * enabling that name. With no bean or no data it does nothing.
     */
    private fun updateJobMode(mode: Job.Mode) {
        getValue()?.let { jobBean ->
            val name = jobBean.name
            data?.let { data ->
                val jobMode = data.jobs[name]?.mode
                if (mode != jobMode && data.canEnable(name)) {
                    saveValue()
                }
            }
        }
    }

    /**
     * Looks up the effective mode inside access. When the mode comes from a group, the helper text
     * names the mode and group; otherwise it is empty. The start/stop controls are enabled for any
     * mode other than DISABLED, so a name the validator does not know disables them.
     */
    private fun updateEffectiveJobMode(name: Name?) {
        var mode = Job.Mode.DISABLED
        access(this) {
            var description = ""
            name?.let { name ->
                modeValidator?.getMode(name)?.let { jobMode ->
                    mode = jobMode.mode
                    jobMode.group?.let {
                        description = Intl.format("Effective mode is <b>%1\$s</b> set at <b>%2\$s</b>",
                                                  jobMode.mode.label, it)
                    }
                }
            }
            modeField.helperText = description
            statusControls.isEnabled = mode != Job.Mode.DISABLED
        }
    }

    /**
     * Show the job types that are not internal, or only the supplied type if it is internal,
     * and select the supplied type or the first one.
     *
     * @param   type        The type.
     */
    private fun setJobTypes(type: Job.Type? = null) {
        // Example: an internal type yields a one-item list holding it, while null or a
        // non-internal type yields all non-internal types, with the given type or the first
        // selected.
        val types = ArrayList<Job.Type>()
        if (type != null && type.isInternal) {
            types.add(type)
        } else {
            Job.Type.values().filterNotTo(types) { value ->
                value.isInternal
            }
        }
        typeField.setItems(types)
        typeField.value = type ?: types.first()
    }

    /**
     * A label appears only while the checkbox is indeterminate, the name parses and a confirm
     * validator exists; a ticked or cleared box always gives an empty label.
     */
    internal fun updateJobConfirmLabel() {
        val label = if (confirmField.value == null) {
            getName()?.let { name ->
                confirmValidator?.getJobConfirmMessage(name)
            } ?: ""
        } else {
            ""
        }
        confirmField.setLabelAsHtml(label)
    }

    /**
     * Every non-null status is appended to the history. Example: an inactive job with
     * nextExecution 5000 shows "<state> for <formatted 5000>" and a tooltip with the full time in
     * the selected zone. A negative nextExecution falls back to the plain state label.
     */
    private fun updateJobStatus(status: Status? = null) {
        access(this) {
            if (status == null) {
                stateField.value = Status.State.UNKNOWN.label
            } else {
                historyField.addStatus(status)
                val execution = status.nextExecution
                if (status.isInactive && execution >= 0) {
                    stateField.value = Intl.format("%1\$s for %2\$s",
                                                   status.state.label, Intl.format(execution))
                    Tooltip.set(stateField, Intl.format(execution,
                                                        timeZoneField.value,
                                                        true))
                } else {
                    // Only an active status adds its message, and only when it is not blank, as
                    // "<state> - <message>".
                    if (!status.isInactive) {
                        val message = status.message
                        if (message == null || message.isBlank()) {
                            stateField.value = status.state.label
                        } else {
                            stateField.value = "${status.state.label} - ${status.message}"
                        }
                    } else {
                        stateField.value = status.state.label
                    }
                    if (status.isActive) {
                        Tooltip.set(stateField, Intl.format("Started %1\$s",
                                                            Intl.format(status.startTimestamp)))
                    } else {
                        Tooltip.clear(stateField)
                    }
                }
            }
        }
    }

    /**
     * Gathers the user-set (non-default) properties and passes them with data to a fresh JobBean's
     * getProperties, replacing the field value with the result; with no data the field is left
     * unchanged.
     */
    internal fun updateProperties(name: Name?) {
        val properties = ArrayList<Property>()
        propertiesField.value.filterNot { property ->
            property.isDefault
        }.mapTo(properties) { property ->
            property.value
        }
        data?.let { data ->
            propertiesField.value = JobBean(name).getProperties(properties, data)
        }
    }

    /**
     * The default name is read from the field at call time. On the Status tab, show gets no type.
     * On Details, the properties field is told the current type first so its defaults match the
     * shown items.
     */
    internal fun updateView(name: Name? = this.getName()) {
        val view = views.selectedTab
        val status = view == statusView
        access(this) {
            if (status) {
                show(view)
            } else {
                val type = typeField.value
                propertiesField.setJobType(type)
                show(view, type)
            }
            showControls(!status, true)
            updateControls()
            if (name != null) {
                // The start/stop bar is visible only on the Status tab and only if data allows
                // executing the job; missing data counts as not allowed.
                statusControls.isVisible = (status && data?.canExecute(name) ?: false)
                statusControls.update(name)
            } else {
                statusControls.isVisible = false
            }
            updateModeField()
            updateEffectiveJobMode(name)
        }
    }

    /**
     * Get the job with the specified name.
     *
     * @param   name        The job name.
     *
     * @return                  The job or null if not available.
     */
    private fun getJob(name: Name?): Job? {
        return data?.jobs?.get(name)
    }

    /**
     * Check whether the specified job action requires confirmation.
     *
     * @param   job         The job.
     *
     * @return                  [true] if the job action requires confirmation, [false]
     *                          if not.
     */
    private fun confirmJobAction(job: Job): Boolean {
        // Without a confirm validator or a confirmation entry, actions run without a dialog.
        return confirmValidator?.getJobConfirm(job)?.isConfirm ?: false
    }

    /**
     * The mode can be changed only for a parsable name that data lets the user enable; otherwise
     * the field is disabled.
     */
    private fun updateModeField() {
        getName()?.let {
            modeField.isEnabled = data?.canEnable(it) ?: false
        } ?: run {
            modeField.isEnabled = false
        }
    }

    /**
     * Inverse toggles: while the form is editable, the name cannot be dragged, the Status tab is
     * disabled and the mode lock is hidden. All three come back when editing ends.
     */
    override fun setEnabled(isEnabled: Boolean) {
        super.setEnabled(isEnabled)
        nameFieldDragSource.isDraggable = !isEnabled
        statusView.isEnabled = !isEnabled
        modeField.lockIsVisible = !isEnabled
    }

    /**
     * Valid means the binder fields pass and the draft bean's name passes the name validator. A
     * null draft is never valid.
     */
    override fun isValid(): Boolean {
        if (super.isValid()) {
            getDraftValue()?.let { jobBean ->
                // The name is checked even while its validator waits for the field's first focus.
                val enabled = nameValidator.isEnabled
                nameValidator.isEnabled = true
                val valid = !nameValidator.apply(jobBean.name, ValueContext(nameField)).isError
                // Restores the earlier flag so the focus-gated behaviour of the name field is not
                // changed by this check.
                nameValidator.isEnabled = enabled
                if (valid) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Set the panel value based on the specified name.
     *
     * @param   name        The job name.
     */
    fun setValue(name: Name) {
        // Ignored unless data knows the name as a job; otherwise it goes through nameSelected,
        // which also checks read permission.
        data?.let { data ->
            if (data.isJob(name)) {
                nameSelected(NameData.Selected(name, NameData.Type.JOB))
            }
        }
    }

    /**
     * Validators stay off while the base class fills the fields, so loading a bean shows no
     * errors. self is set to the stored job's name, or null for a job that does not exist yet.
     */
    override fun setValue(value: JobBean, update: Boolean, editable: Boolean) {
        binder.setValidatorsDisabled(true)
        super.setValue(value, update, editable)
        modeField.value = value.mode
        val name = value.name
        val job = name?.let {
            data?.jobs?.get(it)
        }
        nameValidator.self = job?.name
        binder.setValidatorsDisabled(false)
        // Re-arms the validators. Example: loading an existing URL job with update = true
        // activates the URL validator, while a new COMMAND job with an empty command leaves the
        // command validator off until the field gets focus.
        nameValidator.isEnabled = update
        val type = value.type
        commandValidator.active = (update && (type == Job.Type.COMMAND || type == Job.Type.CONTAINER)) || value.command.length > 0
        urlValidator.active = (update && type == Job.Type.URL) || value.url != null
        emailValidator.active = (update && type == Job.Type.MAIL) || value.email.length > 0
        calendarValidator.isEnabled = value.calendar != null
        validate()
        access(this) {
            // The stored job's type wins over the bean's, so internal types are shown as a single
            // fixed choice.
            setJobTypes(job?.type ?: value.type)
            data?.let { data ->
                accessField.value = data.getACL(name).permissions.toSet()
                historyField.jobName = name
                updateView(name)
            } ?: run {
                accessField.clear()
                stateField.clear()
                updateView()
            }
            updateJobConfirmLabel()
            updateControls()
        }
    }

    /**
     * Always refreshes whether the mode can be changed; the full view is redrawn only when called
     * with false.
     */
    override fun stateChanged(active: Boolean) {
        updateModeField()
        if (!active) {
            updateView()
        }
    }

    /**
     * A changed key means rename; otherwise the base class's update flag decides between updating
     * an existing job and creating a new one.
     */
    override fun valueChanged(value: JobBean): Boolean {
        return if (keyChanged()) {
            renameJob(value)
        } else if (isUpdate) {
            updateJob(value)
        } else {
            createJob(value)
        }
    }

    /**
     * Create the job with the name and properties specified in the job bean by submitting
     * a job command.
     *
     * @param   value               The job bean.
     *
     * @return                      [true] if the job was created successfully, [false]
     *                              otherwise.
     */
    private fun createJob(value: JobBean): Boolean {
        // Missing data or a failed result counts as failure. On success the bean is reloaded in
        // update mode and its name is selected in data.
        val created = data?.executeCommand(JobCommand(value.getJob(), JobCommand.Action.CREATE))?.result?.wasSuccess() ?: false
        if (created) {
            setValue(value, true, true)
            value.name?.let { name ->
                data?.select(NameData.Selected(name, NameData.Type.JOB), true)
            }
        }
        return created
    }

    /**
     * Update the job with the name specified in the job bean by submitting a job command.
     *
     * @param   value               The job bean.
     *
     * @return                      [true] if the job was updated successfully, [false]
     *                              otherwise.
     */
    private fun updateJob(value: JobBean): Boolean {
        return data?.executeCommand(JobCommand(value.getJob(),
                                               JobCommand.Action.UPDATE))?.result?.wasSuccess() ?: false
    }

    /**
     * Rename the job with the name specified in [FormPanel.getKeyValue].
     *
     * The job with the old name is deleted and then created again with the new name and
     * the job bean properties.
     *
     * @param   value               The job bean.
     *
     * @return                      [true] if the job was renamed successfully, [false]
     *                              otherwise.
     */
    private fun renameJob(value: JobBean): Boolean {
        // The old name comes from keyValue as a String. The rename needs the old job to exist and
        // be deletable and the new name to be creatable. It deletes first and creates only after a
        // successful delete, selecting the new name only when both succeed.
        var renamed = false
        value.name?.let { name ->
            data?.let { data ->
                val jobName = Name.parse(keyValue as String)
                if (data.isJob(jobName) && data.canDelete(jobName) && data.canCreate(name)) {
                    renamed = data.executeCommand(JobCommand(jobName, JobCommand.Action.DELETE)).result.wasSuccess()
                    if (renamed) {
                        renamed = data.executeCommand(JobCommand(value.getJob(), JobCommand.Action.CREATE)).result.wasSuccess()
                        if (renamed) {
                            data.select(name)
                        }
                    }
                }
            }
        }
        return renamed
    }

    override fun nameSelected(selected: NameData.Selected) {
        val name = selected.name
        val type = selected.type
        // Only job selections with read permission are handled. If the selected job duplicates the
        // form's current job and the key is unchanged, only the view is redrawn so unsaved edits
        // stay; otherwise the job is loaded, writable only if data allows.
        if (name != null && type === NameData.Type.JOB) {
            data?.let { data ->
                if (data.canRead(name)) {
                    data.jobs[name]?.let { job ->
                        access(this) {
                            if (job.isDuplicate(getValue()?.getJob()) && !keyChanged()) {
                                updateView()
                            } else {
                                setValue(JobBean(job, data), true, data.canWrite(name))
                                validate()
                            }
                        }
                    }
                            ?: createName(name)
                }
            }
        }
    }

    /**
     * Events for other names are ignored. UPDATE reloads the job and puts back the tab that was
     * selected before, and STATUS only redraws the view. Other update types do nothing.
     */
    override fun nameUpdated(name: Name, type: NameData.UpdateType) {
        if (name != this.getName()) {
            return
        }
        when (type) {
            NameData.UpdateType.UPDATE -> {
                val tab = views.selectedTab
                nameSelected(NameData.Selected(name, NameData.Type.JOB))
                if (views.selectedTab != tab) {
                    access(this) {
                        views.selectedTab = tab
                    }
                }
            }
            NameData.UpdateType.STATUS -> {
                updateView(name)
            }
            else -> {}
        }
    }

    /**
     * A new job starts DISABLED with lastType and default properties from data. It is loaded as
     * not-an-update but editable, so valueChanged will create it, and the Details tab is selected.
     */
    override fun createName(name: Name) {
        val job = JobBean(name, Job.Mode.DISABLED, lastType)
        data?.let { data ->
            job.setProperties(data = data)
        }
        setValue(job, false, true)
        access(this) {
            views.selectedTab = detailsView
            // Read through Configs under the key registered by the companion object (default true)
            // and cast to Boolean.
            if (Configs.get("melrelix.web.focus") as Boolean) {
                nameField.focus()
            }
        }
    }

    /**
     * Wraps a text component as a drop target for Property values; each drop asks the browser for
     * the caret range before inserting.
     */
    private inner class PropertyTarget(val field: Component) {
        val target: DropTarget<Component>

        init {
            target = DragDrop.createTarget(field, Property::class.java)
            target.addDropListener { event ->
                DragDrop.getValue(event)?.let { property ->
                    if (property is Property) {
                        val name = property.name
                        field.element.executeJs("return this.inputElement.selectionStart + ':' + this.inputElement.selectionEnd").then(String::class.java, { position ->
                            // The position is returned as "start:end"
                            val index = position.indexOf(":")
                            // Example: "3:7" gives index 1, start 3 from "3" and end 7 from "7".
                            // VariableFormatter then inserts the property name over characters 3
                            // to 7 of the current value.
                            val start = position.removeRange(index, position.length).toInt()
                            val end = position.removeRange(0, index + 1).toInt()
                            when (field) {
                                is TextArea -> {
                                    field.value =
                                            VariableFormatter.insert(field.value, name, start, end)
                                    updateControls()
                                }
                                is TextField -> {
                                    field.value =
                                            VariableFormatter.insert(field.value, name, start, end)
                                    updateControls()
                                }
                                else -> Unit
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * The controls to start and stop the job.
     */
    inner class StatusControls : HorizontalLayout() {
        /**
         * Start and stop buttons live in one right-aligned container. update chooses which is
         * visible from the job's current state.
         */
        private val container: Div
        private val startButton: Button
        private val stopButton: Button

        init {
            setWidthFull()
            justifyContentMode = FlexComponent.JustifyContentMode.END
            container = Div().also { container ->
                container.setId("job-panel-start-stop")
                add(container)
            }
            startButton = Button()
            startButton.setId("job-panel-start")
            startButton.addClassName("bc-action-start")
            updateStartButton(false)
            // The Alt key state goes into the START control. When the job needs confirmation, the
            // command is sent only after the dialog closes with confirmation.
            startButton.addClickListener { event ->
                getName()?.let { name ->
                    getJob(name)?.let { job ->
                        val start = JobControl(name, Job.Action.START, event.isAltKey)
                        if (confirmJobAction(job)) {
                            ConfirmDialog(Intl.format("Start job %1\$s", name)).let { confirm ->
                                confirm.confirmButton.text = Intl.format("Start")
                                confirm.addOpenedChangeListener { event ->
                                    if (!event.isOpened()) {
                                        if (confirm.isConfirmed) {
                                            data?.executeCommand(start)
                                        }
                                    }
                                }
                                confirm.open()
                            }
                        } else {
                            data?.executeCommand(start)
                        }
                    }
                }
            }
            container.add(startButton)
            stopButton = Button().also { stopButton ->
                stopButton.setId("job-panel-stop")
                stopButton.addClassName("bc-action-stop")
                stopButton.element.setAttribute("aria-label", Intl.format("Stop job"))
                stopButton.icon = Icon.STOP.asComponent()
                Tooltip.set(stopButton, Intl.format("Kill job"))
                stopButton.isVisible = false
                // Kill works like start without the Alt flag. The button stays hidden until update
                // shows it for an active state.
                stopButton.addClickListener { event ->
                    getName()?.let { name ->
                        getJob(name)?.let { job ->
                            val kill = JobControl(name, Job.Action.KILL)
                            if (confirmJobAction(job)) {
                                ConfirmDialog(Intl.format("Stop job %1\$s", name)).let { confirm ->
                                    confirm.confirmButton.text = Intl.format("Stop")
                                    confirm.addOpenedChangeListener {
                                        if (!it.isOpened) {
                                            if (confirm.isConfirmed) {
                                                data?.executeCommand(kill)
                                            }
                                        }
                                    }
                                    confirm.open()
                                }
                            } else {
                                data?.executeCommand(kill)
                            }
                        }
                    }
                }
                container.add(stopButton)
            }
            // Listens to the session's Modifiers object through StatusControlsModifiersListener.
            // If the session has none, the failure is logged and shown as an error notification,
            // and the panel still builds.
            UI.getCurrent().session.getAttribute(Modifiers::class.java)?.also { modifiers ->
                modifiers.addListener(StatusControlsModifiersListener(this))
            } ?: run {
                Localise.logError(logger, "Could not get modifiers object for session")
                Notify.error("Unexpected error", Intl.format("Could not get modifiers object for session"))
            }
        }

        /**
         * false gives the normal start icon and labels, true gives the forward icon with "Force
         * start job" labels.
         */
        fun updateStartButton(force: Boolean) {
            if (!force) {
                startButton.icon = Icon.START.asComponent()
                startButton.element.setAttribute("aria-label", Intl.format("Start job"))
                Tooltip.set(startButton, Intl.format("Start job"))
            } else {
                startButton.icon = Icon.FORWARD.asComponent()
                startButton.element.setAttribute("aria-label", Intl.format("Force start job"))
                Tooltip.set(startButton, Intl.format("Force start job"))
            }
        }

        /**
         * Update the state of the start and stop buttons depending on the job
         * state.
         *
         * The start button is visible when the job is bypassed, scheduled, stopped or
         * waiting, the stop button is visible when the job is starting, running,
         * stopping or killing.
         *
         * @param   name            The job name or [null] to reset the buttons.
         */
        fun update(name: Name? = null) {
            // With no data, no status or a null name, both buttons hide and the state is cleared.
            // A state not listed keeps the current buttons, but its status still reaches
            // updateJobStatus.
            data?.jobStatuses?.get(name)?.let { status ->
                when (status.state) {
                    Status.State.BYPASS, Status.State.SCHEDULED, Status.State.STOPPED, Status.State.WAITING -> {
                        startButton.isVisible = true
                        stopButton.isVisible = false
                    }
                    Status.State.STARTING, Status.State.RUNNING -> {
                        startButton.isVisible = false
                        stopButton.isVisible = true
                        stopButton.isEnabled = true
                    }
                    Status.State.STOPPING, Status.State.KILLING -> {
                        startButton.isVisible = false
                        stopButton.isVisible = true
                        stopButton.isEnabled = false
                    }
                    Status.State.DISABLED, Status.State.UNKNOWN, null -> {
                        startButton.isVisible = false
                        stopButton.isVisible = false
                    }
                    else -> {}
                }
                updateJobStatus(status)
            } ?: run {
                startButton.isVisible = false
                stopButton.isVisible = false
                stateField.clear()
            }
        }
    }

    /**
     * Holds the focus setting's key, and its init registers JobPanel's annotated configs with
     * Configs when the class is initialised.
     */
    companion object {
        /**
         * Whether the name field of a new job takes the focus.
         */
        @field:BooleanConfig.Annotation(defaultValue = true)
        const val CONFIG_FOCUS = "melrelix.web.focus"

        init {
            Configs.addConfigs(JobPanel::class.java)
        }
    }
}
