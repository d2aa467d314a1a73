/*
 * Builds a serializable snapshot of a tabs panel: one entry per tab content that has an id, in tab
 * order, plus the id of the selected tab. Values come from HasName content as strings, else null.
 */
package com.melrelix.web.data

import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.util.HasName
import com.vaadin.flow.component.tabs.Tab
import kotlinx.serialization.Serializable

@Serializable
data class PanelsBean(
    val panels: MutableList<PanelBean> = mutableListOf(),
    var selected: String? = null,
) {
    constructor(tabsPanel: TabsPanel) : this() {
        var selectedTab: String? = null
        tabsPanel.tabs.children.forEach { tab ->
            if (tab is Tab) {
                tabsPanel.tabComponents[tab]?.also { content ->
                    content.id.ifPresent {
                        panels.add(
                            PanelBean(
                                name = it,
                                value = when (content) {
                                    is HasName -> content.getName()?.toString()
                                    else       -> null
                                }
                                                 )
                                  )
                        // If several tabs report selected, the last one in order wins.
                        if (tab.isSelected) {
                            selectedTab = it
                        }
                    }
                }
            }
        }
        // Only remember the selection when there is more than one panel
        if (panels.size > 1 && selectedTab != null) {
            selected = selectedTab
        }
    }
}
