package com.melrelix.core.job;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.property.PropertyValidator;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * JobConfirm validator utility class that gets the effective confirm for a given job
 */
public class JobConfirmValidator {
  /**
   * One validator per Hazelcast instance name, created on first request. The map is only touched
   * inside the synchronized getInstance.
   */
  private static Map<String, JobConfirmValidator> validators = new HashMap<String, JobConfirmValidator>();

  private PropertyValidator properties;

  /**
   * Gets the JobConfirm validator instance for the provided Hazelcast instance
   *
   * @param hazelcast
   * @return
   */
  public synchronized static JobConfirmValidator getInstance(HazelcastInstance hazelcast) {
    // see if we have an instance for the provided hazelcast
    String name = hazelcast.getName();
    JobConfirmValidator validator = validators.get(name);
    if (validator == null) {
      // create and record new instance
      validator = new JobConfirmValidator(hazelcast);
      validators.put(name, validator);
    }

    return validator;
  }

  /**
   * Constructor
   *
   * @param hazelcast
   */
  protected JobConfirmValidator(HazelcastInstance hazelcast) {
    this.properties = PropertyValidator.getInstance(hazelcast);
  }

  /**
   * Gets effective confirm settings for a given job
   *
   * Checks provided job for :job-confirm property type if job provided and defaults to lookup part see getJobConfirm(Name)
   *
   * @param job
   * @return
   */
  public JobConfirm getJobConfirm(Job job) {
    if (job == null) {
      return new JobConfirm(false, null);
    }
    // attempt to get confirm setting from job
    Property property = job.getProperty(":job-confirm");
    // The job's own property overrides every group setting. Without one, group inheritance
    // decides.
    if (property == null) {
      return getJobConfirm(job.getName());
    }
    // check type is set and return
    if (property.getType() == Property.Type.UNSET) {
      // UNSET on the job means disabled outright, and groups are not consulted.
      return new JobConfirm(false, null);
    }
    // Only the exact value "enabled" turns confirm on. Any other value, including null, counts as
    // disabled.
    return new JobConfirm("enabled".equals(property.getValue()), null);
  }

  /**
   * Gets effective job confirm setting for a given job name based on property group inheritance
   *
   * @param name
   * @return
   */
  public JobConfirm getJobConfirm(Name name) {
    Stack<Property> props = new Stack<Property>();
    // get all job confirm properties for the name
    props.addAll(properties.getProperties(name, ":job-confirm"));

    // walk property stack until we find a set property
    while (!props.isEmpty()) {
      // Pops from the end, so the last property returned by getProperties is checked first. The
      // first non-UNSET one wins.
      Property prop = props.pop();
      // if type is set we have a value
      if (prop.getType() != Property.Type.UNSET) {
        return new JobConfirm("enabled".equals(prop.getValue()), prop.getGroup());
      }
    }
    // default to false - disabled
    return new JobConfirm(false, null);
  }

  /**
   * Gets message describing effective job confirm setting for a given job name based on property group inheritance
   *
   * @param name
   * @return
   */
  public String getJobConfirmMessage(Name name) {
    // create text to indicate effective confirm
    String message;
    JobConfirm confirm = getJobConfirm(name);
    Name group = confirm.getGroup();
    // A null group only comes from the default path, which is always disabled, so the fixed text
    // matches it.
    if (group != null) {
      // set by group property
      message = Localise.format("Effective confirm is <b>%1$s</b>, set at <b>%2$s</b>", confirm.isConfirm() ? "enabled"
          : "disabled", group.toString());
    } else {
      // default to disabled
      message = Localise.format("Effective confirm is <b>disabled</b>, the MelreLix default");
    }

    return message;
  }
}
