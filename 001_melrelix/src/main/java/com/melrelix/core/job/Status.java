package com.melrelix.core.job;

import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/*
 ** A Status object represents a particular time and existence of a Job.
 ** A Status can consist of:
 ** - the name (path) of the job
 ** - the state of the job
 ** - the result of the job
 ** - the exit value of the job
 ** - a human readable message associated with the result
 ** - the timestamp of the status
 ** - an optional detailed Output object from the job run
 */
public class Status implements Message<Status>, Comparable<Status>, JSON<Status> {
  static final Logger logger = LogUtils.getLogger(Status.class);

  private static final String MESSAGE_TAG = "status";

  public static final String JSON_NAME = "name";
  public static final String JSON_STATE = "state";
  public static final String JSON_RESULT = "result";
  public static final String JSON_VALUE = "value";
  public static final String JSON_TIMESTAMP = "timestamp";
  public static final String JSON_START_TIMESTAMP = "startTimestamp";
  public static final String JSON_MESSAGE = "message";
  public static final String JSON_HAS_OUTPUT = "hasOutput";
  public static final String JSON_OUTPUT = "output";
  public static final String JSON_TRIGGER = "trigger";

  /**
   * Sentinel for an unset exit value. toProto omits the field when value equals it and fromProto
   * restores it when the field is absent, so a real exit value of -1 travels as "no value".
   */
  public static final int DEFAULT_VALUE = -1;

  public static enum State {
    SCHEDULED("Scheduled"), WAITING("Waiting"), STARTING("Starting"), RUNNING("Running"), STOPPING("Stopping"), 
    STOPPED("Stopped"), KILLING("Killing"), BYPASS("Bypass"), DISABLED("Disabled"), UNKNOWN("Unknown");

    private final String label;

    /**
     * Backs fromProto and toProto, with UNKNOWN and null passed as the default arguments of
     * EnumMap.
     */
    protected static EnumMap<State, ProtoJob.Status.State> stateMap =
        new EnumMap<State, ProtoJob.Status.State>(State.class, ProtoJob.Status.State.class, UNKNOWN, null);

    private State(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

    public static State fromProto(ProtoJob.Status.State state) {
      return stateMap.getA(state);
    }

    public ProtoJob.Status.State toProto() {
      return stateMap.getB(this);
    }
  }

  public static enum Result {
    SUCCESS("Success"), ERROR("Error"), MISSED("Missed"), KILLED("Killed"), EXCEPTION("Exception"), FAILED("Failed"),
    UNKNOWN("Unknown");

    private final String label;

    protected static EnumMap<Result, ProtoJob.Status.Result> resultMap =
        new EnumMap<Result, ProtoJob.Status.Result>(Result.class, ProtoJob.Status.Result.class, UNKNOWN, null);

    private Result(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

    public static Result fromProto(ProtoJob.Status.Result result) {
      return resultMap.getA(result);
    }

    public ProtoJob.Status.Result toProto() {
      return resultMap.getB(this);
    }
  }

  private Name name = null;
  private State state = State.STOPPED;
  private Result result = Result.UNKNOWN;
  private int value = DEFAULT_VALUE;
  private String message = null;
  private long timestamp = System.currentTimeMillis();
  /**
   * startTimestamp starts equal to timestamp, so getRunTime is 0 until one of them is changed.
   */
  private long startTimestamp = timestamp;
  /**
   * -1 means no next execution; toProto writes the field only when it is 0 or more.
   */
  private long nextExecution = -1;
  private Trigger trigger = null;
  /**
   * hasOutput can be true while output is null, e.g. after reading the JSON written by
   * toJSON(false), so callers check both.
   */
  private boolean hasOutput = false;
  private Output output = null;

  /**
   * Name defaults to Name.ROOT; the other fields keep their initial values: STOPPED, UNKNOWN, -1,
   * and both timestamps set to the creation time.
   */
  public Status() {
    this.name = Name.ROOT;
  }

