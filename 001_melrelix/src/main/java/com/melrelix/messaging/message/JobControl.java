/*
 * Carries a request to act on one named job and the matching reply, both converted to and from
 * ProtoJob messages. The request holds either an action (optionally forced) or a mode change. The
 * command extends AbstractCommandMessage, which supplies the clientId written and read alongside
 * the job fields. The nested Response pairs the same job fields with a Result. Each class builds
 * its protobuf in toProto and refills its own fields in fromProto, returning itself, so a
 * default-constructed instance is the usual target for parsing; an unset action or mode is left
 * out of the protobuf and comes back as null.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

public class JobControl extends AbstractCommandMessage<JobControl>
{
    private static final String MESSAGE_TAG = "command";

    private Name name;
    private Job.Action action;
    private Job.Mode mode;
    /**
     * Only a true value is written to the protobuf, so false is sent by leaving the field out.
     */
    private boolean force = false;

    public JobControl()
    {
    }

    /**
     * Action without a mode or force; the mode stays null and is left out of the protobuf.
     */
    public JobControl(Name name, Job.Action action)
    {
        this(name, action, null, false);
    }

    public JobControl(Name name, Job.Action action, boolean force)
    {
        this(name, action, null, force);
    }

    /**
     * Mode change without an action; force is false and the action stays null.
     */
    public JobControl(Name name, Job.Mode mode)
    {
        this(name, null, mode, false);
    }

    public JobControl(Name name, Job.Action action, Job.Mode mode, boolean force)
    {
        this.name = name;
        this.action = action;
        this.mode = mode;
        this.force = force;
    }

    public Name getName()
    {
        return name;
    }

    public Job.Action getAction()
    {
        return action;
    }

    public Job.Mode getMode() { return mode; }

    public boolean isForce()
    {
        return force;
    }

    /**
     * Returns this so the call can be chained after a constructor, e.g. new JobControl(name,
     * action).setForce(true).
     */
    public JobControl setForce(boolean force)
    {
        this.force = force;
        return this;
    }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoJob.Control.Builder toProto()
    {
        // name must be set before this is called, because its toProto is called without a null
        // check; clientId comes from AbstractCommandMessage.
        ProtoJob.Control.Builder builder = ProtoJob.Control.newBuilder();
        builder.setClientId(clientId);
        builder.setName(name.toProto());
        if (action != null) { builder.setAction(action.toProto()); }
        if (mode != null) { builder.setMode(mode.toProto()); }
        if (force) { builder.setForce(true); }
        return builder;
    }

    @Override
    public JobControl fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.Control proto = ProtoJob.Control.parseFrom(data);
        clientId = proto.getClientId();
        name = new Name(proto.getName());
        // hasAction and hasMode turn an absent field back into null rather than a default enum
        // value, which mirrors the null checks in toProto.
        action = proto.hasAction() ? Job.Action.fromProto(proto.getAction()) : null;
        mode = proto.hasMode() ? Job.Mode.fromProto(proto.getMode()) : null;
        force = proto.getForce();
        return this;
    }

    /**
     * Reply to a JobControl that echoes the job name, action, mode and force flag together with
     * the Result of carrying them out.
     */
    public static class Response implements Message<Response>, ResultMessage
    {
        private static final String MESSAGE_TAG = "response";

        /**
         * Starts as a fresh Result, so toProto has something to encode even if setResult is never
         * called.
         */
        private Result result = new Result();
        private Name name;
        private Job.Action action;
        private Job.Mode mode;
        private boolean force;

        public Response()
        {
        }

        public Response(Name name)
        {
            this(name, null, null, false);
        }

        public Response(Name name, Job.Action action, boolean force)
        {
            this(name, action, null, force);
        }

        public Response(Name name, Job.Mode mode)
        {
            this(name, null, mode, false);
        }

        public Response(Name name, Job.Action action, Job.Mode mode, boolean force)
        {
            this.name = name;
            this.action = action;
            this. mode = mode;
            this.force = force;
        }

        public Name getName()
        {
            return name;
        }

        public Job.Action getAction()
        {
            return action;
        }

        public Job.Mode getMode()
        {
            return mode;
        }

        public boolean isForce()
        {
            return force;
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
        public ProtoJob.ControlResponse.Builder toProto()
        {
            ProtoJob.ControlResponse.Builder builder = ProtoJob.ControlResponse.newBuilder();
            builder.setResult(result.toProto());
            builder.setName(name.toProto());
            if (action != null) { builder.setAction(action.toProto()); }
            if (mode != null) { builder.setMode(mode.toProto()); }
            if (force) { builder.setForce(true); }
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoJob.ControlResponse proto = ProtoJob.ControlResponse.parseFrom(data);
            // The nested result is serialized to bytes and parsed again by Result.fromProto, so a
            // Response read from bytes always holds a new Result object.
            result = new Result().fromProto(proto.getResult().toByteArray());
            name = new Name(proto.getName());
            action = proto.hasAction() ? Job.Action.fromProto(proto.getAction()) : null;
            mode = proto.hasMode() ? Job.Mode.fromProto(proto.getMode()) : null;
            force = proto.getForce();
            return this;
        }
    }
}
