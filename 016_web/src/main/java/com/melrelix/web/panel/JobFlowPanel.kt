/*
 * Wraps a JobFlow component in a panel layer and forwards the panel's data, enabled and visible
 * state to it, so the flow follows the panel.
 */
package com.melrelix.web.panel

import com.melrelix.web.component.Icon
import com.melrelix.web.component.JobFlow
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl

/**
 * A panel displaying a [JobFlow] for the selected data.
 */
class JobFlowPanel : AbstractPanel(Intl.format("Job flow"), Icon.JOB_FLOW) {
  override fun getData(): NameData? {
    return super.getData()
  }

  override fun setData(value: NameData?) {
    super.setData(value)

    // Passes the stored data rather than the argument, so the flow gets whatever super.setData
    // kept.
    jobFlow.data = data
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)

    jobFlow.setEnabled(enabled)
  }

  override fun setVisible(visible: Boolean) {
    super.setVisible(visible)

    jobFlow.setVisible(visible)
  }

  private val jobFlow: JobFlow

  init {
    setId("job-flow")

    jobFlow = JobFlow()

    addLayer(jobFlow)
  }
}
