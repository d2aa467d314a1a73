/*
 * Keeps a per-UI registry of drag sources and drop targets, matched by a data class. Starting a
 * drag on a registered source highlights every matching target that is an editable HasValue or a
 * Tab and flags it active; ending the drag clears the highlight and flag on all targets of that
 * type. State lives in an Instance per UI, created lazily by the instance getter, which also loads
 * the client script and arranges removal on UI detach or session close. getValue turns a drop
 * event into the dropped value.
 */
package com.melrelix.web.util

import com.melrelix.core.Name
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.dnd.DropEvent
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.treegrid.TreeGrid
import elemental.json.JsonType
import java.util.Collections

object DragDrop : UserSession.Listener {

    /**
     * The data type defaults to the component's runtime class; registering the same component
     * again replaces its type.
     */
    fun <T : Component> createSource(component: T, dataType: Class<*> = component::class.java) {
        instance.sources[component] = dataType
        val source = DragSource.create(component)
        source.addDragStartListener { dragStart(component) }
        source.addDragEndListener { dragEnd(component) }
    }

    fun createTreeSource(tree: TreeGrid<*>, dataType: Class<*>) {
        instance.sources[tree] = dataType
        tree.setRowsDraggable(true)
        tree.addDragStartListener { dragStart(tree) }
        tree.addDragEndListener { dragEnd(tree) }
    }

    fun <T : Component> createTarget(component: T, vararg dataTypes: Class<*>): DropTarget<T> {
        // Capturing the Instance here keeps the attach listener bound to this UI's state instead
        // of whatever UI is current when it fires.
        val instance = instance
        val target = DropTarget.create(component)
        instance.active[target] = false
        // With no types given, the target only matches sources registered under the component's
        // own class.
        val cs = if (dataTypes.isNotEmpty()) dataTypes else arrayOf(component::class.java)
        for (dataType in cs) instance.targets.getOrPut(dataType) { mutableSetOf() }.add(target)
        // The component stays in unattached until the client call returns JSON null; until then
        // every attach repeats initTarget, and after that the listener unregisters itself on its
        // next attach.
        instance.unattached.add(component)
        initTarget(instance, component)
        component.addAttachListener { event ->
            if (instance.unattached.contains(component)) {
                initTarget(instance, component)
            } else {
                event.unregisterListener()
            }
        }
        return target
    }

    private fun initTarget(instance: DragDrop.Instance, component: Component) {
        val page = UI.getCurrent().page
        page.executeJs("return bc_drop.initTarget($0);", component.element)
            .then { result ->
                if (result.type == JsonType.NULL) {
                    instance.unattached.remove(component)
                }
            }
    }

    /**
     * Targets never registered report false.
     */
    fun isActive(target: DropTarget<*>) = instance.active[target] ?: false

    internal fun dragStart(component: Component) {
        instance.sources[component]?.let {
            for (target in instance.targets[it] ?: setOf()) {
                // Only non-read-only HasValue components and Tabs become active; other targets of
                // the type are left untouched on start but still cleared on end.
                if (target.dropTargetComponent.let { it is HasValue<*, *> && !it.isReadOnly } || target.dropTargetComponent is Tab) {
                    target.element.classList.add("bc-target-active")
                    instance.active[target] = true
                }
            }
        }
    }

    internal fun dragEnd(component: Component) {
        instance.sources[component]?.let {
            for (target in instance.targets[it] ?: setOf()) {
                target.element.classList.remove("bc-target-active")
                instance.active[target] = false
            }
        }
    }

    /**
     * Failure to read dragData counts as no data; a list yields its first element.
     */
    fun getValue(event: DropEvent<*>): Any? {
        var value = try {
            event.dragData.get()
        } catch (e: Exception) {
            null
        }
        if (value is List<*>) {
            value = value.first()
        } else if (value == null) {
            // With no drag data, a HasValue source registered under Name has its current value
            // parsed as a Name.
            event.dragSourceComponent.orElse(null)?.let { component ->
                if (component is HasValue<*, *> && instance.sources[component] == Name::class.java) value = Name.parse(component.value.toString())
            }
        }
        return value
    }

    /**
     * Called through UserSession when the session closes, dropping the current UI's state.
     */
    override fun closed() {
        instances.remove(UI.getCurrent())
    }

    /**
     * sources maps each source to its data type, targets maps a data type to its drop targets,
     * active holds highlight flags and unattached holds targets awaiting client initialisation.
     */
    private data class Instance(val sources: MutableMap<Component, Class<*>> = mutableMapOf(), val targets: MutableMap<Class<*>, MutableSet<DropTarget<*>>> = mutableMapOf(),                                 val active: MutableMap<DropTarget<*>, Boolean> = mutableMapOf(), val unattached: MutableSet<Component> = mutableSetOf())

    /**
     * Each map call is synchronized, since entries are added and removed from different UIs of the
     * session.
     */
    private val instances: MutableMap<UI, Instance> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Requires a current UI; the first access per UI loads the script, removes the entry on detach
     * and registers for session close.
     */
    private val instance: Instance
        get() {
            val ui = UI.getCurrent()
            var instance = instances[ui]
            if (instance == null) {
                instance = Instance()
                instances[ui] = instance
                ui.page.addJavaScript("js/DragDrop.js")
                ui.addDetachListener { instances.remove(ui) }
                UserSession.add(this)
            }
            return instance
        }
}
