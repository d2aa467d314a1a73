/*
 * Shows one job status: name, time span, what started it, result and output. setData must come
 * first, because it loads the service status map from Hazelcast, and setValue and setOutput read
 * that map to decide whether to query the status service. setValue may swap a plain Status for a
 * consolidated one from a history query to get trigger details, then fills the fields. setOutput
 * then fills the output area or explains why the status service cannot supply it.
 */
package com.melrelix.web.panel

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.Service
import com.melrelix.core.ServiceStatus
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.ConsolidatedStatus
import com.melrelix.core.job.Output
import com.melrelix.core.job.Status
import com.melrelix.core.job.StatusConsolidator
import com.melrelix.core.job.Trigger
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.JobHistoryQuery
import com.melrelix.messaging.message.JobOutputQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.component.OutputField
import com.melrelix.web.component.ResultField
import com.melrelix.web.component.Text
import com.melrelix.web.data.NameData
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Label
import com.vaadin.flow.component.textfield.TextField
import dev.mett.vaadin.tooltip.Tooltips
import org.apache.logging.log4j.Logger

class JobOutputPanel : AbstractPanel("Job output", Icon.JOB_OUTPUT,
    Intl.format("Select a job using the Jobs/Calendars panel.")), HasName {
  override fun getData(): NameData? {
    return super.getData()
  }

  override fun setData(value: NameData?) {
    super.setData(value)

    // A null value keeps the previous service map.
    if (value != null) {
      serviceStatuses = Hazelcast.getServiceStatusMap(value.connection.hazelcast)
          as MutableMap<Service.Type?, ServiceStatus?>
    }
  }

  /**
   * Null until a status has been shown and again after setValue(null).
   */
  override fun getName(): Name? = status?.name

  /**
   * Null clears the panel and shows layer 0. Otherwise the fields are rebuilt only when the name
   * or timestamp differs from the current status, so repeating the same status sends no further
   * queries.
   */
  fun setValue(statusInput: Status?) {
    if (statusInput == null) {
      status = null

      showLayer(0)
    } else if ((status == null || statusInput.timestamp != status!!.timestamp)
        || statusInput.name != status?.name) {
      status = statusInput

      val name = statusInput.name

      nameField.value = name.toString()

      // Field text uses the user's time zone; tooltips use the job's own zone, or the user's when
      // the job or its zone is unknown.
      val defaultTimeZone = Intl.timeZone         // date format
      val job = data?.jobs?.get(name)
      val jobTimeZone = job?.timeZone ?: defaultTimeZone             // tooltips

      var statusForDisplay: Status = statusInput

      // statusInput may or may not be consolidated.
      // if it's not consolidated and the status service is available, we try to get a consolidated status
      // which includes trigger related information
      if (statusInput !is ConsolidatedStatus) {
        val statusService = serviceStatuses[Service.Type.STATUS]
        // An entry in the map is enough here, while setOutput also requires it to be connected.
        if (statusService != null) {
          // The query asks for the job's history between this run's start and end timestamps.
          val response = data?.executeCommand(JobHistoryQuery(name, statusInput.startTimestamp,
              statusInput.timestamp), isSync = false)
          if (response?.result?.wasSuccess() == true) {
            val statuses = (response as JobHistoryQuery.Response).statuses
            val consolidatedStatuses = StatusConsolidator.consolidate(statuses)

            // If consolidation yields nothing, the unconsolidated status is displayed.
            if (consolidatedStatuses.isNotEmpty()) {
              statusForDisplay = consolidatedStatuses.first()
            }
          } else {
            // A failed or missing response only logs a warning, and display goes on with the input
            // status.
            Localise.logWarn(logger, "Unexpected error - %1\$s", response?.result.toString())
          }
        }
      }

      val runTime = statusForDisplay.runTime
      val startTimestamp = statusForDisplay.startTimestamp
      val endTimestamp = statusForDisplay.timestamp

      // duration or time
      if (runTime > 0) {
        val startTime = if (TimeUtils.isSameDay(startTimestamp, endTimestamp, defaultTimeZone)) {
          TimeUtils.formatTime(startTimestamp, defaultTimeZone)
        } else {
          TimeUtils.format(startTimestamp, defaultTimeZone)
        }

        timeField.value =
            Intl.format("%1\$s to %2\$s", startTime, TimeUtils.format(endTimestamp, defaultTimeZone))

        val timeTooltip: String = String.format("%1\$s - %2\$s<br>Time: %3\$s",
            TimeUtils.format(startTimestamp, jobTimeZone, true),
            TimeUtils.format(endTimestamp, jobTimeZone, true),
            TimeUtils.formatDuration(runTime, true))

        Tooltips.getCurrent().setTooltip(timeField, timeTooltip)
      } else {
        timeField.value = TimeUtils.format(startTimestamp, defaultTimeZone)

        val timeTooltip: String = TimeUtils.format(startTimestamp, jobTimeZone, true)

        Tooltip.set(timeField, timeTooltip)
      }

      // get the triggers
      val triggers: MutableList<Trigger>
      // A consolidated status carries every trigger; otherwise the list holds at most the status's
      // own trigger.
      if (statusForDisplay is ConsolidatedStatus) {
        triggers = statusForDisplay.triggers
      } else {
        triggers = mutableListOf()

        if (statusForDisplay.hasTrigger()) {
          triggers.add(statusForDisplay.trigger)
        }
      }

      // trigger result -> status
      resultLabel.text =
          resultField.setValue(statusForDisplay, if (triggers.isNotEmpty()) triggers.last() else null)

      // started by
      if (triggers.isNotEmpty()) {
        // The earliest trigger is taken as what started the run.
        startedByField.value = triggers.first().text
      } else {
        startedByField.clear()
      }

      // Output is looked up with the status as passed in, by its name and timestamp, not with the
      // consolidated one.
      setOutput(statusInput)

      showLayer(1)
    }
  }

  /**
   * A non-null output replaces the status service message; null leaves the message item visible
   * instead.
   */
  private fun setOutput(status: Status) {
    var output: Output? = null

    val statusService = serviceStatuses[Service.Type.STATUS]

    if (statusService?.connected == true) {
      if (status.hasOutput()) {
        val response = data?.executeCommand(JobOutputQuery(status.name,
            status.timestamp), isSync = false, fromGui = true)

        // With no data there is no response, output stays null and the message item is shown.
        if (response != null) {
          if (response.result.wasSuccess()) {
            output = (response as JobOutputQuery.Response).output
          } else {
            // A failed query is shown as a one-line output holding its error message.
            output = Output.Builder().addLine(response.result.message).build()
          }
        }
      } else if (status.result === Status.Result.EXCEPTION) {
        val message = status.message
        if (!message.isNullOrBlank()) {
          // An exception without stored output shows its message, split into lines.
          output = Output(message.split("\\n"), emptyList(), false)
        }
      } else {
        // status has no output so there's no use fetching it
        output = Output.Builder().build()
      }
    } else {
      // status service not available
      statusServiceField.clear()
      // Reached when there is no entry or it is not connected; the field is rebuilt from a spacer
      // line.
      statusServiceField.addLine("", "bc-space-m")

      // An entry that is not connected explains the connection failure, adding the service's
      // message when one exists; no entry at all prompts the user to configure one.
      if (statusService != null) {
        if (!statusService.connected) {
          val message = statusService.message

          if (!message.isNullOrBlank()) {
            statusServiceField.addLine(Intl.format("Cannot connect to " +
                "<a href=\"https://docs.example/server/service/status/%1\$s.html\" " +
                "target=\"_bc_docs\">%1\$s</a> status service", statusService.name))
            statusServiceField.addLine("", "bc-space-s")
            statusServiceField.addLine(statusService.message, "bc-smaller")
          } else {
            statusServiceField.addLine(Intl.format("%1\$s status service not connected",
                statusService.name))
          }
        }
      } else {
        statusServiceField.addLine(Intl.format("Configure a status service to see job output"))
        statusServiceField.addLine("", "bc-space-s")
        statusServiceField.addLine(Intl.format("To configure a JDBC service see <a href=\"%1\$s\" " +
            "target=\"_bc_docs\">%1\$s</a>",
            "https://docs.example/server/service/status/JDBC.html"), "bc-smaller")
      }
    }

    if (output != null) {
      // Empty output hides the output area rather than showing a blank box.
      val empty = output.isEmpty()

      if (!empty) {
        outputField.setValue(output)
      }

      outputField.isVisible = !empty

      statusServiceItem.isVisible = false
    } else {
      outputField.isVisible = false

      statusServiceItem.isVisible = true
    }
  }

  override fun setVisible(visible: Boolean) {
    super.setVisible(visible)

    // Showing the panel selects the displayed job's name again in the shared data.
    getName()?.let { name ->
      if (visible) {
        data?.select(name)
      }
    }
  }

  val logger: Logger = LogUtils.getLogger(JobOutputPanel::class.java)

  private var status: Status? = null

  /**
   * Stays empty until setData runs, so any earlier setValue finds no status service.
   */
  private var serviceStatuses: MutableMap<Service.Type?, ServiceStatus?> = mutableMapOf()

  val content = Div().apply {
    addClassName("bc-panel")
    addClassName("bc-flex-vertical")
    setSizeFull()
  }

  var form = FormLayout().apply {
    // A single column at every width from 1em up.
    setResponsiveSteps(ResponsiveStep("1em", 1))
  }

  private val nameField = TextField().apply {
    setWidthFull()
  }

  private val timeField = TextField().apply {
    setWidthFull()
  }

  private val startedByField = TextField().apply {
    setWidthFull()
  }

  private val resultLabel = Label()
  private val resultField = ResultField().apply {
    setWidthFull()
  }

  private val outputField = OutputField().apply {
    addClassName("bc-flex-fill")
  }
  private val statusServiceField = Text()
  private val statusServiceItem: FormLayout.FormItem

  init {
    setId("job-output")

    addLayer(content)

    showLayer(0)

    content.add(form.apply {
      addFormItem(nameField, Intl.format("Name"))
      addFormItem(timeField, Intl.format("Time"))
      addFormItem(startedByField, Intl.format("Started by"))
      addFormItem(resultField, resultLabel)
    })

    content.add(outputField)

    // Added after the other items, so the status service message sits below the result.
    statusServiceItem = form.addFormItem(statusServiceField, "")
  }
}
