/*
 * Holds a user and host pair, both empty by default.
 */
package com.melrelix.web.data

data class UserHostBean(
    var user: String? = "",
    var host: String? = ""
)
