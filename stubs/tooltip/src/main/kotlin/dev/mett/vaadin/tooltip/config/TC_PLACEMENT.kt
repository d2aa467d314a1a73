// Stand-in for the tooltip add-on's placements (see Tooltips.kt): only those the web application uses.
package dev.mett.vaadin.tooltip.config

enum class TC_PLACEMENT { BOTTOM, BOTTOM_START }
