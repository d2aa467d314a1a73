/*
 * Requests the captured Output of a named job, either for the run picked by a timestamp or, with
 * -1, with no timestamp sent. The reply returns the name, timestamp and Output of the matching
 * Status. The command carries the clientId from AbstractCommandMessage. The Response is seeded
 * with the query's name, and setStatus then overwrites the name, timestamp and output from one
 * Status.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

public class JobOutputQuery extends AbstractCommandMessage<JobOutputQuery>
{
    private static final String MESSAGE_TAG = "query";

    private Name name;
    /**
     * -1 stands for no timestamp; the single-argument constructor uses it.
     */
    private long timestamp;

    public JobOutputQuery()
    {
    }

    public JobOutputQuery(Name name)
    {
        this(name, -1l);
    }

    public JobOutputQuery(Name name, long timestamp)
    {
        this.name = name;
        this.timestamp = timestamp;
    }

    public Name getName()
    {
        return name;
    }

    public long getTimestamp() { return timestamp; }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoJob.OutputQuery.Builder toProto()
    {
        ProtoJob.OutputQuery.Builder builder = ProtoJob.OutputQuery.newBuilder();
        builder.setClientId(clientId);
        builder.setName(name.toProto());
        // Only a positive timestamp is sent. An absent field reads -1 on the receiving side.
        if (timestamp > 0) { builder.setTimestamp(timestamp); }
        return builder;
    }

    @Override
    public JobOutputQuery fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.OutputQuery proto = ProtoJob.OutputQuery.parseFrom(data);
        clientId = proto.getClientId();
        this.name = new Name().fromProto(proto.getName().toByteArray());
        timestamp = proto.getTimestamp();
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage
    {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        private Name name;
        /**
         * -1 until setStatus or fromProto fills it; like the query, toProto sends only a positive
         * value.
         */
        private long timestamp = -1;
        private Output output = null;

        public Response()
        {
        }

        public Response(JobOutputQuery query)
        {
            this.name = query.name;
        }

        /**
         * Copies all three fields from the Status and replaces the name taken from the query; the
         * status must be non-null.
         */
        public Response setStatus(Status status)
        {
            this.name = status.getName();
            this.timestamp = status.getTimestamp();
            this.output = status.getOutput();
            return this;
        }

        public Name getName()
        {
            return name;
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        public Output getOutput()
        {
            return output;
        }

        /**
         * False both for a missing Output and for one that isEmpty reports as empty, so callers
         * can check for content in one call.
         */
        public boolean hasOutput()
        {
            return output != null && !output.isEmpty();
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
        public ProtoJob.OutputQueryResponse.Builder toProto()
        {
            ProtoJob.OutputQueryResponse.Builder builder = ProtoJob.OutputQueryResponse.newBuilder();
            builder.setResult(result.toProto());
            builder.setName(name.toProto());
            if (timestamp > 0) { builder.setTimestamp(timestamp); }
            // A non-null Output is sent even if it is empty; only null is left out, and fromProto
            // turns an absent field back into null.
            if (output != null) { builder.setOutput(output.toProto()); }
            return builder;
        }

        @Override
        public JobOutputQuery.Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoJob.OutputQueryResponse proto = ProtoJob.OutputQueryResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            name = new Name().fromProto(proto.getName().toByteArray());
            timestamp = proto.getTimestamp();
            output = proto.hasOutput() ? new Output().fromProto(proto.getOutput().toByteArray()) : null;
            return this;
        }
    }
}