  /**
   ** Creates a new Status object derived from another Status.
   */
  protected Status(Status status) {
    // Copies by round-tripping through protobuf bytes, so every field the proto carries is copied,
    // including timestamps, output and trigger. A parse failure is only logged, leaving the
    // initial values with name null.
    try {
      this.fromProto(status.toProto().build().toByteArray());
    }
    catch (InvalidProtocolBufferException e) {
      Localise.logError(logger, "Unexpected exception - %1$s", e.getMessage());
    }
  }

  /**
   ** Creates an empty Status object with a name.
   */
  public Status(Name name) {
    this(name, Job.Mode.ENABLED);
  }

  /**
   ** Creates an empty Status object with a name and mode.
   */
  public Status(Name name, Job.Mode mode) {
    // ENABLED keeps the initial STOPPED state with result UNKNOWN and value -1. BYPASS goes
    // through setState and becomes SUCCESS with value 0. DISABLED resets the result to UNKNOWN
    // through setState's default branch.
    this.name = name;
    switch (mode) {
    case BYPASS:
      this.setState(State.BYPASS);
      break;
    case DISABLED:
      this.setState(State.DISABLED);
    default:
    }
  }

  /**
   ** Creates a new Status object with a state.
   */
  public Status(Name name, State state) {
    this.name = name;
    this.setState(state);
  }

  /**
   ** Creates a new Status object with a result.
   */
  public Status(Name name, Result result) {
    this.name = name;
    this.setResult(result);
  }

  /**
   ** Creates a new Status object with a state and result.
   */
  public Status(Name name, State state, Result result) {
    // Assigns fields directly, so unlike Status(Name, State) no result, value or message is
    // derived from the state.
    this.name = name;
    this.state = state;
    this.result = result;
  }

  /**
   ** Creates a new Status object
   */
  public Status(Name name, State state, Result result, int value, String message) {
    this.name = name;
    this.state = state;
    this.result = result;
    this.value = value;
    this.message = message;
  }

  /**
   ** Creates a new Status object with an Exception.
   */
  public Status(Name name, Exception exception) {
    this.name = name;
    this.setException(exception);
  }

  public Name getName() {
    return name;
  }

  public boolean isActive() {
    // SCHEDULED, WAITING, STOPPED, BYPASS, DISABLED and UNKNOWN all count as inactive.
    return state == State.STARTING || state == State.RUNNING || state == State.STOPPING || state == State.KILLING;
  }

  public boolean isInactive() {
    return !isActive();
  }

  /**
   ** Sets the properties of the Status.
   */
  public Status set(State state, Result result, int value, String message) {
    // Assigns all four fields as given, without the derivations done by setState or setResult.
    this.state = state;
    this.result = result;
    this.value = value;
    this.message = message;
    return this;
  }

  public State getState() {
    return state;
  }

  /**
   ** Sets the state of the Status.
   */
  public Status setState(State state) {
    this.state = state;
    // SCHEDULED and WAITING keep the previous result and value. STOPPED and BYPASS force SUCCESS
    // with value 0. Every other state clears result, message, output and value through
    // setResult(UNKNOWN).
    switch (state) {
    case SCHEDULED:
    case WAITING:
      break;
    case STOPPED:
    case BYPASS:
      this.value = 0;
      this.result = Result.SUCCESS;
      break;
    default:
      this.setResult(Result.UNKNOWN);
    }
    return this;
  }

  /**
   ** Sets the bypass or disabled state of the Status when it is inactive.
   */
  public Status setMode(Job.Mode mode) {
    // Has no effect while the status is active, and ENABLED never changes the state. Unlike
    // setState, result and value are left as they are.
    if (this.isInactive()) {
      switch (mode) {
      case BYPASS:
        this.state = State.BYPASS;
        this.nextExecution = -1;
        break;
      case DISABLED:
        this.state = State.DISABLED;
        this.nextExecution = -1;
        break;
      default:
      }
    }
    return this;
  }

