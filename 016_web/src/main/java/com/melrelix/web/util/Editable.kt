/*
 * Contract for components whose editable state can be switched.
 */
package com.melrelix.web.util

interface Editable {
    fun setEditable(editable: Boolean)
    fun isEditable(): Boolean
}
