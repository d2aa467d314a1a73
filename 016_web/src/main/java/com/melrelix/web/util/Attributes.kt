/*
 * Holds the string constants "disabled" and "name" for attribute names.
 */
package com.melrelix.web.util

object Attributes {

    const val DISABLED = "disabled"
    const val NAME = "name"
}
