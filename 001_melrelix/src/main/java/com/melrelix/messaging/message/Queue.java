/*
 * Holds a snapshot of one queue's statistics as a message. The IQueue constructor reads the
 * Hazelcast local statistics once, and the values are afterwards only read, serialised with
 * toProto and restored with fromProto. Later changes to the queue are not reflected in the
 * snapshot.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoQueue;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.IQueue;
import com.hazelcast.monitor.LocalQueueStats;

public class Queue implements Message<Queue> {

  private static final String MESSAGE_TAG = "queue";

  private String name;
  private long received;
  private long pending;
  private long minimumAge;
  private long maximumAge;
  private long averageAge;

  public Queue() {
    name = "";
    received = 0;
    pending = 0;
    minimumAge = 0;
    maximumAge = 0;
    averageAge = 0;
  }

  /**
   * Received comes from the local offer count and pending from the queue's size, both read at
   * construction time.
   */
  public Queue(IQueue queue) {
    this();
    LocalQueueStats stats = queue.getLocalQueueStats();
    name = queue.getName();
    received = stats.getOfferOperationCount();
    pending = queue.size();
    minimumAge = stats.getMinAge();
    // no entries yet: the statistics report the extreme sentinel values
    if (minimumAge == Long.MAX_VALUE) {
      minimumAge = 0;
    }
    maximumAge = stats.getMaxAge();
    if (maximumAge == Long.MIN_VALUE) {
      maximumAge = 0;
    }
    averageAge = stats.getAvgAge();
  }

  public String getName() {
    return name;
  }

  public long getReceived() {
    return received;
  }

  public long getPending() {
    return pending;
  }

  public long getMinimumAge() {
    return minimumAge;
  }

  public long getMaximumAge() {
    return maximumAge;
  }

  public long getAverageAge() {
    return averageAge;
  }

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  /**
   * Always writes the name, but writes a count only when it is positive and an age only when it is
   * nonzero. For example, a queue whose counts and ages are all zero yields a message holding just
   * its name.
   */
  @Override
  public com.melrelix.messaging.proto.ProtoQueue.Queue.Builder toProto() {
    ProtoQueue.Queue.Builder builder = ProtoQueue.Queue.newBuilder();
    builder.setName(name);
    if (pending > 0) {
      builder.setPending(pending);
    }
    if (received > 0) {
      builder.setReceived(received);
    }
    if (minimumAge != 0) {
      builder.setMinAge(minimumAge);
    }
    if (maximumAge != 0) {
      builder.setMaxAge(maximumAge);
    }
    if (averageAge != 0) {
      builder.setAvgAge(averageAge);
    }
    return builder;
  }

  @Override
  public Queue fromProto(byte[] data) throws InvalidProtocolBufferException {
    // Every field is read back through its getter, so a field that toProto left out comes back as
    // that protobuf field's default.
    ProtoQueue.Queue proto = ProtoQueue.Queue.parseFrom(data);
    name = proto.getName();
    received = proto.getReceived();
    pending = proto.getPending();
    minimumAge = proto.getMinAge();
    maximumAge = proto.getMaxAge();
    averageAge = proto.getAvgAge();
    return this;
  }
}
