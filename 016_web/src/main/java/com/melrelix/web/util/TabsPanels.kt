/*
 * Treats several TabsPanel instances as one tab area: visibility and selection requests go to each
 * panel in turn until one handles them, and tabs move within or between panels. Moves resolve to
 * Location values and end with stateChanged on the shared listeners.
 */
package com.melrelix.web.util

import com.melrelix.web.panel.TabsPanel
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs

class TabsPanels {

    val panels: MutableList<TabsPanel> = mutableListOf()
    val listeners = StateChangeListener()

    /**
     * Without dragDrop the panel gets no move callback; its changes are forwarded to stateChanged
     * here, and its position in panels is the panelIndex that moveTab expects.
     */
    fun addPanel(dragDrop: Boolean = true) =
        TabsPanel(if (dragDrop) ::moveTab else null).apply {
            listeners.add { this@TabsPanels.listeners.stateChanged() }
            this@TabsPanels.panels.add(this)
        }

    /**
     * Finds the tab whose id equals tabId among each panel's tabComponents keys; null when none
     * matches.
     */
    private fun getPanel(tabId: String): Location? {
        for (panel in panels)
            for (tab in panel.tabComponents.keys) {
                val id = tab.id
                if (id.isPresent && id.get() == tabId)
                    return Location(panel, panel.tabs.indexOf(tab), tab)
            }
        return null
    }

    private fun getPanel(tab: Tab): Location? {
        for (panel in panels) {
            panel.tabs.indexOf(tab)
                .takeIf { it >= 0 }
                ?.let { return Location(panel, it, tab) }
        }
        return null
    }

    fun show(component: Component) = setVisible(component, true)
    fun hide(component: Component) = setVisible(component, false)

    fun setVisible(component: Component, visible: Boolean) {
        for (panel in panels)
            if (panel.setVisible(component, visible))
                break
    }

    /**
     * A panelIndex outside panels gives a null target, so nothing moves.
     */
    fun moveTab(sourceId: String, panelIndex: Int, panelPosition: Int) {
        val sourceLocation = getPanel(TabsPanel.getTabId(sourceId))
        val targetLocation = panels.getOrNull(panelIndex)?.let { Location(it, panelPosition) }
        moveTab(sourceLocation, targetLocation)
    }

    private fun moveTab(tab: Tab, targetTab: Tab, before: Boolean) {
        moveTab(getPanel(tab), getPanel(targetTab), before)
    }

    /**
     * Skips the move when either side is unresolved or both Locations are equal. Within one panel,
     * removing the tab shifts later indices down, hence the -1: moving index 0 before index 3 in A
     * B C D removes A and inserts at 2, giving B C A D.
     */
    private fun moveTab(source: Location?, target: Location?, before: Boolean = true) {
        if (source != null && target != null && source != target && source.tab != null) {
            var offset = if (before) 0 else 1
            // Read before removal, since removing the tab may change the selection.
            val makeVisible = source.panel.tabs.selectedTab == source.tab
            if (source.panel == target.panel) {
                val tabs = source.panel.tabs
                tabs.remove(source.tab)
                if (source.index < target.index)
                    offset -= 1
                tabs.addComponentAtIndex(target.index + offset, source.tab)
            } else {
                // The move happens only if the source panel held a component for the tab.
                source.panel.tabComponents.remove(source.tab)?.let { component ->
                    source.panel.removeTab(source.tab)
                    target.panel.addTab(source.tab, component, target.index + offset)
                }
            }
            if (makeVisible)
                target.panel.tabs.selectedTab = source.tab

            listeners.stateChanged()
        }
    }

    fun select(panelId: String): Boolean {
        for (panel in panels)
            if (panel.select(panelId))
                return true
        return false
    }

    fun select(component: Component, notifyListeners: Boolean = true): Boolean {
        for (panel in panels)
            if (panel.select(component, notifyListeners))
                return true
        return false
    }

    private data class Location(
        val panel: TabsPanel,
        val index: Int,
        val tab: Tab? = null
    )

}
