/*
 * Requests the recorded Status entries of one named job from a start timestamp, optionally up to
 * an end timestamp, and returns them as a list. The command carries the clientId from
 * AbstractCommandMessage. The Response takes the name from the query and gathers statuses through
 * addStatuses; toProto then encodes each Status in list order. Name is required in both
 * directions, since both toProto methods call name.toProto without a null check.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class JobHistoryQuery extends AbstractCommandMessage<JobHistoryQuery>
{
    private static final String MESSAGE_TAG = "query";

    private Name name;
    private long startTimestamp;
    /**
     * -1 means no upper bound; see toProto for how it is sent.
     */
    private long endTimestamp;

    public JobHistoryQuery()
    {
    }

    public JobHistoryQuery(Name name, long startTimestamp)
    {
        // Open-ended query: the end is -1, so it is left out of the protobuf, e.g. new
        // JobHistoryQuery(name, 1000) sends only the start 1000.
        this(name, startTimestamp, -1l);
    }

    public JobHistoryQuery(Name name, long startTimestamp, long endTimestamp)
    {
        this.name = name;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
    }

    public Name getName()
    {
        return name;
    }

    public long getStartTimestamp()
    {
        return startTimestamp;
    }

    public long getEndTimestamp() { return endTimestamp; }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoJob.HistoryQuery.Builder toProto()
    {
        ProtoJob.HistoryQuery.Builder builder = ProtoJob.HistoryQuery.newBuilder();
        builder.setClientId(clientId);
        builder.setName(name.toProto());
        // The start is always written, including 0 or a negative value.
        builder.setStartTimestamp(startTimestamp);
        // Only a positive end is sent, so 0 and -1 are both omitted. The receiver then reads -1.
        if (endTimestamp > 0) { builder.setEndTimestamp(endTimestamp); }
        return builder;
    }

    @Override
    public JobHistoryQuery fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.HistoryQuery proto = ProtoJob.HistoryQuery.parseFrom(data);
        clientId = proto.getClientId();
        name = new Name().fromProto(proto.getName().toByteArray());
        startTimestamp = proto.getStartTimestamp();
        endTimestamp = proto.getEndTimestamp();
        return this;
    }

    /**
     * Implements ResultList, so isEmpty reports whether any statuses were gathered.
     */
    public static class Response implements Message<Response>, ResultMessage, ResultList
    {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        private Name name;
        private List<Status> statuses = new ArrayList<>();

        public Response()
        {
        }

        public Response(JobHistoryQuery query)
        {
            this.name = query.name;
        }

        public Name getName()
        {
            return name;
        }

        /**
         * Appends to the current list rather than replacing it, so several calls accumulate; the
         * list passed in must be non-null.
         */
        public Response addStatuses(List<Status> statuses)
        {
            this.statuses.addAll(statuses);
            return this;
        }

        public List<Status> getStatuses() { return statuses; }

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
        public boolean isEmpty() { return statuses.isEmpty(); }

        @Override
        public String getMessageTag() { return MESSAGE_TAG; }

        @Override
        public ProtoJob.HistoryQueryResponse.Builder toProto()
        {
            ProtoJob.HistoryQueryResponse.Builder builder = ProtoJob.HistoryQueryResponse.newBuilder();
            builder.setResult(result.toProto());
            builder.setName(name.toProto());
            // Statuses keep their list order in the repeated field.
            for (Status status: statuses)
            {
                builder.addStatuses(status.toProto());
            }
            return builder;
        }

        @Override
        public JobHistoryQuery.Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoJob.HistoryQueryResponse proto = ProtoJob.HistoryQueryResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            name = new Name().fromProto(proto.getName().toByteArray());

            // The list is cleared first, so a reused Response holds only the parsed statuses.
            statuses.clear();
            for (ProtoJob.Status status: proto.getStatusesList())
            {
                statuses.add(new Status().fromProto(status.toByteArray()));
            }
            return this;
        }
    }
}
