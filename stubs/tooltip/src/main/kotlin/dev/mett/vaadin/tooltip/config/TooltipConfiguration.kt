// Stand-in for the tooltip add-on's configuration (see Tooltips.kt): only the settings the web
// application makes.
package dev.mett.vaadin.tooltip.config

/**
 * Holds the settings Tooltips reads; its clone lets content be set without changing the shared
 * default.
 */
class TooltipConfiguration {
    internal var placement = TC_PLACEMENT.BOTTOM
    internal var allowHTML = false
    internal var showDelay = 0
    internal var hideDelay = 0
    internal var content: String? = null

    fun setPlacement(placement: TC_PLACEMENT) { this.placement = placement }
    fun setArrow(arrow: Boolean) {}
    fun setAllowHTML(allowHTML: Boolean) { this.allowHTML = allowHTML }
    fun setDelay(show: Int, hide: Int) { showDelay = show; hideDelay = hide }
    fun setOffset(skidding: Int, distance: Int) {}
    fun setContent(content: String) { this.content = content }

    fun clone() = TooltipConfiguration().also {
        it.placement = placement
        it.allowHTML = allowHTML
        it.showDelay = showDelay
        it.hideDelay = hideDelay
        it.content = content
    }
}
