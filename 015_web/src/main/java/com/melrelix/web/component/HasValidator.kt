package com.melrelix.web.component

import com.vaadin.flow.data.binder.ValidationResult

/**
 * A field that validates itself, so a form can show its errors without a binding.
 */
interface HasValidator<T> {
    fun validate(): ValidationResult

    fun clearValidation() {}
}
