/*
 * Gives one UI a view of the cluster's shared maps of jobs, calendars, properties, ACLs and group
 * trees, and answers access, existence, type and child queries for names. Listeners added while
 * the maps are fetched turn cluster add, update, delete and status events into calls to
 * notifyUpdateListeners. That method passes them, under the UI lock, to the update and data
 * listeners. The UI is captured on attach, so no event reaches a listener before then. The user's
 * current choice is kept in selected, and select may route a change through
 * confirmSelectionListener before any select listener hears of it.
 */
package com.melrelix.web.data

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.calendar.ICalendarData
import com.melrelix.core.job.Job
import com.melrelix.core.job.Status
import com.melrelix.core.security.ACL
import com.melrelix.core.security.HostACLValidator
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.CommandMessage
import com.melrelix.messaging.message.ResultMessage
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.web.util.Notify
import com.hazelcast.core.EntryEvent
import com.hazelcast.core.IMap
import com.hazelcast.core.MapEvent
import com.hazelcast.core.MultiMap
import com.hazelcast.map.listener.EntryAddedListener
import com.hazelcast.map.listener.EntryRemovedListener
import com.hazelcast.map.listener.EntryUpdatedListener
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.data.provider.DataChangeEvent
import com.vaadin.flow.data.provider.DataProviderListener
import com.vaadin.flow.data.provider.ListDataProvider
import java.net.URI
import java.net.URISyntaxException
import org.apache.logging.log4j.Logger

