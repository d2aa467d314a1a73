/*
 * Shows the names held by a NameData as a flat list of rows, one Node per name, indented by depth,
 * where a group's children are loaded only when it is expanded. Assigning data registers the tree
 * for select and update events and builds the root rows; nameSelected and nameUpdated then add,
 * remove or refresh rows as data changes. The sorted map nodes holds the rows in display order, so
 * a key's index in it is the row's component index, and nodeChildren records which groups are
 * expanded. All changes to these two maps happen while holding the lock on nodes. createName,
 * duplicateName and deleteName send panels or commands through data for the name picked in the
 * tree.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.StringUtils
import com.melrelix.core.job.Job
import com.melrelix.messaging.message.AbstractCommandMessage
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.messaging.proto.ProtoJob
import com.melrelix.web.data.NameData
import com.melrelix.web.data.NameData.Type.CALENDAR
import com.melrelix.web.data.NameData.Type.JOB
import com.melrelix.web.data.NameData.Type.PROPERTY
import com.melrelix.web.panel.CalendarPanel
import com.melrelix.web.panel.JobPanel
import com.melrelix.web.panel.PropertiesPanel
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.util.isEarlyAccess
import com.melrelix.web.util.page
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.AttachEvent
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.contextmenu.ContextMenu
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.theme.lumo.LumoIcon
import java.util.SortedMap

class NameTree : Div(), NameData.SelectListener, NameData.UpdateListener {
    var data: NameData? = null
        get() { return field }
        set(data) {
            // Only a non-null value registers this tree as a listener and builds the rows;
            // assigning null just stores it.
            field = data
            if (data != null) {
                data.addSelectListener(this)
                data.addUpdateListener(this, false)
                init()
            }
        }


    var desktopView: DesktopView? = null
    var calendarPanel: CalendarPanel? = null
    var jobPanel: JobPanel? = null
    var propertiesPanel: PropertiesPanel? = null

    /**
     * Rows currently shown, keyed by name. The tree's own children are exactly these Nodes in key
     * order, so nodes.keys.indexOf(name) is the index at which a row is inserted.
     */
    private val nodes: SortedMap<Name, Node> = sortedMapOf()
    /**
     * Holds a key for each group that has been expanded, mapped to the child names loaded under
     * it. expand, collapse and nameUpdated treat a group with a key here as expanded.
     */
    private val nodeChildren: MutableMap<Name, MutableSet<Name>> = mutableMapOf()
    /**
     * Name of the highlighted row, or null when nothing is selected.
     */
    var selected: Name? = null


    init {
        access(this) {page(this)?.addJavaScript("js/NameTree.js")}
        addClassName("bc-name-tree")
    }


    /**
     * On the first call, add(ROOT) loads the root's children through expand and then inserts the
     * root row. On later calls, every row below the root is dropped and the tree starts over
     * collapsed.
     */
    private fun init()  {
        if (nodes.isEmpty()) {
            add(Name.ROOT)
        } else {
            clear()
        }
    }


    private fun clear() {
        collapse(Name.ROOT)
    }


    /**
     * Removes every row under group from both maps and from the component, leaving the group row
     * itself marked collapsed. If the removed rows held the selection, the selection moves to the
     * group. For a non-root group, the sorted map is scanned for the run of names that
     * group.contains reports, stopping at the first miss after that run. For the root, every row
     * except the root is removed.
     */
    fun collapse(group: Name) {
        synchronized(nodes) {
            val groupNode = nodes[group] ?: return
            val children = LinkedHashSet<Node>()
            if (!group.isRoot) {
                // The descendants of a group are adjacent in the sorted map
                var matched = false
                for ((name, node) in nodes) {
                    if (group.contains(name)) {
                        children.add(node)
                        matched = true
                    }
                    else if (matched)
                        break
                }
            } else {
                children.addAll(nodes.values)
                children.remove(nodes[group])
            }

            children.forEach {
                nodes.remove(it.name)
                nodeChildren.remove(it.name)
            }
            nodeChildren.remove(group)

            // The selected row may have just been removed, so the selection moves to the group
            // that is still shown.
            if (selected != null && !nodes.containsKey(selected))
                data?.select(groupNode.name)

            access(this) {
                groupNode.isExpanded = false
                remove(*children.toTypedArray())
            }
        }
    }


    /**
     * Expands group once: its parent chain is expanded first, with group passed as the child so
     * that its own row exists; then the group's children are fetched from data and inserted in
     * sorted order right after the group's row. If group is already expanded and child isn't
     * listed under it yet, only child is inserted at its sorted position. For example, expand(a/b)
     * with only the root expanded first expands a, which brings in a/b, and then loads a/b's
     * children.
     */
    fun expand(group: Name, child: Name? = null) {
        synchronized(nodes) {
            val children = nodeChildren.get(group)
            if (children == null) {
                if (!group.isRoot)
                    expand(group.group ?: Name.ROOT, group)
                val childList = LinkedHashSet<Name>()
                nodeChildren.put(group, childList)
                data?.let {data->
                    data.getChildren(group)?.forEach {
                        nodes.put(it, Node(it))
                        childList.add(it)
                    }
                }
                // The children sort right after their group, so they take the indexes following
                // it, one after another.
                var index = nodes.keys.indexOf(group)
                access(this) {
                    childList.sorted().forEach {child->
                        index++
                        addComponentAtIndex(index, nodes[child])
                    }
                    nodes[group]?.isExpanded = true
                }
            }
            else if (child != null && !children.contains(child)){
                val node = Node(child)
                nodes.put(child, node)
                children.add(child)
                access(this) {
                    val index = nodes.keys.indexOf(child)
                    addComponentAtIndex(index, node)
                }
            }
        }
    }


    /**
     * Returns the row for name, creating it if needed. The group of name is expanded first, which
     * usually creates the row from data.getChildren. Only a name that data didn't list gets
     * registered under its group and inserted on its own.
     */
    private fun add(name: Name): Node {
        synchronized(nodes) {
            var node = nodes[name]
            if (node == null) {
                expand(name.group ?: Name.ROOT)
                node = nodes[name]
                if (node != null)
                    return node
                nodeChildren[name.group ?: Name.ROOT]?.add(name)
                node = Node(name)
                nodes.put(name, node)
                val index = nodes.keys.indexOf(name)
                access(this) {addComponentAtIndex(index, node)}
            }
            return node
        }
    }


    /**
     * Group rows are kept and only refreshed. A leaf row is removed from nodes, from its group's
     * child set and from the component.
     */
    private fun delete(name: Name) {
        synchronized(nodes) {
            val node = nodes.get(name) ?: return
            if (node.isGroup)
                node.refresh()
            else {
                nodes.remove(name)
                if (name.group != null)
                    nodeChildren[name.group]?.remove(name)
                access(this) {remove(node)}
            }
        }
    }





    //    ///////////////////////////////////////////////////////////////////////////
    //
    // Listeners
    //
    override fun nameSelected(selected: NameData.Selected) {
        // Read before this.selected changes, so the old row can be un-highlighted.
        val currentNode = if (this.selected != null) nodes[this.selected] else null
        var name: Name? = selected.name
        if (name == null) {
            this.selected = null
            access(this) { currentNode?.isSelected = false }
            return
        }
        // A wildcard highlights its group, or the root when it has none.
        if (name.isWildcard)
            name = name.group ?: Name.ROOT

        if (name == this.selected)
            return

        // add expands every collapsed ancestor, so the selected row is always shown before it is
        // highlighted and scrolled into view.
        val newNode = add(name)
        this.selected = name
        access(this) {
            currentNode?.isSelected = false
            newNode.isSelected = true
            val element = newNode.element
            // Passes the tree element and the row element to the page script so that the row is
            // scrolled into view.
            element.executeJs("bc_scrollIntoView($0, $1);", this.element, newNode.element)
        }
    }


    override fun nameUpdated(name: Name, type: NameData.UpdateType) {

        when(type) {
            NameData.UpdateType.ADD -> {
                // ACL and property changes only change a row's icons, so they refresh the existing
                // row and never add a new one.
                val nameType = data?.getType(name)
                when(nameType) {
                    NameData.Type.ACL,
                    NameData.Type.PROPERTY-> {
                        nodes[name]?.refresh()
                    }

                    else -> {
                        // Walks up from name to find the nearest ancestor that is already
                        // expanded, then adds the row just below it, which is either name or its
                        // highest ancestor not shown yet. For example, with a expanded but a/b
                        // not, an update for a/b/c adds only the row a/b. If no ancestor is
                        // expanded, the top ancestor is added.
                        var n = name
                        var group = n.group
                        while (group != null) {
                            if (nodeChildren.containsKey(group)) {
                                add(n)
                                break
                            }
                            n = group
                            group = group.group
                        }
                        if (group == null)
                            add(n)
                    }
                }
            }

            NameData.UpdateType.DELETE -> {
                // Names that have no row need no removal.
                if (nodes.containsKey(name))
                    delete(name)
            }

            NameData.UpdateType.STATUS -> {
                nodes[name]?.refresh()
            }

            else -> {
            }
        }
    }


    /**
     * Opens a creation form on the panel that matches type. Types without a panel, or whose panel
     * isn't set, are ignored.
     */
    fun createName(name: Name, type: NameData.Type) {
        when(type) {
            NameData.Type.PROPERTY -> {
                propertiesPanel?.let {
                    createName(name, it)
                }
            }

            NameData.Type.CALENDAR -> {
                calendarPanel?.let {
                    createName(name, it)
                }
            }

            NameData.Type.JOB -> {
                jobPanel?.let {
                    createName(name, it)
                }
            }

            else -> {}
        }
    }


    /**
     * The enclosing group comes from the current selection, not from the name passed in: the
     * selection itself if it is a group, otherwise its group, or the root. For example, a selected
     * job a/b/j gives a/b. After this, the panel is brought forward in the desktop view.
     */
    private fun <T> createName(name: Name, panel: T) where T : Component, T : HasName {
        access(this) {
            data?.let { data ->
                data.selected?.name?.let { name ->
                    val enclosed = if (data.isGroup(name)) name else name.group ?: Name.ROOT
                    panel.createName(enclosed)
                    desktopView?.selectPanel(panel)
                }
            }
        }
    }


    /**
     * Picks the first free name in the order name_copy, name_copy_2, name_copy_3 and so on. The
     * counter starts at 1 and is increased before use, so no _1 is ever tried.
     */
    fun duplicateName(name: Name) {
        val data = data ?: return
        var name2 = Name.parse(Intl.format("%1\$s_copy", name))
        var i = 1
        while (!data.canCreate(name2)) {
            ++i
            name2 = Name.parse(Intl.format("%1\$s_copy_%2\$d", name, i))
        }

        var command: AbstractCommandMessage<*>? = null
        val type = data.getType(name)
        when(type) {
            // The calendar is copied by serializing it to its proto form with the new name and
            // parsing it back.
            CALENDAR -> {
                val calendar = data.calendars[name]
                val builder = calendar?.toProto()
                if (calendar != null && builder != null) {
                    builder.setName(name2.toProto())
                    val dup = Calendar().fromProto(builder.build().toByteArray())
                    command = CalendarCommand(dup, CalendarCommand.Action.CREATE)
                }
            }

            // Copied the same way as a calendar, but the copy is always set to DISABLED mode.
            JOB -> {
                val job: Job? = data.jobs.get(name)
                val builder = job?.toProto()
                if (job != null && builder != null) {
                    builder.setName(name2.toProto())
                    builder.setMode(ProtoJob.Job.Mode.DISABLED)
                    val dup = Job.parseFromProto(builder.build().toByteArray())
                    command = JobCommand(dup, JobCommand.Action.CREATE)
                }
            }

            else -> {}
        }

        command?.let {
            // A missing result counts as failure, so the copy is selected only after a confirmed
            // success. Names that are neither calendars nor jobs build no command and do nothing.
            val wasSuccessful = (data.executeCommand(it).result?.wasSuccess() == true)
            if (wasSuccessful)
                // The name of the duplicate is already set so just select it.
                data.select(name2)
        }
    }


    /**
     * Only properties, calendars and jobs can be deleted; for any other type no dialog opens.
     */
    fun deleteName(name: Name) {
        val data = data ?: return
        val type = data.getType(name)
        var command = when (type) {
            PROPERTY -> PropertyCommand(name, PropertyCommand.Action.DELETE)
            CALENDAR -> CalendarCommand(name, CalendarCommand.Action.DELETE)
            JOB -> JobCommand(name, JobCommand.Action.DELETE)
            else -> null
        }
        if (command != null) {
            val cmd = command
            val confirm = ConfirmDialog(message = Intl.format("Delete %1\$s %2\$s", type.label, name))

            // Runs when the dialog closes with confirmation. The sibling is looked up before the
            // delete runs, while name still exists in data. On success, the panel of that type is
            // cleared before the sibling is selected.
            confirm.addOpenedChangeListener {e->
                if (!e.isOpened && confirm.isConfirmed) {
                    val nextSelection = data.getSibling(name)
                    val wasSuccessful = (data.executeCommand(cmd).result?.wasSuccess() ?: false)
                    if (wasSuccessful) {
                        when(type) {
                            PROPERTY -> propertiesPanel?.clear()
                            CALENDAR -> calendarPanel?.clear()
                            JOB -> jobPanel?.clear()
                            else -> {}
                        }
                        // Select the sibling of the deleted name.
                        data.select(nextSelection)
                    }
                }
            }
            confirm.open()
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    //
    //     Menus
    //


    private class GroupMenu(val group: Name, node: Node) {
        /**
         * Context menu for a group row, built in onAttach only for early-access users.
         */
        val menu: ContextMenu = ContextMenu(node)
        val newJob: MenuItem = menu.addItem(Intl.format("Job")) { }
    }


    private class LeafMenu(val name: Name, node: Node) {
        /**
         * Context menu for a leaf row. Each entry's label is a Div holding an icon and a localized
         * text.
         */
        val menu: ContextMenu = ContextMenu(node)

        val duplicateLabel: Div
        val duplicateItem: MenuItem
        val deleteLabel: Div
        val deleteItem: MenuItem


        init {
            menu.addOpenedChangeListener { println(name.toString() + " menu opened") }
            duplicateLabel = Div()
            duplicateItem = menu.addItem(duplicateLabel)
            duplicateLabel.add(Icon.ITEM_COPY.asComponent())
            duplicateLabel.add(Intl.format("Duplicate"))
            duplicateItem.addClickListener { println("Duplicate clicked") }

            deleteLabel = Div()
            deleteItem = menu.addItem(deleteLabel)
            deleteLabel.add(Icon.TRASH.asComponent())
            deleteLabel.add(Intl.format("Delete"))
            deleteItem.addClickListener { println("Delete clicked") }

        }

    }


    /**
     * One row of the tree. type and isGroup are read from data once, when the row is created;
     * expand creates fresh rows each time.
     */
    private inner class Node(val name: Name) : Div() {
        val type = data?.getType(name)
        val isGroup = data?.isGroup(name) ?: false
        var hasProperties = false
            set(value) {
                field = value
                access(this) {propertyIcon.setVisible(value)}
            }

        var hasACLs = false
            set(hasACLs) {
                field = hasACLs
                access(this) {
                    if (hasACLs)
                        Tooltip.set(aclIcon, getACLTooltip())
                    aclIcon.setVisible(hasACLs)
                }
            }

        var isExpanded = false
            set(expanded) {
                field = expanded
                if (expanded)
                    element.setAttribute("bc-expanded", "true")
                else
                    element.setAttribute("bc-expanded", false)
                toggleCollapsed.setVisible(!expanded)
                toggleExpanded.setVisible(expanded)
            }

        var isSelected = false
            set(value) {
                field = value
                setClassName("bc-selected", value)
                if (value)
                    element.setAttribute("aria-selected", "true")
                else
                    element.removeAttribute("aria-selected")
            }

        val prefix: Span = Span()
        val spacer: Span
        val toggle: Span
        val toggleCollapsed: com.vaadin.flow.component.icon.Icon
        val toggleExpanded: com.vaadin.flow.component.icon.Icon

        val item: Span
        var itemIcon: Span? = null
        /**
         * CSS state class currently on the job icon, so that refresh can remove it before adding
         * the next one.
         */
        var  itemState = ""
        val nameField: Span
        val propertyIcon: Span
        val aclIcon: Span


        init {
            addClassName("bc-tree-item")
            element.setAttribute("aria-label", name.toString())
            // Clicking the arrow area expands or collapses a group, while a leaf treats the click
            // as a selection.
            prefix.addClickListener {
                if (isGroup) {
                    if (!isExpanded)
                        expand(name)
                    else
                        collapse(name)
                }
                else
                    data?.select(name)
            }
            add(prefix)
            spacer = Span()
            // The depth is the count of "/" in the name's text, and it is written as indent
            // classes of at most 10 each. For example, 23 slashes give bc-indent-10 twice plus
            // bc-indent-3.
            var indents = if (!name.isRoot) StringUtils.count("/", name.toString()) else 0
            while(indents > 0) {
                val amount = if (indents > 10) 10 else indents
                indents -= amount
                spacer.addClassName("bc-indent-$amount")
            }
            prefix.add(spacer)
            toggle = Span()
            toggleCollapsed = LumoIcon.ANGLE_RIGHT.create()
            toggleExpanded = LumoIcon.ANGLE_DOWN.create()
            toggle.element.setAttribute("bc-toggle", true)
            toggleExpanded.setVisible(false)
            toggle.add(toggleCollapsed)
            toggleCollapsed.isVisible()
            if (!isGroup)
                // Leaves keep an invisible arrow, so their names line up with the names of group
                // rows.
                toggleCollapsed.getStyle().set("opacity", "0")
            toggle.add(toggleExpanded)
            prefix.add(toggle)
            item = Span()
            item.addClickListener { data?.select(name) }
            add(item)
            // Only calendars and jobs get an item icon; refresh colors it only for jobs.
            if (type == CALENDAR) {
                val i = Icon.CALENDAR.asComponent() as Span
                itemIcon = i
                item.add(i)
            }
             else if (type == JOB) {
                val i = Icon.JOB.asComponent() as Span
                itemIcon = i
                item.add(i)
            }

            itemState = ""
            nameField = Span(name.name)
            item.add(nameField)

            propertyIcon = Icon.PROPERTIES.asComponent() as Span
            propertyIcon.setVisible(hasProperties)
            item.add(propertyIcon)
            aclIcon = Icon.ACLS.asComponent() as Span
            aclIcon.setVisible(hasACLs)
            item.add(aclIcon)
        }


        /**
         * Runs on each attach: it builds the early-access context menu, makes the row draggable
         * with its Name as the drag data, and syncs its icons with data.
         */
        override fun onAttach(attachEvent: AttachEvent?) {
            val isGroup = data?.isGroup(name) ?: false
            if (isEarlyAccess(this)) {
                if (isGroup)
                    GroupMenu(name, this)
                else
                    LeafMenu(name, this)
            }

            // Every row is dragged as its name.
            DragDrop.createSource(this, Name::class.java)
            DragSource.configure(this).dragData = name
            refresh()
        }


        /**
         * For a job with a status, the previous state class is swapped for bc-state-active while
         * it runs, or otherwise for bc-state- followed by the lowercased result. For example, a
         * result that prints as SUCCESS gives bc-state-success. The spin class is set only while
         * the job is active. Flags are flipped only when they differ from data, so their setters
         * run only on a change.
         */
        fun refresh() {
            data?.let { data ->
                if (data.isJob(name)) {
                    val status = data.getStatus(name)
                    itemIcon?.let { icon ->
                        if (status != null)
                            access(this) {
                                icon.removeClassName(itemState)
                                val active = status.isActive
                                if (active)
                                    itemState = "bc-state-active"
                                else
                                    itemState = "bc-state-" + status.result.toString().lowercase()
                                icon.addClassName(itemState)
                                icon.setClassName("fa-spin", active)
                            }
                    }
                }


                 if (data.hasACL(name) != hasACLs)
                     hasACLs = !hasACLs

                if (data.hasProperty(name) != hasProperties)
                    hasProperties = !hasProperties
            }
        }


        /**
         * Builds one HTML line per user role with an ACL on this name, listing its permission
         * labels. A role the current user holds is shown in bold. Lines are sorted by role and
         * joined with <br>. A repeated role keeps only its last entry.
         */
        private fun getACLTooltip(): String {
            val lines: MutableMap<String, String> = mutableMapOf()
            data?.let {
                it.connection?.let {
                    it.user?.let {user ->
                        data?.acls?.let {acls ->
                            acls[name]?.forEach { acl ->
                                if (user.hasUserRole(acl.userRole))
                                    lines.put(acl.userRole, "<b>${acl.userRole}</b> - ${acl.permissionLabels.joinToString(" ")}")
                                else
                                    lines.put(acl.userRole, "${acl.userRole} - ${acl.permissionLabels.joinToString(" ")}")
                            }
                        }
                    }
                }
            }
            return lines.toSortedMap().values.joinToString("<br>")
        }
    }
}
