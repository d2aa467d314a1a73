package com.melrelix.web.panel

import com.vaadin.flow.component.HasValue

/**
 * The property defaults and the confirmation of a job come from its group, so they follow its
 * name, and its events may not name the job itself.
 */
class NameChangeListener(private val panel: JobPanel) :
    HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> {

    override fun valueChanged(event: HasValue.ValueChangeEvent<String>) {
        val name = panel.getName()
        name?.let { panel.updateProperties(it) }
        panel.updateJobConfirmLabel()
        panel.eventsField.job = name
    }
}
