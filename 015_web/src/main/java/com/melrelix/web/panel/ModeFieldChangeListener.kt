package com.melrelix.web.panel

import com.melrelix.core.job.Job
import com.vaadin.flow.component.HasValue

/**
 * The mode is part of the form, so its change refreshes the form's controls.
 */
class ModeFieldChangeListener(private val panel: JobPanel) :
    HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Job.Mode>> {

    override fun valueChanged(event: HasValue.ValueChangeEvent<Job.Mode>) {
        panel.updateControls()
    }
}
