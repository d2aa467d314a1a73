/*
 * Pairs a property's current value with an optional default so the value can be compared with it
 * and reset to it.
 */
package com.melrelix.web.data

import com.melrelix.core.Property

data class PropertyBean(
    val value: Property = Property(),
    val default: Property? = null,
    val showDefaultSecret: Boolean = false
) {
    val hasDefault: Boolean = default != null

    /**
     * Both this and isNotDefault are false when there is no default.
     */
    val isDefault: Boolean
        get() = default?.let { value == it } ?: false

    val isNotDefault: Boolean
        get() = default?.let { value != it } ?: false

    /**
     * Copies the default's fields into the existing value object in place, so holders of that
     * object see the reset.
     */
    fun reset(): PropertyBean {
        if (default != null) {
            value.type = default.type
            value.value = default.value
            value.isSecret = default.isSecret
        }
        return this
    }
}
