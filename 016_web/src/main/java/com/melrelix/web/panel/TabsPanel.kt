/*
 * Lays out a tab strip above a content area, linking each Tab to one component in tabComponents so
 * that only the selected tab's component is visible. A change of selection hides the previous
 * component, shows and focuses the new one, then notifies the state listeners. A hidden
 * placeholder tab fills the strip while no real tab exists. It sits at index 0 of the Tabs. When a
 * moveTab callback is given, each tab added by label becomes both a drag source and a drop target,
 * and a drop calls the callback with the dragged tab, the target tab and a flag from the browser.
 */
package com.melrelix.web.panel

import com.melrelix.web.component.Icon
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.StateChangeListener
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs

class TabsPanel(moveTab: ((Tab, Tab, Boolean) -> Unit)? = null) : Div() {
    companion object {
        /**
         * A component with id "jobs" gets a tab with id "jobs-tab".
         */
        fun getTabId(sourceId: String): String {
            return "$sourceId-tab"
        }
    }
    val moveTab = moveTab
    /**
     * LinkedHashMap keeps insertion order, so select and setVisible scan tabs in the order they
     * were added and act on the first match.
     */
    val tabComponents: MutableMap<Tab, Component> = LinkedHashMap()
    val listeners: StateChangeListener = StateChangeListener(this)
    val tabs: Tabs
    private val emptyTab: Tab
    val content: Div

    init {
        style.set("display", "flex")
        style.set("flex-flow", "column")
        setSizeFull()

        tabs = Tabs()
        tabs.style.set("flex", "0 1 auto")
        tabs.addSelectedChangeListener { event ->
            if (event.previousTab != null) tabComponents[event.previousTab]?.isVisible = false
            tabComponents[event.selectedTab]?.let {
                it.isVisible = true
                if (it is AbstractPanel) it.focus()
            }
            // Fires on every change of selection, including those made by select() and addTab.
            listeners.stateChanged()
        }
        add(tabs)

        emptyTab = Tab()
        // Transparent placeholder tab, shown only while there are no other tabs.
        emptyTab.addClassName("bc-transparent")
        tabs.add(emptyTab)

        content = Div()
        content.style.set("flex", "1 1 auto")
        add(content)
    }

    fun addTab(panel: AbstractPanel) {
        addTab(panel, Intl.format(panel.getTitle()), panel.getIcon())
    }

    fun addTab(component: Component, label: String, icon: Icon? = null) {
        // Components start hidden; only the selection listener makes one visible.
        component.isVisible = false
        content.add(component)
        val tab = if (icon != null) Tab(icon.asComponent(), Span(label)) else Tab(label)
        component.id.ifPresent { tab.setId(getTabId(it)) }
        tabComponents[tab] = component
        tabs.add(tab)
        if (moveTab != null) {
            DragDrop.createSource(tab)
            createTarget(tab)
        }
        // The first real tab, or the first one after all were removed, is selected and hides the
        // placeholder.
        if (tabComponents.size == 1) {
            tabs.selectedTab = tab
            emptyTab.isVisible = false
        }
    }

    private fun createTarget(tab: Tab): DropTarget<Tab> {
        val target = DragDrop.createTarget<Tab>(tab)
        moveTab?.let { move ->
            target.addDropListener { event ->
                val source = event.dragSourceComponent.orElse(null)
                if (source is Tab) {
                    val targetTab = event.component
                    // The answer from the browser arrives later, so move runs asynchronously; its
                    // flag is true only when the script returns "L".
                    UI.getCurrent().page.executeJs("return bc_drop.H;")
                        .then { move(source, targetTab, it.asString() == "L") }
                }
            }
        }
        target.isActive = true
        return target
    }

    /**
     * The index counts the placeholder tab, so index 0 puts the tab before it. This overload sets
     * no id and creates no drag source or drop target.
     */
    fun addTab(tab: Tab, component: Component, index: Int) {
        tabs.addComponentAtIndex(index, tab)
        component.isVisible = false
        tabComponents[tab] = component
        content.add(component)
        if (tabComponents.size == 1) {
            tabs.selectedTab = tab
            emptyTab.isVisible = false
        }
    }

    fun removeTab(tab: Tab) {
        tabs.remove(tab)
        tabComponents.remove(tab)?.let { content.remove(it) }
        if (tabComponents.isEmpty()) {
            // The placeholder shows again once the last real tab is gone.
            emptyTab.isVisible = true
        }
    }

    /**
     * Matches on the component's id, not the tab's, and selects without an extra notification;
     * returns false when no component has that id.
     */
    fun select(componentId: String): Boolean {
        for (entry in tabComponents.asIterable()) {
            val id = entry.value.id
            if (id.isPresent && id.get() == componentId) {
                return select(entry.value, false)
            }
        }
        return false
    }

    fun select(component: Component, notifyListeners: Boolean = true): Boolean {
        for (entry in tabComponents.asIterable()) {
            if (entry.value == component) {
                tabs.selectedTab = entry.key
                if (notifyListeners) listeners.stateChanged()
                return true
            }
        }
        return false
    }

    /**
     * Only the tab is shown or hidden; the component's own visibility is left to the selection
     * listener.
     */
    fun setVisible(component: Component, visible: Boolean, notifyListeners: Boolean = true): Boolean {
        for (entry in tabComponents.asIterable()) {
            if (entry.value == component) {
                entry.key.isVisible = visible
                if (notifyListeners) listeners.stateChanged()
                return true
            }
        }
        return false
    }
}
