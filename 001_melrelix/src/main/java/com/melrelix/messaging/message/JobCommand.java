/*
 * Carries a create, update or delete request for a job, named by a Name and optionally carrying
 * the full Job, plus the reply, to and from protobuf. toProto writes the inherited clientId and
 * changeGroup, the action, the name, and the job only when one is held. fromProto restores these
 * fields, leaving job null when the message has none. The nested Response echoes the name and
 * action with a Result, but never the job itself.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

public class JobCommand extends AbstractCommandMessage<JobCommand> {
    private static final String MESSAGE_TAG = "command";

    public enum Action {
        CREATE,
        UPDATE,
        DELETE;

        static EnumMap<Action, ProtoJob.Command.Action> actionMap = new EnumMap<Action, ProtoJob.Command.Action>(Action.class, ProtoJob.Command.Action.class);

        public static Action fromProto(ProtoJob.Command.Action action) {
            return actionMap.getA(action);
        }

        public ProtoJob.Command.Action toProto() {
            return actionMap.getB(this);

        }

    }

    private Name name;
    private Action action;

    /**
     * Null for commands built from a name alone, in which case no job is put on the wire.
     */
    private Job job = null;

    public JobCommand() {

    }

    public JobCommand(Name name, Action action) {
        this.name = name;
        this.action = action;
    }

    /**
     * Takes the name from the job itself, so the name and the job agree when the command is built.
     */
    public JobCommand(Job job, Action action) {
        this.name = job.getName();
        this.action = action;
        this.job = job;
    }


    public Action getAction() {
        return action;
    }

    public Name getName() {
        return name;
    }

    public Job getJob() {
        return job;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Command.Builder toProto() {
        ProtoJob.Command.Builder builder = ProtoJob.Command.newBuilder();
        builder.setClientId(this.clientId);
        builder.setChangeId(this.changeGroup);
        builder.setAction(action.toProto());
        // Name is required: unlike job, it is written without a null check.
        builder.setName(this.name.toProto());
        if (this.job != null) {
            builder.setJob(this.job.toProto());
        }
        return builder;
    }

    @Override
    public JobCommand fromProto(byte[] message) throws InvalidProtocolBufferException {
        ProtoJob.Command command = ProtoJob.Command.parseFrom(message);
        this.clientId = command.getClientId();
        this.changeGroup = command.getChangeId();
        this.action = Action.fromProto(command.getAction());
        // The name is rebuilt directly from its proto form by the Name constructor, while the job
        // goes through Job.parseFromProto on its reserialized bytes.
        this.name = new Name(command.getName());
        this.job = command.hasJob() ? Job.parseFromProto(command.getJob().toByteArray()) : null;
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        private Name name;
        private Action action;

        public Response() {

        }
        /**
         * Copies only name and action; the job is not echoed back, and the result is an empty
         * Result until setResult replaces it.
         */
        public Response(JobCommand command) {
            this.name = command.name;
            this.action = command.action;
        }
        public Name getName() {
            return name;
        }

        public Action getAction() {
            return action;
        }

        public Response setAction(Action action) {
            this.action = action;
            return this;
        }

        @Override
        public Result getResult() {
            return result;
        }

        public Response setResult(Result result) {
            this.result = result;
            return this;
        }

        @Override
        public String getMessageTag() {
            return MESSAGE_TAG;
        }

        @Override
        public ProtoJob.CommandResponse.Builder toProto() {
            ProtoJob.CommandResponse.Builder builder = ProtoJob.CommandResponse.newBuilder();
            // action, name and result are all dereferenced, so a Response made with the
            // no-argument constructor must be filled by fromProto before this is called.
            builder.setAction(this.action.toProto());
            builder.setName(this.name.toProto());
            builder.setResult(this.result.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] message) throws InvalidProtocolBufferException {
            ProtoJob.CommandResponse command = ProtoJob.CommandResponse.parseFrom(message);
            this.action = Action.fromProto(command.getAction());
            this.name = new Name(command.getName());
            this.result = new Result().fromProto(command.getResult().toByteArray());
            return this;
        }

    }
}