  public Result getResult() {
    return result;
  }

  /**
   ** Sets the result of the Status.
   */
  public Status setResult(Result result) {
    this.result = result;
    // Only UNKNOWN clears the other fields, returning message, output and value to their unset
    // defaults. Other results leave them untouched.
    if (result == Result.UNKNOWN) {
      this.message = null;
      this.hasOutput = false;
      this.output = null;
      this.value = DEFAULT_VALUE;
    }
    return this;
  }

  /** 
   ** Returns the exit or return value of the Status.
   */
  public int getExitValue() {
    return value;
  }

  /**
   ** Sets the return value of the Job:
   ** - the state is set to STOPPED
   ** - the result is set to SUCCESS if the exit value is zero
   */
  public Status setExitValue(int value) {
    // Zero gives SUCCESS and any other value gives ERROR; e.g. 0 is SUCCESS and 2 is ERROR.
    return this.setExitValue(value, value == 0);
  }

  /**
   ** Sets the return value of the Job and success status:
   ** - the state is set to STOPPED
   ** - the result is set to SUCCESS if success is true, ERROR otherwise
   */
  public Status setExitValue(int value, boolean success) {
    // The empty message is never sent, because toJSON and toProto both skip an empty message.
    return this.setExitValue(value, success, "");
  }

  /**
   ** Sets the return value of the Job, success status and message:
   ** - the state is set to STOPPED
   ** - the result is set to SUCCESS if success is true, ERROR otherwise
   ** - the return value is set to value
   */
  public Status setExitValue(int value, boolean success, String message) {
    this.state = State.STOPPED;
    this.result = success ? Result.SUCCESS : Result.ERROR;
    this.value = value;
    this.message = message;
    return this;
  }

  public String getMessage() {
    return message;
  }

  public Status setMessage(String message) {
    this.message = message;
    return this;
  }

  public boolean hasOutput() {
    return this.hasOutput;
  }

  public Output getOutput() {
    return output;
  }

  /**
   ** Set the Status output.
   */
  public Status setOutput(Output output) {
    // An empty Output is stored as null with hasOutput false, so toJSON and toProto send neither.
    boolean hasOutput = (output != null) && !output.isEmpty();
    return this.setOutput(hasOutput ? output : null, hasOutput);
  }

  /**
   ** Set the status output setting whether it has output.
   */
  public Status setOutput(Output output, boolean hasOutput) {
    // Stores both as given with no consistency check. hasOutput true with a null output makes
    // toJSON and toProto send only the flag.
    this.output = output;
    this.hasOutput = hasOutput;
    return this;
  }

  public Trigger getTrigger() {
    return trigger;
  }

  public Status setTrigger(Trigger trigger) {
    this.trigger = trigger;
    return this;
  }

  public boolean hasTrigger() {
    return trigger != null;
  }

  /**
   ** Sets the status from an exception.
   */
  public Status setException(Exception exception) {
    // Value is left unchanged.
    this.state = State.STOPPED;
    this.result = Result.EXCEPTION;
    this.message = exception.getMessage();
    // A null or empty exception message falls back to the class simple name, e.g.
    // "NullPointerException".
    if (StringUtils.isNullOrEmpty(message)) {
      this.message = exception.getClass().getSimpleName();
    }
    this.setOutput(new Output(exception));
    return this;
  }

  /**
   ** Get the next schedule execution in milliseconds from the epoch.
   */
  public long getNextExecution() {
    return nextExecution;
  }

  /**
   ** Set the next schedule execution from a Date
   */
  public Status setNextExecution(Date nextExecution) {
    // A null Date maps to -1, the value that means no next execution.
    this.nextExecution = nextExecution != null ? nextExecution.getTime() : -1;
    return this;
  }

