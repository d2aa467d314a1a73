/*
 * Serializable pair of a panel identifier and optional value, defaulting to null.
 */
package com.melrelix.web.data

import kotlinx.serialization.Serializable

@Serializable
data class PanelBean(val name: String, val value: String? = null)
