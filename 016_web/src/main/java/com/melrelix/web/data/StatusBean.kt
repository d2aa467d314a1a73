/*
 * Holds a job status together with a display label that the status setter keeps in step.
 */
package com.melrelix.web.data

import com.melrelix.core.job.Status
import com.melrelix.web.util.Intl

class StatusBean() {
    /**
     * Assigning through the property runs the setter, so the label is built at construction.
     */
    constructor(status: Status?) : this() {
        this.status = status
    }

    var status: Status? = null
        set(value) { field = value; updateLabel() }
    var label: String = "..."

    private fun updateLabel() {
        status
            ?.let {
                // Shows the result once it is known, otherwise the current state.
                label = if (it.result != Status.Result.UNKNOWN) "${Intl.format(it.timestamp)} - ${it.result.label}"
                else "${Intl.format(it.timestamp)} - ${it.state.label}"
            }
            ?: run {
                label = "..."
            }
    }
}
