package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.Link;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gives the result of an operation. The user can inspect for success and whether any errors occurred using this object if
 * needed. Example:
 * <pre>
 * Result r = session.runRequest(...);
 * if (r.wasSuccess()) {
 *   ...
 * } else {
 *   // Report the error value and error message.
 *   ...
 * }
 * </pre>
 */
public class Result implements Message<Result>, ResultMessage {
  /**
   * Tag that identifies this message type.
   */
  private static final String MESSAGE_TAG = "result";

  /**
   * A value of 0 is left out of the protobuf message. An absent code reads back as 0, so the round
   * trip keeps it.
   */
  public static final int DEFAULT_VALUE = 0;

  private boolean success;
  private int value;
  private String message;
  private List<Link> references = new ArrayList<Link>();

/**
 * Creates a new success result.
 */
public Result() {
  // A default result is a success with value 0, no message and no references.
  this(true, DEFAULT_VALUE, null);
}


/**
 * Creates a new result.
 *
 * @param success Whether this result was a success or not.
 * @param message The message for the result.
 * @param references The list of references, if any, that are associated with the result.
 */
public Result(boolean success, String message, Link... references) {
  // Derives the value from the flag: 0 for success and 1 for failure, matching setSuccess(boolean,
  // String).
  this(success, success ? 0 : 1, message, references);
}


/**
 * Creates a new result.
 *
 * @param success Whether this result was a success or not.
 * @param value A numeric value for the result, useful when being sent to a program.
 * @param message The message for the result.
 * @param references The list of references, if any, that are associated with the result.
 */
public Result(boolean success, int value, String message, Link... references) {
  this.success = success;
  this.value = value;
  this.message = message;
  // With no references passed, the varargs array is empty and the list stays empty. The elements
  // are copied, so later changes to the caller's array do not reach this result.
  this.references.addAll(Arrays.asList(references));
}


/**
 * Creates a new error result.
 *
 * @param e The exception from which to extract the error message.
 */
public Result(Exception e) {
  this.success = false;
  // Results built from an exception use -1, which differs from the 1 chosen by the flag-only
  // constructors. The message is null when the exception carries none.
  this.value = -1;
  this.message = e.getMessage();
}


/**
 * Gets whether this result was a success or not.
 *
 * @return Whether this result was a success or not.
 */
public boolean wasSuccess() {
  return success;
}


/**
 * Sets whether this result was a success or not. The result value is left unchanged.
 *
 * @param success Whether this result was a success or not.
 *
 * @return The result.
 */
public Result setSuccess(boolean success) {
  // Only the flag changes, so a value set earlier, such as 1, can remain on a result now marked as
  // a success.
  this.success = success;
  return this;
}


/**
 * Sets whether this result was a success or not.
 *
 * @param success Whether this result was a success or not.
 * @param value The result value.
 *
 * @return The result.
 */
public Result setSuccess(boolean success, int value) {
  this.success = success;
  this.value = value;
  return this;
}


/**
 * Sets whether this result was a success or not. If the result is a success the result's value is 0 otherwise the result's value
 * is 1.
 *
 * @param success Whether this result was a success or not.
 * @param message The message for the result.
 *
 * @return The result.
 */
public Result setSuccess(boolean success, String message) {
  return setSuccess(success, success ? 0 : 1, message);
}


/**
 * Sets whether this result was a success or not.
 *
 * @param success Whether this result was a success or not.
 * @param value The result value. 0 for success, and values > 0 for errors.
 * @param message The message for the result.
 *
 * @return The result.
 */
public Result setSuccess(boolean success, int value, String message) {
  this.success = success;
  this.value = value;
  this.message = message;
  return this;
}


/**
 * Gets the value of the result. This allows for machine parsing of errors.
 *
 * @return The value of the result.
 */
public int getValue() {
  return value;
}


/**
 * Sets the result value for the operation.
 *
 * @param value The result value.
 *
 * @return The result.
 */
public Result setValue(int value) {
  this.value = value;
  return this;
}


/**
 * Gets the message returned from the operation.
 *
 * @return The message for the operation.
 */
public String getMessage() {
  return message;
}


/**
 * Sets the message for the operation.
 *
 * @param message The message for the operation.
 *
 * @return The result.
 */
public Result setMessage(String message) {
  this.message = message;
  return this;
}


/**
 * Gets the list of references associated with the result.
 *
 * @return The list of references, or an empty list if there are none.
 */
public List<Link> getReferences() {
  // Returns the live list, so changes made by the caller change this result and what toProto
  // sends.
  return references;
}


/**
 * Adds a reference to the result.
 *
 * @param reference The reference to add.
 *
 * @return The result.
 */
public Result addReference(Link reference) {
  references.add(reference);
  return this;
}


/** @see com.melrelix.messaging.Message#getMessageTag() */
@Override
public String getMessageTag() {
  return MESSAGE_TAG;
}


/**
 * Returns the success flag, value and message of the result separated by spaces.
 *
 * @return The result as a string.
 */
@Override public String toString() {
  // A null message is written as an empty string.
  return StringUtils.join(" ", " ", Boolean.toString(success), Integer.toString(value), message != null ? message : "");
}


/** @see com.melrelix.messaging.Message#toProto() */
@Override
public ProtoCore.Result.Builder toProto() {
  ProtoCore.Result.Builder proto = ProtoCore.Result.newBuilder();
  proto.setSuccess(success);
  // Zero is not written. fromProto reads an absent code as 0, so the value survives the round
  // trip.
  if (value != DEFAULT_VALUE) {
    proto.setCode(value);
  }
  // An absent message is decoded back to null by fromProto through hasMessage.
  if (message != null) {
    proto.setMessage(message);
  }
  for (Link reference : references) {
    proto.addReferences(reference.toProto());
  }
  return proto;
}


/** @see com.melrelix.messaging.Message#fromProto(byte[]) */
@Override
public Result fromProto(byte[] bytes) throws InvalidProtocolBufferException {
  ProtoCore.Result proto = ProtoCore.Result.parseFrom(bytes);
  success = proto.getSuccess();
  value = proto.getCode();
  message = proto.hasMessage() ? proto.getMessage() : null;
  // Decoding overwrites this object in place, so earlier references are cleared rather than
  // appended to.
  references.clear();
  for (ProtoCore.Link protoRef : proto.getReferencesList()) {
    // Each link is decoded from its own bytes by its fromProto.
    references.add(new Link().fromProto(protoRef.toByteArray()));
  }
  return this;
}


/** @see com.melrelix.messaging.message.ResultMessage#getResult() */
@Override
public Result getResult() {
  return this;
}


}
