// Stand-in for the Vaadin Directory add-on dev.mett.vaadin:tooltip, which cannot be had here: only
// the members the web application calls, handing on to Vaadin's own Tooltip.
package dev.mett.vaadin.tooltip

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.shared.Tooltip
import dev.mett.vaadin.tooltip.config.TC_PLACEMENT
import dev.mett.vaadin.tooltip.config.TooltipConfiguration

class Tooltips private constructor() {

    fun setTooltip(component: Component, text: String) {
        setTooltip(component, defaultConfiguration.clone().apply { setContent(text) })
    }

    /**
     * Vaadin's tooltip shows plain text: with HTML allowed, line breaks become new lines and the
     * other tags are dropped. Arrow and offset have no counterpart and are ignored.
     */
    fun setTooltip(component: Component, configuration: TooltipConfiguration) {
        val content = configuration.content ?: ""
        Tooltip.forComponent(component).apply {
            text = if (configuration.allowHTML) content.replace(BREAK, "\n").replace(TAG, "") else content
            position = if (configuration.placement == TC_PLACEMENT.BOTTOM_START) Tooltip.TooltipPosition.BOTTOM_START
                       else Tooltip.TooltipPosition.BOTTOM
            hoverDelay = configuration.showDelay
            hideDelay = configuration.hideDelay
        }
    }

    fun removeTooltip(component: Component) {
        Tooltip.forComponent(component).text = null
    }

    companion object {
        private val BREAK = "<br\\s*/?>".toRegex(RegexOption.IGNORE_CASE)
        private val TAG = "<[^>]*>".toRegex()
        private val current = Tooltips()
        private var defaultConfiguration = TooltipConfiguration()

        fun getCurrent() = current

        fun setDefaultTooltipConfiguration(configuration: TooltipConfiguration) {
            defaultConfiguration = configuration
        }
    }
}
