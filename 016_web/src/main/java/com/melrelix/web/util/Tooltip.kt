/*
 * Sets and clears tooltips on components through the Tooltips library, choosing a configuration
 * per call.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.textfield.TextField

import dev.mett.vaadin.tooltip.Tooltips
import dev.mett.vaadin.tooltip.config.TC_PLACEMENT
import dev.mett.vaadin.tooltip.config.TooltipConfiguration

object Tooltip {

    /**
     * Built when the object is first used, and installed as the library-wide default at that
     * moment.
     */
    private val DEFAULT_CONFIG = TooltipConfiguration().apply {
        setPlacement(TC_PLACEMENT.BOTTOM)
        setArrow(false)
        setAllowHTML(true)
        setDelay(100, 10)
    }.also { Tooltips.setDefaultTooltipConfiguration(it) }

    val TEXT_CONFIG = DEFAULT_CONFIG.clone().apply {
        setPlacement(TC_PLACEMENT.BOTTOM_START)
        setArrow(false)
        setAllowHTML(true)
        setOffset(0, 0)
    }

    fun clear(component: Component) {
        Tooltips.getCurrent().removeTooltip(component)
    }

    fun set(
        component: Component,
        message: String,
        configuration: TooltipConfiguration? = null,
    ) {
        // A blank message removes any existing tooltip instead.
        if (message.isBlank()) {
            clear(component)
            return
        }

        // Cloned so setContent below never changes the caller's configuration or TEXT_CONFIG; a
        // TextField without one gets a copy of TEXT_CONFIG, and anything else falls back to the
        // default.
        var config = configuration?.clone()

        if (config == null && component is TextField) {
            config = TEXT_CONFIG.clone()
        }

        if (config == null) {
            Tooltips.getCurrent().setTooltip(component, message)
        } else {
            config.setContent(message)
            Tooltips.getCurrent().setTooltip(component, config)
        }
    }

}
