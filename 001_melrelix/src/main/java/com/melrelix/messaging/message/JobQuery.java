/*
 * Asks for jobs, either all of them or those matched by a Filter, optionally as summaries and with
 * a list of change ids, and returns the matching Jobs. The command carries the clientId from
 * AbstractCommandMessage. The Response copies the summary flag from the query, and that flag
 * decides how each Job is encoded in toProto. Both classes clear their lists before refilling them
 * in fromProto, so a reused instance holds only the parsed values.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class JobQuery extends AbstractCommandMessage<JobQuery>
{
    private static final String MESSAGE_TAG = "query";

    private boolean summary = false;
    /**
     * Defaults to a new Filter; the name constructors replace it with one built from the name's
     * path.
     */
    private Filter filter = new Filter();
    private List<String> changeIds = new ArrayList<>();

    public JobQuery()
    {
    }

    public JobQuery(Name name)
    {
        this(name, null);
    }

    /**
     * Filters on the path of the given name. A null changeIds list leaves the list empty;
     * otherwise its elements are added to this query's own list.
     */
    public JobQuery(Name name, List<String> changeIds)
    {
        this.filter = new Filter(name.getPath());
        if (changeIds != null) { this.changeIds.addAll(changeIds); }
    }

    public JobQuery(boolean summary)
    {
        this.summary = summary;
    }

    public boolean isSummary()
    {
        return summary;
    }

    public JobQuery setSummary(boolean summary)
    {
        this.summary = summary;
        return this;
    }

    public Filter getFilter() { return filter; }

    public JobQuery setFilter(Filter filter)
    {
        this.filter = filter;
        return this;
    }

    public JobQuery addChangeId(String changeId)
    {
        this.changeIds.add(changeId);
        return this;
    }

    public List<String> getChangeIds()
    {
        return changeIds;
    }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoJob.Query.Builder toProto()
    {
        ProtoJob.Query.Builder builder = ProtoJob.Query.newBuilder();
        builder.setClientId(clientId);
        if (summary) { builder.setSummary(true); }
        // A filter of type ANY is not written, so a query for all jobs carries no filter field.
        if (filter.getType() != Filter.Type.ANY)
        {
            builder.setFilter(filter.toProto());
        }
        builder.addAllChangeIds(changeIds);
        return builder;
    }

    @Override
    public JobQuery fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.Query proto = ProtoJob.Query.parseFrom(data);
        clientId = proto.getClientId();
        summary = proto.getSummary();
        // A fresh Filter is made first, so an absent field yields a default Filter instead of
        // keeping the previous one.
        filter = new Filter();
        if (proto.hasFilter()) { filter.fromProto(proto.getFilter().toByteArray()); }
        changeIds.clear();
        changeIds.addAll(proto.getChangeIdsList());
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage, ResultList
    {
        private static final String MESSAGE_TAG = "response";

        private boolean summary = false;
        private Result result = new Result();
        private List<String> changeIds = new ArrayList<>();
        private List<Job> jobs = new ArrayList<>();

        public Response()
        {
        }

        public Response(JobQuery query)
        {
            this.summary = query.summary;
        }

        public boolean isSummary()
        {
            return summary;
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
        public boolean isEmpty() { return jobs.isEmpty(); }

        public Response addChangeId(String changeId)
        {
            changeIds.add(changeId);
            return this;
        }

        public List<String> getChangeIds()
        {
            return changeIds;
        }

        public Response addJob(Job job)
        {
            // Null jobs are skipped, so isEmpty and the encoded list count only real jobs.
            if (job != null) { jobs.add(job); }
            return this;
        }

        public List<Job> getJobs()
        {
            return jobs;
        }

        @Override
        public String getMessageTag() { return MESSAGE_TAG; }

        @Override
        public ProtoJob.QueryResponse.Builder toProto()
        {
            ProtoJob.QueryResponse.Builder builder = ProtoJob.QueryResponse.newBuilder();
            builder.setResult(result.toProto());
            if (summary) { builder.setSummary(true); }
            builder.addAllChangeIds(changeIds);
            for (Job job: jobs)
            {
                // Passes the summary flag to Job.toProto, so how much of each job is encoded
                // depends on the query that produced this reply.
                builder.addJobs(job.toProto(summary));
            }
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoJob.QueryResponse proto = ProtoJob.QueryResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            summary = proto.getSummary();
            changeIds.clear();
            changeIds.addAll(proto.getChangeIdsList());
            jobs.clear();
            for (ProtoJob.Job job: proto.getJobsList())
            {
                // Each job is rebuilt by Job.parseFromProto from the bytes of its entry.
                jobs.add(Job.parseFromProto(job.toByteArray()));
            }
            return this;
        }
    }
}
