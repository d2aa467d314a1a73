/*
 * Snapshots the local statistics of one Hazelcast topic as a name with published and pending
 * counts, ready to send as a protobuf message.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTopic;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.ITopic;
import com.hazelcast.monitor.LocalTopicStats;

public class Topic implements Message<Topic> {
    private static final String MESSAGE_TAG = "topic";
    private String name = "";
    private long received = 0;
    private long pending = 0;

    public Topic() {}
    public Topic(ITopic topic) {
        LocalTopicStats stats = topic.getLocalTopicStats();
        name = topic.getName();
        received = stats.getPublishOperationCount();
        // Pending is publishes not yet matched by receives: 10 published and 7 received gives 3.
        pending = received - stats.getReceiveOperationCount();
    }

    public String getName() { return name; }
    public long getReceived() { return received; }
    public long getPending() { return pending; }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoTopic.Topic.Builder toProto() {
        return toProto(false);
    }
    /**
     * Zero counts are left unset, and summary mode also leaves out received. Unset fields read
     * back as 0 in fromProto. So a summary of a topic with 10 received and 3 pending arrives as
     * received 0 and pending 3.
     */
    public ProtoTopic.Topic.Builder toProto(boolean summary) {
        ProtoTopic.Topic.Builder builder = ProtoTopic.Topic.newBuilder();
        builder.setName(name);
        if (pending > 0) builder.setPending(pending);
        if (!summary && received > 0) builder.setReceived(received);
        return builder;
    }

    @Override
    public Topic fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoTopic.Topic proto = ProtoTopic.Topic.parseFrom(data);
        name = proto.getName();
        received = proto.getReceived();
        pending = proto.getPending();
        return this;
    }
}
