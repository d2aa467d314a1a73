package com.melrelix.web.panel

import com.melrelix.web.data.PropertyBean
import com.vaadin.flow.component.HasValue

/**
 * The default content of a URL job and the output file are made from the job's properties.
 */
class PropertiesChangeListener(private val panel: JobPanel) :
    HasValue.ValueChangeListener<HasValue.ValueChangeEvent<List<PropertyBean>>> {

    override fun valueChanged(event: HasValue.ValueChangeEvent<List<PropertyBean>>) {
        panel.updateContentField()
        panel.getFormItem(panel.outputField)?.binding?.validate()
    }
}
