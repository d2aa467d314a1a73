package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import org.json.JSONObject;

/**
 * Implementation for the custom agent job type
 */
public class CustomJob extends AgentJob {
  /** Message type tag */
  private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.CustomJob".hashCode();
  /** Property loading order */
  private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE, Property.Type.ENVIRONMENT,
      Property.Type.PARAMETER, Property.Type.HEADER, Property.Type.RESOURCE);

  public CustomJob() {
  }

  /**
   * Constructor - use to create a non-persisted instance from provided job instance
   * 
   * @param job
   */
  public CustomJob(Job job) {
    super(job);
  }

  /**
   * Alternate constructor - use for simple name only
   * 
   * @param name
   */
  public CustomJob(Name name) {
    this(name, null);
  }

  /**
   * Constructor - use for initial creation of persisted job only
   * 
   * @param name
   * @param propertyDefaults
   */
  public CustomJob(Name name, PropertyDefaults propertyDefaults) {
    super(name, propertyDefaults);
  }

  /**
   * Returns null as custom agents don't have a location
   */
  @Override
  public String getHostName() {
    // Callers must accept a null host name for this job type.
    return null;
  }

  @Override
  public Job.Type getType() {
    return Job.Type.CUSTOM;
  }

  @Override
  public boolean isEchoJob() {
    // echoing output is always off for custom jobs
    return false;
  }

  @Override
  public Property.Type getDefaultPropertyType() {
    // custom jobs always default to variable property type
    return Property.Type.VARIABLE;
  }

  @Override
  public List<Property.Type> getPropertyTypes() {
    // VARIABLE is loaded first, in line with getDefaultPropertyType.
    return propertyTypes;
  }

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject toJSON(boolean showSecrets) {
    JSONObject json = super.toJSON(showSecrets);
    // Adds no fields, so the output is exactly the base class JSON.
    return json;
  }

  @Override
  public CustomJob fromJSON(JSONObject json) {
    super.fromJSON(json);
    return this;
  }

  @Override
  public int getMessageType() {
    // Derived from the hash of a fixed string. Changing that string changes the id both ends must
    // agree on.
    return MESSAGE_TYPE;
  }

  @Override
  public ProtoJob.Job.Builder toProto(boolean summary) {
    ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
    return baseBuilder;
  }

  @Override
  public CustomJob fromProto(byte[] data) throws InvalidProtocolBufferException {
    super.fromProto(data);
    return this;
  }
}
