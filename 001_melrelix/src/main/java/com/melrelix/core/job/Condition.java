package com.melrelix.core.job;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Identical;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NameUtils;
import com.melrelix.core.Period;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Condition or trigger property source
 */
public class Condition implements Comparable<Condition>, Message<Condition>, JSON<Condition>, Identical<Condition> {

  /** JSON indexes */
  public static final String JSON_TYPE = "type";
  public static final String JSON_JOB = "job";
  public static final String JSON_STATE = "state";
  public static final String JSON_RESULT = "result";
  public static final String JSON_MAX_AGE = "maxAge";

  /**
   * Type of condition
   */
  public enum Type {
    /** A condition to ALL be true to satisfied maxAge - AND */
    ALL("C", Localise.format("Condition"), Localise.format("Condition event")),
    /** A trigger for ANY single true condition - OR */
    ANY("T", Localise.format("Trigger"), Localise.format("Trigger event"));

    /** Short tag version for display purposes */
    private String tag;
    /** Human readable label version for display purposes */
    private String label;
    /** Human readable description for display purposes */
    private String description;
    /**
     * Mapping of enum values
     */
    private static final EnumMap<Type, ProtoJob.Condition.Type> typeMap = new EnumMap<Type, ProtoJob.Condition.Type>(
        Type.class, ProtoJob.Condition.Type.class);

    /**
     * Constructor
     * 
     * @param tag
     * @param label
     * @param description
     */
    Type(String tag, String label, String description) {
      this.tag = tag;
      this.label = label;
      this.description = description;
    }

    public String getTag() {
      return tag;
    }

    public String getLabel() {
      return label;
    }

    public String getDescription() {
      return description;
    }

    /**
     * Converts enum from protobuf enum to java
     * 
     * @param type
     * @return
     */
    public static Type fromProto(ProtoJob.Condition.Type type) {
      return typeMap.getA(type);
    }

    /**
     * Converts enum from java to protobuf enum
     * 
     * @return
     */
    public ProtoJob.Condition.Type toProto() {
      return typeMap.getB(this);
    }
  }

  /** Type of condition */
  private Type type = Type.ALL;
  /** Job the condition relates to */
  private Name job;
  /** Optional State of job the condition relates to */
  private Status.State state;
  /** Optional Result of job the condition relates to */
  private Status.Result result;
  /** Maximum age that the condition is true to allow dependent job to start immediately */
  private Period maxAge = null;

  /**
   * fromJSON and fromProto overwrite every field, so this default instance (ALL, no job) is enough
   * to read into.
   */
  public Condition() {}

  /**
   * Constructor
   * 
   * @param type
   * @param job
   * @param state
   * @param result
   * @param maxAge
   */
  public Condition(Type type, Name job, Status.State state, Status.Result result, Period maxAge) {
    this.type = type;
    this.job = job;
    this.state = state;
    this.result = result;
    // ANY triggers never keep a max age through this constructor. setMaxAge stores one for either
    // type, but toJSON and toProto only write it for ALL.
    this.maxAge = type == Type.ALL ? maxAge : null;
  }

  /**
   * Gets the type of condition
   * 
   * @return
   */
  public Type getType() {
    return type;
  }

  /**
   * Sets the condition type
   * 
   * @param type
   * @return self to allow builder style call chaining
   */
  public Condition setType(Type type) {
    this.type = type;
    return this;
  }

  /**
   * Gets the job the condition relates to
   * 
   * @return
   */
  public Name getJob() {
    return job;
  }

  /**
   * Sets the job the condition relates to
   * 
   * @param job
   * @return self to allow builder style call chaining
   */
  public Condition setJob(Name job) {
    this.job = job;
    return this;
  }

  /**
   * Gets the state the condition relates to
   * 
   * @return
   */
  public Status.State getState() {
    return state;
  }

  /**
   * Sets the state the condition relates to
   * 
   * @param state
   * @return self to allow builder style call chaining
   */
  public Condition setState(Status.State state) {
    this.state = state;
    return this;
  }

  /**
   * Gets the result the condition relates to
   * 
   * @return
   */
  public Status.Result getResult() {
    return result;
  }

  /**
   * Sets the result the condition relates to
   * 
   * @param result
   * @return self to allow builder style call chaining
   */
  public Condition setResult(Status.Result result) {
    this.result = result;
    return this;
  }

  /**
   * Gets the maximum age the condition is true for before a job will be started
   * 
   * @return
   */
  public Period getMaxAge() {
    return maxAge;
  }

  /**
   * Sets the maximum age the condition is true for before a job will be started
   * 
   * @param maxAge
   * @return self to allow builder style call chaining
   */
  public Condition setMaxAge(Period maxAge) {
    this.maxAge = maxAge;
    return this;
  }

