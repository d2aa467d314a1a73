/*
 * Requests topic statistics, optionally narrowed by a Filter, and returns them as a list of Topic
 * entries with a Result. The query's filter is sent only when its type is not ANY. The handler
 * adds each matching Topic to a Response, which serialises every entry in full form. The receiver
 * rebuilds each entry through Topic.fromProto.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTopic;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class TopicQuery extends AbstractCommandMessage<TopicQuery> {
    private static final String MESSAGE_TAG = "query";
    /**
     * Starts as a new Filter and setFilter replaces it. toProto reads its type, so it must not be
     * set to null.
     */
    private Filter filter = new Filter();

    public Filter getFilter() { return filter; }
    public TopicQuery setFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoTopic.Query.Builder toProto() {
        ProtoTopic.Query.Builder builder = ProtoTopic.Query.newBuilder();
        builder.setClientId(clientId);
        // An ANY filter is left out, so the receiver keeps the fresh Filter that fromProto
        // creates.
        if (filter.getType() != Filter.Type.ANY) builder.setFilter(filter.toProto());
        return builder;
    }

    @Override
    public TopicQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoTopic.Query proto = ProtoTopic.Query.parseFrom(data);
        clientId = proto.getClientId();
        // A new Filter is made on each decode, so a filter from an earlier message is not kept
        // when the incoming one has none.
        filter = new Filter();
        if (proto.hasFilter()) filter.fromProto(proto.getFilter().toByteArray());
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage, ResultList {
        private static final String MESSAGE_TAG = "response";
        private Result result = new Result();
        private List<Topic> topics = new ArrayList<>();

        public Response addTopic(Topic topic) {
            topics.add(topic);
            return this;
        }
        /**
         * Returns the live list, so changes made by the caller alter what toProto sends.
         */
        public List<Topic> getTopics() {return topics; }
        public Result getResult() { return result; }
        public Response setResult(Result result) {
            this.result = result;
            return this;
        }
        @Override
        public boolean isEmpty() { return topics.isEmpty(); }
        @Override
        public String getMessageTag() { return MESSAGE_TAG; }

        @Override
        public ProtoTopic.QueryResponse.Builder toProto() {
            ProtoTopic.QueryResponse.Builder builder = ProtoTopic.QueryResponse.newBuilder();
            builder.setResult(result.toProto());
            // Uses the full form of each Topic, so every entry carries its received count when
            // that count is above zero.
            for (Topic topic: topics)  builder.addTopics(topic.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            ProtoTopic.QueryResponse proto = ProtoTopic.QueryResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            // The list is cleared first, so a reused Response holds only the received topics.
            topics.clear();
            for (ProtoTopic.Topic topic: proto.getTopicsList()) topics.add(new Topic().fromProto(topic.toByteArray()));
            return this;
        }
    }
}