  /**
   ** Set the next schedule execution in milliseconds from the epoch.
   */
  public Status setNextExecution(long nextExecution) {
    this.nextExecution = nextExecution;
    return this;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public Status setTimestamp(long timestamp) {
    return this.setTimestamp(timestamp, false);
  }

  /**
   ** Sets the timestamp.  If resetStartTimestamp is true the startTimestamp is also set to timestamp.
   */
  public Status setTimestamp(long timestamp, boolean resetStartTimestamp) {
    this.timestamp = timestamp;
    if (resetStartTimestamp) {
      this.startTimestamp = timestamp;
    }
    return this;
  }

  /**
   ** Current timestamp is set for timestamp only; startTimestamp is left unchanged.
   */
  public Status updateTimestamp() {
    return updateTimestamp(false);
  }

  /**
   ** Current timestamp is set for timestamp.  If resetStartTimestamp is true, startTimestamp is also set to current timestamp.
   */
  public Status updateTimestamp(boolean resetStartTimestamp) {
    this.timestamp = System.currentTimeMillis();
    if (resetStartTimestamp) {
      this.startTimestamp = this.timestamp;
    }
    return this;
  }

  public long getStartTimestamp() {
    return startTimestamp;
  }

  public Status setStartTimestamp(long timestamp) {
    this.startTimestamp = timestamp;
    return this;
  }

  /**
   ** Returns the run time in milliseconds between timestamp and startTimestamp.
   */
  public long getRunTime() {
    // Both are epoch milliseconds, e.g. a start of 1000 and a timestamp of 4500 give 3500.
    return timestamp - startTimestamp;
  }

  @Override
  public String toString() {
    // Result, value and message are shown only for inactive statuses, and value only for SUCCESS
    // or ERROR. E.g. a stopped success with value 0 and message "ok" prints "stopped success 0
    // ok", while a running status prints just "running".
    List<String> l = new ArrayList<String>();
    l.add(state.toString().toLowerCase());
    if (this.isInactive()) {
      l.add(result.toString().toLowerCase());
      if (result == Result.SUCCESS || result == Result.ERROR) {
        l.add(Integer.toString(value));
      }
      if (result != Result.UNKNOWN && message != null) {
        l.add(message);
      }
    }
    return StringUtils.join(" ", l);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Status)) {
      return false;
    }
    // Equality follows compareTo, so statuses with the same name, state and result are equal even
    // when value, message or timestamps differ.
    return this.compareTo((Status) obj) == 0;
  }

  /*
   ** The compareTo only compares name, state and result; value, message and timestamps are not included.
   */
  @Override
  public int compareTo(Status that) {
    if (this == that) {
      return 0;
    }
    // Ordered by name, then by state and result in enum declaration order; name must be non-null
    // on both sides.
    int i = this.name.compareTo(that.name);
    if (i != 0) {
      return i;
    }
    i = this.state.compareTo(that.state);
    if (i != 0) {
      return i;
    }
    return this.result.compareTo(that.result);
  }

  @Override
  public int hashCode() {
    // Name is left out, which still agrees with equals because equal statuses share state and
    // result.
    return state.hashCode() + result.hashCode();
  }