  /**
   * Determines if this condition matches the provided status
   * 
   * @param status
   * @param checkAge
   * @return
   */
  public boolean matches(Status status, boolean checkAge) {
    // A missing status never satisfies the condition. A null state or result on this condition
    // means that attribute is not checked.
    if (status == null) {
      return false;
    }
    // check state matches
    if (state != null && status.getState() != state) {
      return false;
    }
    // check result matches
    if (result != null) {
      Status.Result r = status.getResult();
      // FAILED should match ERROR, MISSED, KILLED or EXCEPTION
      if (result == Status.Result.FAILED) {
        // FAILED acts as a group and is satisfied by any of these four results. Every other result
        // must match exactly.
        if (r == Status.Result.ERROR || r == Status.Result.MISSED || r == Status.Result.KILLED
            || r == Status.Result.EXCEPTION) {
          // matches
        } else {
          return false;
        }
      } else if (r != result) {
        return false;
      }
    }
    // check age matches
    if (checkAge) {
      // if maxAge specified check elapsed time as well as result and status check
      if (maxAge != null && status.getTimestamp() < (System.currentTimeMillis() - maxAge.getMilliseconds())) {
        // Example: a one hour max age is 3,600,000 ms. With now at 10,000,000 the cutoff is
        // 6,400,000, so a timestamp of 6,399,999 fails and 6,400,000 still matches. Age is never
        // checked when checkAge is false or no max age is set.
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return toString(false, false);
  }

  /**
   * Creates a String representation of this condition
   * 
   * @param abbreviated
   * @param displayName
   * @return
   */
  public String toString(boolean abbreviated, boolean displayName) {
    StringBuilder sb = new StringBuilder();
    if (job != null) {
      // always convert to absolute name to avoid displaying relative name to root group
      if (displayName) {
        sb.append(NameUtils.getDisplayName(Name.parse(job.isRootGroup() ? Name.ROOT : job.getGroup(), job.getName())));
      } else {
        sb.append(job.getPath());
      }
    }
    // Records that a state was written, so the result joins with " and" or " & " instead of its
    // own separator. Abbreviated: "<path> - <state> & <result>". Long: "<path> state is <state>
    // and result is <result>".
    boolean and = false;
    if (state != null) {
      if (!abbreviated) {
        sb.append(Localise.format(" state is "));
      } else {
        sb.append(" - ");
      }
      sb.append(Localise.format(state.toString().toLowerCase()));
      and = true;
    }
    if (result != null) {
      if (and) {
        sb.append((!abbreviated) ? Localise.format(" and") : Localise.format(" & "));
      }
      if (!abbreviated) {
        sb.append(Localise.format(" result is "));
      } else if (!and) {
        sb.append(" - ");
      }
      sb.append(Localise.format(result.toString().toLowerCase()));
    }
    if (maxAge != null) {
      sb.append(abbreviated ? " < " : Localise.format(" less than "));
      sb.append(maxAge.toString());
      sb.append(Localise.format(" ago"));
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object obj) {
    // Equality follows compareTo, so maxAge plays no part in it. Use identical to include it.
    return equals(obj, false);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so maxAge plays no part.
    return Objects.hash(type, job != null ? job.getPath() : null, state, result);
  }

  /**
   * Performs equals and optionally ignores type comparison
   * 
   * @param obj
   * @param ignoreType
   * @return
   */
  public boolean equals(Object obj, boolean ignoreType) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof Condition)) {
      return false;
    }
    return compareTo((Condition)obj, ignoreType) == 0;
  }

  @Override
  public int compareTo(Condition that) {
    // Orders by type, then job, state and result, and never compares maxAge. A null job, state or
    // result sorts before any set value. that must not be null.
    return compareTo(that, false);
  }

  /**
   * Performs compareTo and optionally ignores type comparison
   * 
   * @param that
   * @param ignoreType
   * @return
   */
  public int compareTo(Condition that, boolean ignoreType) {
    // check type
    if(!ignoreType) {
      int i = this.type.compareTo(that.type);
      if (i != 0) {
        return i;
      }
    }
    // check job
    if (this.job != that.job) {
      if (this.job == null) {
        return -1;
      } else if (that.job == null) {
        return 1;
      } else {
        int i = this.job.compareTo(that.job);
        if (i != 0) {
          return i;
        }
      }
    }
    // check state
    if (this.state != that.state) {
      if (this.state == null) {
        return -1;
      } else if (that.state == null) {
        return 1;
      } else {
        // A state difference decides the order at once, so result only separates conditions with
        // equal states.
        return this.state.compareTo(that.state);
      }
    }
    // check result
    if (this.result != that.result) {
      if (this.result == null) {
        return -1;
      } else if (that.result == null) {
        return 1;
      } else {
        return this.result.compareTo(that.result);
      }
    }
    // equal
    return 0;
  }

