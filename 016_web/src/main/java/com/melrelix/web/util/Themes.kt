/*
 * String constants naming the header and select themes.
 */
package com.melrelix.web.util

object Themes {
    const val HEADER = "bc-header"
    const val SELECT = "bc-select"
}