  @Override
  public Status fromJSON(JSONObject json) throws JSONException {
    try {
      this.name = new Name(json.getString(JSON_NAME));
    }
    catch (URISyntaxException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_NAME, json.get(JSON_NAME).toString(), e.getMessage()));
    }
    try {
      this.state = State.valueOf(json.getString(JSON_STATE).toUpperCase());
    }
    catch (IllegalArgumentException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_STATE, json.get(JSON_STATE).toString()));
    }
    try {
      this.result = Result.valueOf(json.getString(JSON_RESULT).toUpperCase());
    }
    catch (IllegalArgumentException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_RESULT, json.get(JSON_RESULT).toString()));
    }
    this.value = json.getInt(JSON_VALUE);
    this.timestamp = json.getLong(JSON_TIMESTAMP);
    // A missing start timestamp defaults to timestamp, giving a run time of 0.
    this.startTimestamp = json.has(JSON_START_TIMESTAMP) ? json.getLong(JSON_START_TIMESTAMP) : this.timestamp;
    this.message = json.has(JSON_MESSAGE) ? json.getString(JSON_MESSAGE) : null;
    this.hasOutput = json.has(JSON_HAS_OUTPUT) ? json.getBoolean(JSON_HAS_OUTPUT) : false;
    this.output = json.has(JSON_OUTPUT) ? new Output().fromJSON(json.getJSONObject(JSON_OUTPUT)) : null;
    // nextExecution is not part of the JSON form in either direction and keeps its current value.
    this.trigger = json.has(JSON_TRIGGER) ? new Trigger(json.getString(JSON_TRIGGER)) : null;
    return this;
  }

  @Override
  public JSONObject toJSON() {
    return this.toJSON(true);
  }

  /**
   * With includeOutput false, hasOutput is still written but the output body is not.
   */
  public JSONObject toJSON(boolean includeOutput) {
    JSONObject json = new JSONObject();
    json.put(JSON_NAME, name.toString());
    json.put(JSON_STATE, state);
    json.put(JSON_RESULT, result);
    json.put(JSON_VALUE, value);
    json.put(JSON_TIMESTAMP, timestamp);
    json.put(JSON_START_TIMESTAMP, startTimestamp);
    if (!StringUtils.isNullOrEmpty(message)) {
      json.put(JSON_MESSAGE, message);
    }
    if (hasOutput) {
      json.put(JSON_HAS_OUTPUT, hasOutput);
      if (includeOutput && output != null) {
        json.put(JSON_OUTPUT, output.toJSON());
      }
    }
    if (trigger != null) {
      json.put(JSON_TRIGGER, trigger.toString());
    }
    return json;
  }

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoJob.Status.Builder toProto() {
    // Fields holding their unset default are omitted: UNKNOWN state or result, value -1, an empty
    // message, a startTimestamp equal to timestamp and a negative nextExecution. fromProto
    // restores those defaults when a field is absent.
    ProtoJob.Status.Builder builder = ProtoJob.Status.newBuilder();
    builder.setName(this.name.toProto());
    if (this.state != State.UNKNOWN) {
      builder.setState(state.toProto());
    }
    if (this.result != Result.UNKNOWN) {
      builder.setResult(result.toProto());
    }
    if (this.value != DEFAULT_VALUE) {
      builder.setValue(value);
    }
    if (this.message != null && this.message.length() > 0) {
      builder.setMessage(message);
    }
    builder.setTimestamp(timestamp);
    if (this.startTimestamp != this.timestamp) {
      builder.setStartTimestamp(startTimestamp);
    }
    if (this.nextExecution >= 0) {
      builder.setNextExecution(nextExecution);
    }
    if (this.hasOutput) {
      builder.setHasOutput(true);
      if (this.output != null) {
        builder.setOutput(output.toProto());
      }
    }
    if (this.trigger != null) {
      builder.setTrigger(trigger.toProto());
    }
    return builder;
  }

  @Override
  public Status fromProto(byte[] data) throws InvalidProtocolBufferException {
    // Every field is overwritten, including those absent from the message, so nothing carries over
    // from earlier values. hasOutput comes from its own flag, independent of whether an output is
    // attached.
    ProtoJob.Status proto = ProtoJob.Status.parseFrom(data);
    this.name = new Name(proto.getName());
    this.state = proto.hasState() ? State.fromProto(proto.getState()) : State.UNKNOWN;
    this.result = proto.hasResult() ? Result.fromProto(proto.getResult()) : Result.UNKNOWN;
    this.value = proto.hasValue() ? proto.getValue() : DEFAULT_VALUE;
    this.message = proto.hasMessage() ? proto.getMessage() : null;
    this.timestamp = proto.getTimestamp();
    this.startTimestamp = proto.hasStartTimestamp() ? proto.getStartTimestamp() : timestamp;
    this.nextExecution = proto.hasNextExecution() ? proto.getNextExecution() : -1;
    this.hasOutput = proto.getHasOutput();
    this.output = proto.hasOutput() ? new Output().fromProto(proto.getOutput().toByteArray()) : null;
    this.trigger = proto.hasTrigger() ? new Trigger().fromProto(proto.getTrigger().toByteArray()) : null;
    return this;
  }

  /**
   * Matches a status whose state is in stateFilters, or an inactive status whose result is in
   * resultFilters. An empty filter matches everything.
   */
  public static class Filter {
    private boolean empty = true;
    private Set<Result> resultFilters = new HashSet<Result>();
    private Set<State> stateFilters = new HashSet<State>();

    public Filter() {
    }

    public Filter(Collection<String> values) {
      this.add(values);
    }

    public Filter add(Collection<String> values) {
      for (String value : values) {
        this.add(value);
      }
      return this;
    }

    public Filter add(String value) {
      // Names are case-insensitive and differ from the State labels in places, e.g. "bypassed"
      // selects State.BYPASS. "failed", "active" and "inactive" expand to several values, and any
      // other name throws IllegalArgumentException.
      switch (value.toLowerCase()) {
      case "scheduled":
        this.add(State.SCHEDULED);
        break;
      case "waiting":
        this.add(State.WAITING);
        break;
      case "starting":
        this.add(State.STARTING);
        break;
      case "running":
        this.add(State.RUNNING);
        break;
      case "stopped":
        this.add(State.STOPPED);
        break;
      case "stopping":
        this.add(State.STOPPING);
        break;
      case "killing":
        this.add(State.KILLING);
        break;
      case "bypassed":
        this.add(State.BYPASS);
        break;
      case "disabled":
        this.add(State.DISABLED);
        break;
      case "success":
        this.add(Result.SUCCESS);
        break;
      case "error":
        this.add(Result.ERROR);
        break;
      case "missed":
        this.add(Result.MISSED);
        break;
      case "killed":
        this.add(Result.KILLED);
        break;
      case "exception":
        this.add(Result.EXCEPTION);
        break;
      case "failed":
        this.add(Result.FAILED);
        this.add(Result.ERROR);
        this.add(Result.MISSED);
        this.add(Result.KILLED);
        this.add(Result.EXCEPTION);
        break;
      case "active":
        this.add(State.STARTING);
        this.add(State.RUNNING);
        this.add(State.STOPPING);
        this.add(State.KILLING);
        break;
      case "inactive":
        this.add(State.STOPPED);
        this.add(State.SCHEDULED);
        this.add(State.WAITING);
        this.add(State.STOPPED);
        this.add(State.BYPASS);
        this.add(State.DISABLED);
        this.add(State.UNKNOWN);
        break;
      default:
        throw new IllegalArgumentException(Localise.format("unknown status %s", value));
      }
      return this;
    }

    public Filter add(Result result) {
      resultFilters.add(result);
      // empty stays false after any add, even a duplicate; only reset restores it.
      empty = false;
      return this;
    }

    public Filter add(State state) {
      stateFilters.add(state);
      empty = false;
      return this;
    }

    public Set<Result> getResultFilters() {
      return resultFilters;
    }

    public Set<State> getStateFilters() {
      return stateFilters;
    }

    public boolean isEmpty() {
      return empty;
    }

    public void reset() {
      resultFilters.clear();
      stateFilters.clear();
      empty = true;
    }

    public boolean matches(Status status) {
      if (empty) {
        return true;
      }
      if (stateFilters.contains(status.getState())) {
        return true;
      }
      // An active status never matches on its result, whatever the result field holds.
      if (status.isInactive() && resultFilters.contains(status.getResult())) {
        return true;
      }
      return false;
    }
  }
}
