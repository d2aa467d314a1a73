/*
 * Models a job as a flat, mutable form object. The secondary constructor copies a Job's common and
 * type-specific fields into plain values, joining line lists with newlines. getProperties merges
 * the job's properties with defaults, and getJob builds a new Job of the selected type from the
 * fields. getProperties also sets confirm and mode from two special properties, so it changes
 * state as well as returning a list.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.Property
import com.melrelix.core.PropertyDefaults
import com.melrelix.core.job.CalendarUpdateJob
import com.melrelix.core.job.Command
import com.melrelix.core.job.CommandJob
import com.melrelix.core.job.Condition
import com.melrelix.core.job.ContainerJob
import com.melrelix.core.job.CustomJob
import com.melrelix.core.job.Job
import com.melrelix.core.job.MailJob
import com.melrelix.core.job.SQLJob
import com.melrelix.core.job.TriggerJob
import com.melrelix.core.job.URLJob
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.util.Data
import com.melrelix.web.util.Intl
import java.net.URI
import java.net.URL
import java.util.TimeZone

data class JobBean(
  var name: Name? = null,
  var mode: Job.Mode? = Job.Mode.DISABLED,
  var type: Job.Type = Job.Type.COMMAND,
  var description: String = "",
  var userHost: UserHostBean = UserHostBean(),
  var command: String = "",
  var input: String = "",
  var image: String = "",
  var email: String = "",
  var subject: String = "",
  var message: String = "",
  var uri: URI? = null,
  var sql: String = "",
  var delay: Period = Period(),
  var method: URLJob.Method = URLJob.Method.GET,
  var url: URL? = null,
  var content: String = "",
  var output: URL? = null,
  var properties: MutableList<PropertyBean> = mutableListOf(),
  var confirm: Boolean? = null,
  var timeZone: TimeZone = Intl.timeZone,
  var calendar: Name? = null,
  var schedules: List<Schedule> = listOf(),
  var events: List<Condition> = listOf(),
) : Data<JobBean> {
  /**
   * The primary constructor receives only name, mode, type and description. Each type-specific
   * field is copied only when the job's class matches its type; otherwise the field keeps its
   * default.
   */
  constructor(job: Job, data: NameData): this(
    job.name,
    job.mode,
    job.type,
    job.description
  ) {
    when (type) {
      Job.Type.COMMAND -> {
        if (job is CommandJob) {
          userHost = UserHostBean(job.userName, job.hostName)
          job.command.let {
            command = it?.command ?: ""
            // Input lines are joined with newlines, and getJob passes this string back unchanged
            // to setInput.
            input = it?.input?.joinToString("\n") ?: ""
          }
        }
      }
      Job.Type.CONTAINER -> {
        if (job is ContainerJob) {
          image = job.imageName
          job.command.let {
            command = it?.command ?: ""
          }
        }
      }
      Job.Type.MAIL -> {
        if (job is MailJob) {
          email = job.recipient
          subject = job.subject
          message = job.messageTag
        }
      }
      Job.Type.SQL -> {
        if (job is SQLJob) {
          // Joining with newlines mirrors the split in getJob. For example, ["a","b"] becomes
          // "a\nb" and splits back to ["a","b"], but an empty string splits to [""].
          sql = job.sql.joinToString("\n")
          uri = job.url
        }
      }
      Job.Type.TRIGGER -> {
        job as TriggerJob
        delay = job.delay
      }
      Job.Type.URL -> {
        if (job is URLJob) {
          method = job.method
          url = job.url
          content = job.content.joinToString("\n")
        }
      }
      else -> {}
    }
    output = job.output
    timeZone = job.timeZone
    calendar = job.calendar
    schedules = job.schedules.toList()
    events = job.conditions.toList()
    // This runs after name is set, because getProperties uses name to build the defaults.
    setProperties(job.properties.toList(), data)
  }

  /**
   * Appends without clearing, so a second call adds the whole merged list again.
   */
  fun setProperties(properties: List<Property>? = null, data: NameData) {
    this.properties.addAll(getProperties(properties, data))
  }

  /**
   * Merges the given properties with the defaults, sorted by name. The confirm and mode
   * properties are taken into the bean's own fields instead.
   */
  fun getProperties(properties: List<Property>? = null, data: NameData): List<PropertyBean> {
    // Defaults are built for this job's name, with the root name replaced by the dummy job name.
    val defaults = PropertyDefaults(
      data.connection,
      Intl.timeZone,
      if (name != Name.ROOT) name else Name.DUMMY_JOB
    ).properties
    // Keyed by property name, so a later duplicate in the input replaces an earlier one.
    return mutableMapOf<String, PropertyBean>().also {
      properties?.forEach { property ->
        when (property.name) {
          ":job-confirm" -> {
            // Only the exact value "enabled" gives true; any other value gives false.
            confirm = property.value == "enabled"
          }
          ":job-mode" -> {
            // Enum valueOf throws IllegalArgumentException for an unknown mode name.
            mode = Job.Mode.valueOf(property.value)
          }
          else -> {
            // Removing the matched default leaves only the defaults the job did not set, for the
            // loop below.
            val defaultProperty = defaults.remove(property.name)
            if (defaultProperty != null) {
              it[property.name] = PropertyBean(property, defaultProperty, defaultProperty.showSecrets())
            } else {
              it[property.name] = PropertyBean(property)
            }
          }
        }
      }
      // Unset defaults are added unless their type is SYSTEM.
      defaults.forEach { (_, defaultProperty) ->
        if (defaultProperty.type != Property.Type.SYSTEM) {
          it[defaultProperty.name] = PropertyBean(defaultProperty, defaultProperty, defaultProperty.showSecrets())
        }
      }
    }.toSortedMap().values.toList()
  }

  /**
   * A data class copy is shallow, so the clone shares the same properties list.
   */
  override fun clone(): JobBean = copy()

  /**
   * Data class equality compares all constructor properties, including the lists.
   */
  override fun isSameAs(other: Any?): Boolean = equals(other)

  fun getJob(): Job? {
    // The when covers every job type with no else branch.
    val job = when (type) {
      Job.Type.CALENDAR_UPDATE -> {
        CalendarUpdateJob()
      }
      Job.Type.COMMAND -> {
        CommandJob(name)
          .setUserName(userHost.user)
          .setHostName(userHost.host)
          .setCommand(Command(command).setInput(input))
          .setOutput(output)
      }
      Job.Type.CONTAINER -> {
        ContainerJob(name)
          .setImageName(image)
          .setCommand(Command(command))
      }
      Job.Type.CUSTOM -> {
        CustomJob(name)
      }
      Job.Type.MAIL -> {
        MailJob(name)
          .setRecipient(email)
          .setSubject(subject)
          .setMessage(message)
      }
      Job.Type.SQL -> {
        SQLJob(name).setSQL(sql.split("\n"))
          .setURL(uri)
      }
      Job.Type.TRIGGER -> {
        TriggerJob(name)
          .setDelay(delay)
      }
      Job.Type.URL -> {
        URLJob(name)
          .setMethod(method)
          .setURL(url)
          .setContent(content)
      }
    }
    // Common fields are applied after the type-specific ones, so output is set here for every
    // type.
    job.setDescription(description)
      .setMode(mode)
      .setOutput(output)
      .setTimeZone(timeZone)
      .setCalendar(calendar)
      .addSchedules(schedules)
      .addConditions(events)
    properties.forEach {
      // Default entries are skipped, so only values that differ from the defaults are stored on
      // the job.
      if (!it.isDefault) {
        job.setProperty(it.value)
      }
    }
    // When confirm is null, no confirm property is written.
    confirm?.let {
      job.setProperty(Property(":job-confirm", if (it) "enabled" else "disabled"))
    }
    return job
  }
}
