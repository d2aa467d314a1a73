package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.validator.AbstractValidator

abstract class ModalValidator<T> @JvmOverloads constructor(errorMessage: String = "") : AbstractValidator<T>(errorMessage) {
    // Active when enabled on this validator or for the current thread
    var active = true
        set(value) {
            field = value
        }
        get() {
            // The thread flag is ORed in, so setActive() on this thread enables every validator
            // even where active was set false.
            return  field || threadActive.get()
        }

    fun isActive(context: ValueContext?): Boolean {
        // Even when active, a missing component or an invisible component makes this false.
        // A null context follows the active flag alone.
        return active && context?.let { it.component?.get()?.isVisible } ?: active
    }

    // Validates the value regardless of the field's visibility
    fun isValid(value: T?): Boolean {
        // A null value is always invalid. The previous flag is restored in finally, even if apply
        // throws.
        val activeCache = active
        return try {
            active = true
            value?.let { !apply(it, null).isError } ?: false
        }
        finally {
            active = activeCache
        }
    }
    companion object {
        /**
         * Defaults to false per thread. A pooled thread keeps a value set by setActive until
         * clearActive removes it.
         */
        var threadActive: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }
        fun isActive(): Boolean {
            return threadActive.get()
        }

        fun setActive(active: Boolean = true) {
            threadActive.set(active)
        }

        fun clearActive() {
            threadActive.remove()
        }
    }
}
