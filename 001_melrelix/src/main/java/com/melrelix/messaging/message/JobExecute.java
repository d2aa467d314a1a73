/*
 * Carries an instruction to run an action on a full Job, with the time it started and an optional
 * Status that triggered it, converted to and from a ProtoJob.Execute. Unlike the command messages,
 * it implements Message directly, so no clientId is sent. In fromProto, the nested job and trigger
 * are rebuilt by their own parsers from the bytes of their sub-messages.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

public class JobExecute implements Message<JobExecute>
{
    private static final String MESSAGE_TAG = "command";

    private Job job;
    private Job.Action action;
    private long startTimestamp;
    private Status trigger;

    public JobExecute()
    {
    }

    public JobExecute(Job job, Job.Action action)
    {
        // Stamps the current wall-clock time in milliseconds as the start and leaves the trigger
        // null.
        this(job, action, System.currentTimeMillis(), null);
    }

    public JobExecute(Job job, Job.Action action, long startTimestamp, Status trigger)
    {
        this.job = job;
        this.action = action;
        this.startTimestamp = startTimestamp;
        this.trigger = trigger;
    }

    public Job getJob()
    {
        return job;
    }

    public Job.Action getAction()
    {
        return action;
    }

    public long getStartTimestamp()
    {
        return startTimestamp;
    }

    public Status getTrigger()
    {
        return trigger;
    }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoJob.Execute.Builder toProto()
    {
        ProtoJob.Execute.Builder builder = ProtoJob.Execute.newBuilder();
        // job and action are written without null checks and must be set; only trigger is
        // optional.
        builder.setJob(job.toProto());
        builder.setAction(action.toProto());
        builder.setStartTimestamp(startTimestamp);
        if (trigger != null) { builder.setTrigger(trigger.toProto()); }
        return builder;
    }

    @Override
    public JobExecute fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.Execute proto = ProtoJob.Execute.parseFrom(data);
        job = Job.parseFromProto(proto.getJob().toByteArray());
        action = Job.Action.fromProto(proto.getAction());
        startTimestamp = proto.getStartTimestamp();
        // An absent trigger stays null, matching the null check in toProto.
        trigger = proto.hasTrigger() ? new Status().fromProto(proto.getTrigger().toByteArray()) : null;
        return this;
    }
}
