package com.melrelix.web.panel

import com.melrelix.core.job.Job
import com.vaadin.flow.component.HasValue

/**
 * Shows the fields of the chosen type. The type the user chose last is the type of the next new
 * job.
 */
class TypeChangeListener(private val panel: JobPanel) :
    HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Job.Type>> {

    override fun valueChanged(event: HasValue.ValueChangeEvent<Job.Type>) {
        if (event.isFromClient && event.value != null) {
            panel.lastType = event.value
        }
        panel.updateView()
        panel.updateContentField()
    }
}