  /**
   * Stricter than equals: it also needs both max ages null or comparing equal.
   */
  @Override
  public boolean identical(Condition that) {
    // check all attributes except maxAge are the same
    if (compareTo(that) == 0) {
      // check period
      return this.maxAge != null ? this.maxAge.compareTo(that.maxAge) == 0 : that.maxAge == null;
    }
    return false;
  }

  @Override
  public JSONObject toJSON() {
    // job must be set, or its toString call throws NullPointerException.
    JSONObject json = new JSONObject();
    // add type
    json.put(JSON_TYPE, this.type.toString());
    // add job
    json.put(JSON_JOB, this.job.toString());
    // add state
    if (this.state != null) {
      json.put(JSON_STATE, this.state.toString());
    }
    // add result - don't add if it's success and no state
    if (this.result != null) {
      // A SUCCESS result with no state is left out because fromJSON restores SUCCESS when both are
      // absent. With a state present, SUCCESS must be written, or it would read back as null.
      if (this.state != null || this.result != Status.Result.SUCCESS) {
        json.put(JSON_RESULT, this.result.toString());
      }
    }
    // add maxAge - only for ALL/condition type
    if (this.type == Type.ALL && this.maxAge != null) {
      json.put(JSON_MAX_AGE, this.maxAge.toString(true));
    }
    return json;
  }

  @Override
  public Condition fromJSON(JSONObject json) throws JSONException {
    // handle defaults
    try {
      // Type is required and case-insensitive: "any" and "ANY" both parse. A missing key makes
      // getString throw JSONException.
      this.type = Condition.Type.valueOf(json.getString(JSON_TYPE).toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TYPE, json.get(JSON_TYPE).toString()));
    }
    try {
      this.job = new Name(json.getString(JSON_JOB));
    } catch (URISyntaxException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_JOB, json.get(JSON_JOB).toString(), e
          .getMessage()));
    }
    // state is optional
    if (json.has(JSON_STATE)) {
      try {
        this.state = Status.State.valueOf(json.getString(JSON_STATE).toUpperCase());
      } catch (IllegalArgumentException e) {
        throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_STATE, json.get(JSON_STATE).toString()));
      }
    } else {
      // Cleared rather than kept, so reading into a reused instance leaves no stale state behind.
      this.state = null;
    }
    // result is optional
    if (json.has(JSON_RESULT)) {
      try {
        this.result = Status.Result.valueOf(json.getString(JSON_RESULT).toUpperCase());
      } catch (IllegalArgumentException e) {
        throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_RESULT, json.get(JSON_RESULT).toString()));
      }
    } else {
      this.result = null;
    }
    // if we have neither state or result - set result as success
    if (this.state == null && this.result == null) {
      this.result = Status.Result.SUCCESS;
    }
    // maxAge is optional and only allowed for ALL/condition type
    if (this.type == Condition.Type.ALL && json.has(JSON_MAX_AGE)) {
      try {
        this.maxAge = new Period(json.getString(JSON_MAX_AGE));
      } catch (IllegalArgumentException e) {
        throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_MAX_AGE, json.get(JSON_MAX_AGE).toString()));
      }
    } else {
      // A maxAge on an ANY entry is ignored, not rejected.
      this.maxAge = null;
    }
    return this;
  }

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoJob.Condition.Builder toProto() {
    ProtoJob.Condition.Builder builder = ProtoJob.Condition.newBuilder();
    // ANY is sent by leaving type unset. fromProto reads a missing type as ANY, not as the field
    // default of ALL.
    if (this.type != Type.ANY) {
      builder.setType(this.type.toProto());
    }
    // job must be non-null here.
    builder.setName(this.job.toProto());
    if (this.state != null) {
      builder.setState(this.state.toProto());
    }
    if (this.result != null) {
      builder.setResult(this.result.toProto());
    }
    if (this.type == Type.ALL && this.maxAge != null) {
      builder.setMaxAge(this.maxAge.toProto());
    }
    return builder;
  }

  @Override
  public Condition fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoJob.Condition proto = ProtoJob.Condition.parseFrom(data);
    this.type = proto.hasType() ? Type.fromProto(proto.getType()) : Type.ANY;
    this.job = new Name(proto.getName());
    this.state = proto.hasState() ? Status.State.fromProto(proto.getState()) : null;
    this.result = proto.hasResult() ? Status.Result.fromProto(proto.getResult()) : null;
    // A max age arriving with an ANY type is discarded.
    this.maxAge = (proto.hasMaxAge() && this.type == Type.ALL) ? new Period().fromProto(proto.getMaxAge().toByteArray())
        : null;
    return this;
  }

  /** Message type tag */
  private static final String MESSAGE_TAG = "condition";
}
