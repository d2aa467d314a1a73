/*
 * Asks for the stored history of jobs to be cleared, optionally limited to one job name and a
 * timestamp, and carries back how many entries were removed. The command carries the clientId from
 * AbstractCommandMessage. The Response copies the name from the command so the reply names the
 * same job. Both classes treat name as optional: a null name is left out of the protobuf and an
 * absent one is read back as null.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

public class JobHistoryClear extends AbstractCommandMessage<JobHistoryClear>
{
    private static final String MESSAGE_TAG = "clear";

    private Name name;
    /**
     * -1 marks no timestamp; see toProto for how it is sent.
     */
    private long timestamp;

    public JobHistoryClear()
    {
    }

    public JobHistoryClear(Name name)
    {
        // Uses -1 for the timestamp, so the timestamp is left out of the protobuf.
        this(name, -1l);
    }

    public JobHistoryClear(Name name, long timestamp)
    {
        this.name = name;
        this.timestamp = timestamp;
    }

    public Name getName()
    {
        return name;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoJob.HistoryClear.Builder toProto()
    {
        ProtoJob.HistoryClear.Builder builder = ProtoJob.HistoryClear.newBuilder();
        builder.setClientId(clientId);
        if (name != null) { builder.setName(name.toProto()); }
        // Zero and above are sent; only negative values are omitted, and fromProto reads an absent
        // field as -1.
        if (timestamp > -1) { builder.setTimestamp(timestamp); }
        return builder;
    }

    @Override
    public JobHistoryClear fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.HistoryClear proto = ProtoJob.HistoryClear.parseFrom(data);
        clientId = proto.getClientId();
        // Name is optional here, unlike in JobControl, so hasName decides between parsing it and
        // null.
        name = proto.hasName() ? new Name().fromProto(proto.getName().toByteArray()) : null;
        timestamp = proto.getTimestamp();
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage
    {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        private Name name;
        /**
         * Count of removed entries; starts at 0 until setRemoved is called.
         */
        private int removed = 0;

        public Response()
        {
        }

        /**
         * Reads the command's private name field directly, which a nested class may do; only the
         * name is carried over.
         */
        public Response(JobHistoryClear command)
        {
            this.name = command.name;
        }

        public Name getName()
        {
            return name;
        }

        public int getRemoved()
        {
            return removed;
        }

        public Response setRemoved(int removed)
        {
            this.removed = removed;
            return this;
        }

        @Override
        public Result getResult()
        {
            return result;
        }

        public Response setResult(Result result)
        {
            this.result = result;
            return this;
        }

        @Override
        public String getMessageTag() { return MESSAGE_TAG; }

        @Override
        public ProtoJob.HistoryClearResponse.Builder toProto()
        {
            ProtoJob.HistoryClearResponse.Builder builder = ProtoJob.HistoryClearResponse.newBuilder();
            builder.setResult(result.toProto());
            if (name != null) { builder.setName(name.toProto()); }
            // Zero and above are sent, so a reply reporting no removals still carries removed = 0;
            // only a negative count is left out.
            if (removed > -1) { builder.setRemoved(removed); }
            return builder;
        }

        @Override
        public JobHistoryClear.Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoJob.HistoryClearResponse proto = ProtoJob.HistoryClearResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            name = proto.hasName() ? new Name().fromProto(proto.getName().toByteArray()) : null;
            removed = proto.getRemoved();
            return this;
        }
    }
}
