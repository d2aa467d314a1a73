/*
 * Sends a user's change of a job mode field as a JobControl command for the panel's job name
 * through its NameData, and commits or reverts the field from the result; the panel's view is
 * refreshed after every event.
 */
package com.melrelix.web.panel

import com.melrelix.core.job.Job
import com.melrelix.messaging.message.JobControl
import com.melrelix.web.data.NameData
import com.vaadin.flow.component.AbstractField
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.customfield.CustomField

class ModeChangeListener(private val panel: JobPanel) :
    HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<CustomField<Job.Mode>, Job.Mode>> {

    override fun valueChanged(event: AbstractField.ComponentValueChangeEvent<CustomField<Job.Mode>, Job.Mode>) {
        // Commit update from the user
        if (event.isFromClient && !panel.isEnabled) {
            val data = panel.data
            var success = false
            if (data != null) {
                panel.getName()?.let {
                    val control = JobControl(it, event.value)
                    success = data.executeCommand(control)
                        .result.wasSuccess()
                }
            }
            // On failure, or with no data or name, the field reverts to the old mode; that
            // programmatic set is not from the client, so it commits nothing again.
            if (success) panel.updateValue() else panel.modeField.value = event.oldValue
        }
        panel.updateView()
    }
}