class NameData(
    val connection: CommandConnection,
    component: Component
) {

    private val logger: Logger = LogUtils.getLogger(NameData::class.java)

    /**
     * The current choice; both fields are null until the first select that is not held back for
     * confirmation.
     */
    var selected: Selected = Selected()
    /**
     * Re-entry guard for select: a select made while the select listeners are still running is
     * dropped without effect.
     */
    private var selectActive: Boolean = false
    /**
     * Stays null until the component is attached, and until then notifyUpdateListeners discards
     * every event.
     */
    private var ui: UI? = null
    var confirmSelectionListener: ConfirmSelectionListener? = null

    init {

        component.addAttachListener {
            ui = component.ui.get()
            // A UI that detaches is closed for good, so the cluster map listeners go with it.
            it.ui.addDetachListener { listenerRemovals.forEach { remove -> remove() } }
        }
    }

    private var dataListeners = mutableSetOf<DataProviderListener<Name>>()

    /**
     * Only the source of the refresh events that the data listeners receive.
     */
    private val dataProvider = ListDataProvider<Name>(emptyList())

    private var selectListeners = mutableSetOf<SelectListener>()

    private var selectedUpdateListeners = mutableSetOf<UpdateListener>()

    private var updateListeners = mutableSetOf<UpdateListener>()

    /**
     * Write is checked before read, so a name with both permissions gives WRITE and one with only
     * read gives READ; a null name gives NONE.
     */
    fun getAccess(name: Name?): Access {
        name?.also {
            if (canWrite(name)) {
                return Access.WRITE
            } else if (canRead(name)) {
                return Access.READ
            }
        }
        return Access.NONE
    }

    fun getACL(name: Name?): ACL {
        // A null name gets a new, empty ACL rather than a lookup.
        return if (name != null) connection.aclValidator.getACLs(name) else ACL()
    }

    fun canRead(name: Name?): Boolean =
        (name != null && connection.aclValidator.hasPermission(name, ACL.Permission.READ))

    fun canWrite(name: Name?): Boolean =
        (name != null && connection.aclValidator.hasPermission(name, ACL.Permission.WRITE))

    fun canExecute(name: Name?): Boolean =
        (name != null && connection.aclValidator.hasPermission(name, ACL.Permission.EXECUTE))

    fun canEnable(name: Name?): Boolean =
        (name != null && connection.aclValidator.hasPermission(name, ACL.Permission.ENABLE))

    private val hazelcast = connection.hazelcast
    private val hostACLValidator = HostACLValidator.getInstance(hazelcast)
    /**
     * Property initialisers run top to bottom, so this list must come before the map properties
     * below, which add their removal lambdas to it.
     */
    private val listenerRemovals = mutableListOf<() -> Unit>()
    fun canExecuteAs(user: String, host: String) = hostACLValidator.hasPermission(connection.user, user, host)
    fun canExecuteAs(user: String) = hostACLValidator.hasUserPermission(connection.user, user)
    fun canExecuteOn(host: String) = hostACLValidator.hasHostPermission(connection.user, host)

    fun canCreate(name: Name): Boolean = (canWrite(name) && !exists(name))

    /**
     * A job can be deleted only while disabled. Any other name needs no entry in calendarJobs, so
     * a calendar that two jobs use cannot be deleted.
     */
    fun canDelete(name: Name): Boolean =
        canWrite(name) && exists(name) && (jobs[name]?.isDisabled ?: calendarJobs[name].isNullOrEmpty())

    /**
     * The checks run in order, so a name that is both a job and has an ACL counts as JOB. A name
     * found in none of the four maps, even one that does not exist, counts as GROUP.
     */
    fun getType(name: Name): Type =
        if (jobs.containsKey(name)) Type.JOB
        else if (calendars.containsKey(name)) Type.CALENDAR
        else if (properties.containsKey(name)) Type.PROPERTY
        else if (acls.containsKey(name)) Type.ACL
        else Type.GROUP

    private val groups: MultiMap<Name, Name> = Hazelcast.getGroupTreeMap(hazelcast)
    private val aclGroups: MultiMap<Name, Name> = Hazelcast.getACLGroupMap(hazelcast)
    private val calendarGroups: MultiMap<Name, Name> = Hazelcast.getCalendarGroupMap(hazelcast)
    private val jobGroups: MultiMap<Name, Name> = Hazelcast.getJobGroupMap(hazelcast)
    private val propertyGroups = Hazelcast.getPropertyGroupMap(hazelcast)

    /**
     * acls and properties are multimaps, so they take the full EntryListener; the plain maps below
     * take MapListener.
     */
    val acls: MultiMap<Name, ACL> = Hazelcast.getACLMap(hazelcast).also {
        val id = it.addEntryListener(EntryListener<ACL>(), false)
        listenerRemovals.add { it.removeEntryListener(id) }
    }

    val calendars: IMap<Name, Calendar> = Hazelcast.getCalendarMap(hazelcast).also {
        val id = it.addEntryListener(MapListener<Calendar>(), false)
        listenerRemovals.add { it.removeEntryListener(id) }
    }

    val calendarJobs: MultiMap<Name, Name> = Hazelcast.getCalendarJobMap(hazelcast)

    /**
     * The non-null assertion makes construction fail with a NullPointerException if the cluster
     * gives no iCalendar map.
     */
    val icalendars: IMap<URI, ICalendarData> = Hazelcast.getICalendarMap(hazelcast)!!

    @Throws(URISyntaxException::class)
    fun getICalendar(uri: String): ICalendarData? {
        return getICalendar(URI(uri))
    }

    private fun getICalendar(uri: URI): ICalendarData? {
        return icalendars[uri]
    }

    val jobs: IMap<Name, Job> = Hazelcast.getJobMap(hazelcast).also {
        val id = it.addEntryListener(MapListener<Job>(), false)
        listenerRemovals.add { it.removeEntryListener(id) }
    }

    val jobListeners: MultiMap<Name, Name> = Hazelcast.getJobListenerMap(hazelcast)

    /**
     * Only updates of an existing status are passed on, as STATUS. Statuses that are added or
     * removed notify no one.
     */
    val jobStatuses: IMap<Name, Status> = Hazelcast.getJobStatusMap(hazelcast).also {
        val id = it.addEntryListener(EntryUpdatedListener<Name, Status> {
            notifyUpdateListeners(it.key, UpdateType.STATUS)
        }, false)
        listenerRemovals.add { it.removeEntryListener(id) }
    }

    val properties: MultiMap<Name, Property> = Hazelcast.getPropertyMap(hazelcast).also {
        val id = it.addEntryListener(EntryListener<Property>(), false)
        listenerRemovals.add { it.removeEntryListener(id) }
    }

    /**
     * Groups known only to this instance, each mapped to its child names; exists, isGroup and
     * getChildren all read it.
     */
    private val localGroups = mutableMapOf<Name, MutableSet<Name>>()

    init {
        // Seeds the tree with the user's home group and every ancestor of it, so the path to home
        // can be browsed.
        connection.user.home?.also { home -> addLocalGroup(home) }
    }

    // Records the group (and the child under it, if given) locally, then links it into its parent group.
    private fun addLocalGroup(name: Name, child: Name? = null): Boolean {
        // A call that passes a child skips the read check, so ancestors of a readable name are
        // recorded even when they cannot be read themselves. For a chain A, B, C with home C, the
        // calls are addLocalGroup(C), then (B, C), then (A, B), giving A→{B}, B→{C} and C→{}. The
        // recursion stops at the first ancestor already present or at a name with no group.
        if (child != null || canRead(name)) {
            if (localGroups.containsKey(name)) {
                if (child != null) localGroups[name]?.add(child)
            } else {
                localGroups[name] = if (child != null) mutableSetOf(child) else mutableSetOf()
            }
            name.group?.also { parent ->
                localGroups[parent]?.also { siblings ->
                    siblings.add(name)
                } ?: addLocalGroup(parent, name)
            }
            return true
        }
        return false
    }


    fun isCalendar(name: Name) = calendars.containsKey(name)

    fun exists(name: Name): Boolean {
        return jobs.containsKey(name) || calendars.containsKey(name) || properties.containsKey(name)
                || groups.containsKey(name) || jobGroups.containsKey(name) || calendarGroups.containsKey(name)
                || propertyGroups.containsKey(name) || localGroups.containsKey(name)
    }

    fun isJob(name: Name) = jobs.containsKey(name)

    /**
     * && binds tighter than ||, so the last clause means: neither a job nor a calendar, and has an
     * ACL or property. A name holding only properties counts as a group, but a job with an ACL
     * does not.
     */
    fun isGroup(name: Name) = (groups.containsKey(name) || jobGroups.containsKey(name) || calendarGroups.containsKey(name)
            || propertyGroups.containsKey(name) || localGroups.containsKey(name)
            || !(jobs.containsKey(name) || calendars.containsKey(name)) && (acls.containsKey(name) || properties.containsKey(name)))

    fun hasProperty(name: Name) = properties.containsKey(name)

    fun hasACL(name: Name) = acls.containsKey(name)

    fun getStatus(name: Name): Status? = jobStatuses[name]

    fun addSelectListener(listener: SelectListener) {
        selectListeners.add(listener)
    }

    /**
     * By default the listener hears only of updates to the selected name; passing false makes it
     * hear every update.
     */
    fun addUpdateListener(listener: UpdateListener, selectedOnly: Boolean = true) {
        if (selectedOnly) selectedUpdateListeners.add(listener) else updateListeners.add(listener)
    }

    /**
     * The listener hears of every update as a refresh of the name.
     */
    fun addDataProviderListener(listener: DataProviderListener<Name>) {
        dataListeners.add(listener)
    }

     fun select(name: Name, type: Type = getType(name), confirmed: Boolean = false) {
         select(Selected(name, type), confirmed)
     }

     fun select(selected: Selected = Selected(), confirmed: Boolean = false) {
        if (!selectActive) {
            try {
                selectActive = true
                // Only a change of name needs confirmation, so reselecting the same name with
                // another type goes straight through.
                if (!confirmed && confirmSelectionListener != null && selected.name != this.selected.name) {
                    Localise.logDebug(logger,"Select confirm: ${this.selected.name} -> ${selected.name}")
                    // The guard is cleared before the callback, so the confirm listener can call
                    // select(..., confirmed = true) back at once and have it take effect.
                    selectActive = false
                    confirmSelectionListener?.confirmSelection(selected)
                } else {
                    this.selected = selected
                    selectListeners.forEach { it.nameSelected(selected) }
                }
            } finally {
                // Cleared even when a listener throws, so later selections are not blocked for
                // good.
                selectActive = false
            }
        }
    }

    fun getSibling(name: Name): Name {
        val parent = name.group ?: Name.ROOT
        val siblings = getChildren(parent)
        val nameIndex = siblings.indexOf(name)
        // Gives the next sibling in sorted order, else the previous one, else the parent. With
        // children [a, b, c], c gives b and a lone child gives its parent. A name missing from the
        // list has index -1, so it gives the first child.
        return if(nameIndex+1 < siblings.size) siblings[nameIndex+1]
            else if (nameIndex > 0) siblings[nameIndex-1]
            else parent
    }

    /**
     * Updates arrive on the cluster's threads, so the listeners run under the lock of the UI.
     */
    private fun notifyUpdateListeners(name: Name, type: UpdateType) {
        ui?.access {
            updateListeners.forEach { it.nameUpdated(name, type) }
            // Each data listener receives a refresh of the single item for this name, not of a
            // whole list.
            if (name == selected.name) selectedUpdateListeners.forEach { it.nameUpdated(name, type) }
            dataListeners.forEach { it.onDataChange(DataChangeEvent.DataRefreshEvent(dataProvider, name)) }
        }
    }

    fun getChildren(name: Name): List<Name> {
        // The set merges a name that appears in several group maps into one entry before sorting.
        return mutableSetOf<Name>().apply {
            addAll(groups[name])
            addAll(aclGroups[name])
            addAll(calendarGroups[name])
            addAll(jobGroups[name])
            addAll(propertyGroups[name])
            localGroups[name]?.also { addAll(it) }
            // filterNot builds a separate list first, so the removals do not change the set while
            // it is being iterated.
            this.filterNot { canRead(it) }.forEach { remove(it) }
        }.sorted()
    }

    /**
     * @param isSync Whether a failure is shown to the user; callers that handle it pass false.
     * @param fromGui Whether the user asked for it: such a command counts as the user's activity
     *          and is refused while the connection is locked, other commands are sent regardless.
     */
    fun executeCommand(
        command: CommandMessage<*>,
        isSync: Boolean = true,
        fromGui: Boolean = false
    ): ResultMessage {
        // The reply is returned whether or not the command succeeded; isSync only decides whether
        // an error notice is shown as well.
        val response = connection.sendReceive(command, !fromGui)
        if (isSync && !response.result.wasSuccess()) {
            Notify.error(response.result.message)
        }
        return response
    }

    interface SelectListener {
        fun nameSelected(selected: Selected)
    }

    interface UpdateListener {
        fun nameUpdated(name: Name, type: UpdateType)
    }

    enum class UpdateType {
        ADD,
        DELETE,
        UPDATE,
        STATUS
    }

    enum class Access {
       NONE,
       READ,
       WRITE
    }

    /**
     * title is the capitalised display form and label the lower-case form for use inside text.
     */
    enum class Type(val title: String, val label: String) {
        ACL("ACL", "ACL"),
        CALENDAR("Calendar", "calendar"),
        JOB("Job","job"),
        PROPERTY("Property", "property"),
        GROUP("Group", "group")
    }

    interface ConfirmSelectionListener {
        fun confirmSelection(selected: Selected)
    }

    /**
     * The fields are var, so a Selected held elsewhere can change under its holder; select stores
     * the instance it is given, not a copy.
     */
    data class Selected(var name: Name? = null, var type: Type? = null) {

        /**
         * True only when both a name and a type are set, so the empty default is incomplete.
         */
        fun isComplete() = (name != null && type != null)

        fun isSame(that: Selected) = (this.name == that.name && this.type == that.type)
    }

    /**
     * Each handled event is passed on only when it carries a key; events with a null key are
     * ignored.
     */
    private inner class EntryListener<V> :
        com.hazelcast.core.EntryListener<Name, V> {

        /**
         * The events come from every cluster member, so they leave the user's selection alone.
         */
        override fun entryAdded(event: EntryEvent<Name, V>?) {
            event?.also {
                it.key?.also {
                    notifyUpdateListeners(it, UpdateType.ADD)
                }
            }
        }

        override fun entryUpdated(event: EntryEvent<Name, V>?) {
            event?.also {
                it.key?.also {
                    notifyUpdateListeners(it, UpdateType.UPDATE)
                }
            }
        }

        override fun entryRemoved(event: EntryEvent<Name, V>?) {
            event?.also {
                it.key?.also {
                    notifyUpdateListeners(it, UpdateType.DELETE)
                }
            }
        }

        /**
         * Clearing or evicting a whole map, or evicting an entry, sends no notification to the UI.
         */
        override fun mapCleared(event: MapEvent?) {

        }

        override fun mapEvicted(event: MapEvent?) {

        }

        override fun entryEvicted(event: EntryEvent<Name, V>?) {

        }
    }

    /**
     * Used for the jobs and calendars maps; it sends the same ADD, UPDATE and DELETE notices as
     * EntryListener.
     */
    private inner class MapListener<V> :
        EntryAddedListener<Name, V>,
        EntryRemovedListener<Name, V>,
        EntryUpdatedListener<Name, V> {

        override fun entryAdded(event: EntryEvent<Name, V>?) {
            event?.also {
                it.key?.also {
                    notifyUpdateListeners(it, UpdateType.ADD)
                }
            }
        }

        override fun entryUpdated(event: EntryEvent<Name, V>?) {
            event?.also {
                it.key?.also {
                    notifyUpdateListeners(it, UpdateType.UPDATE)
                }
            }
        }

        override fun entryRemoved(event: EntryEvent<Name, V>?) {
            event?.also {
                it.key?.also {
                    notifyUpdateListeners(it, UpdateType.DELETE)
                }
            }
        }
    }

}
