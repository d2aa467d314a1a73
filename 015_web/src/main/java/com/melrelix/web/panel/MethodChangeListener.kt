package com.melrelix.web.panel

import com.melrelix.core.job.URLJob
import com.vaadin.flow.component.HasValue

/**
 * The content a URL job sends by default depends on its method.
 */
class MethodChangeListener(private val panel: JobPanel) :
    HasValue.ValueChangeListener<HasValue.ValueChangeEvent<URLJob.Method>> {

    override fun valueChanged(event: HasValue.ValueChangeEvent<URLJob.Method>) {
        panel.updateContentField()
    }
}
