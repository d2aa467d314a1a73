/*
 * Captures a desktop's split layout as serializable data. For each split panel it records one
 * rounded splitter position, plus one PanelsBean for each side that is a TabsPanel, with the
 * primary side first.
 */
package com.melrelix.web.data

import com.melrelix.web.component.SplitPanel
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.view.DesktopView
import kotlinx.serialization.Serializable
import java.util.Locale

@Serializable
data class DesktopBean(
    val splitters: MutableList<Double> = mutableListOf(),
    val frames: MutableList<PanelsBean> = mutableListOf(),
) {

    constructor(desktop: DesktopView) : this() {
        for (panel: SplitPanel in desktop.panels.panels) {
            // splitter positions are kept rounded to two decimals
            splitters.add(String.format(Locale.ROOT, "%.2f", panel.splitterPosition).toDouble())

            // A side that is not a TabsPanel adds no frame, so frames can hold fewer than two
            // entries per splitter.
            val first = panel.primaryComponent
            if (first is TabsPanel) {
                frames.add(PanelsBean(first))
            }

            val second = panel.secondaryComponent
            if (second is TabsPanel) {
                frames.add(PanelsBean(second))
            }
        }
    }
}
