package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * JobMode property source
 */
public class JobMode implements Message<JobMode> {
  /** Group setting mode */
  private Name group = null;
  /** Setting mode */
  private Job.Mode mode;

  /**
   * Constructor
   */
  public JobMode() {
  }

  /**
   * Constructor
   *
   * @param name
   * @param mode
   * @param validator
   */
  public JobMode(Name name, Job.Mode mode, PropertyValidator validator) {
    // default mode to enabled if null
    this.mode = mode != null ? mode : Job.Mode.ENABLED;
    // don't bother checking properties if mode is disabled
    if (this.mode != Job.Mode.DISABLED) {
      // The validator is only used here, so it may be null when mode is DISABLED.
      for (Property property : validator.getProperties(name, ":job-mode")) {
        setProperty(property);
      }
    }
  }

  /**
   * Gets the group the job mode setting was applied from
   *
   * @return
   */
  public Name getGroup() {
    // Null when no property raised the mode above the one passed in.
    return group;
  }

  /**
   * Gets job mode setting
   *
   * @return
   */
  public Job.Mode getMode() {
    return mode;
  }

  /**
   * Sets the job mode setting from the provided property
   *
   * @param property
   */
  public void setProperty(Property property) {
    try {
      Name g = property.getGroup();
      // Mode names are case-insensitive and unknown names are dropped by the catch below. A
      // property with no value is skipped.
      if (property.getValue() == null) {
        return;
      }
      Job.Mode m = Job.Mode.valueOf(property.getValue().toUpperCase());
      // Enum compareTo follows Job.Mode declaration order, so a property wins only when its mode
      // is declared later. Ties keep the earlier group. mode must already be set, or compareTo
      // throws NullPointerException.
      int i = m.compareTo(mode);
      if (i > 0) {
        // new setting takes precedence - so change
        mode = m;
        group = g;
      }
    } catch (IllegalArgumentException e) {
      // invalid mode - ignore
    }
  }

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoJob.JobMode.Builder toProto() {
    ProtoJob.JobMode.Builder builder = ProtoJob.JobMode.newBuilder();
    // mode must be set, either by the full constructor or by fromProto.
    builder.setMode(this.mode.toProto());
    if (this.group != null) {
      builder.setGroup(this.group.toProto());
    }
    return builder;
  }

  @Override
  public JobMode fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoJob.JobMode proto = ProtoJob.JobMode.parseFrom(data);
    this.mode = Job.Mode.fromProto(proto.getMode());
    this.group = proto.hasGroup() ? new Name(proto.getGroup()) : null;
    return this;
  }

  /** Message type tag */
  private static final String MESSAGE_TAG = "jobMode";
}
