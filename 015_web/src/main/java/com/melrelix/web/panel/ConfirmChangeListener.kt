package com.melrelix.web.panel

import com.vaadin.flow.component.HasValue

/**
 * An unset confirmation shows the one the job inherits.
 */
class ConfirmChangeListener(private val panel: JobPanel) :
    HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Boolean?>> {

    override fun valueChanged(event: HasValue.ValueChangeEvent<Boolean?>) {
        panel.updateJobConfirmLabel()
    }
}
