package com.melrelix.web.util

/**
 * Lets callers keep a copy and later check whether field values changed.
 */
interface Data<T> {

    /**
     * @return  A copy of all data fields/elements.
     */
    fun clone(): T

    /**
     * @return  A [Boolean] for whether all data fields/elements values are the
     *          same as those of another instance.
     */
    fun isSameAs(other: Any?): Boolean
}
