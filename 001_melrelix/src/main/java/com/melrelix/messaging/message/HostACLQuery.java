/*
 * Asks for host ACL entries, optionally narrowed to a user role and a list of change ids, and
 * carries the grouped reply. toProto sends the inherited clientId, the role only when it is
 * non-empty, and every change id. fromProto rebuilds the same fields, replacing the id list in
 * place. The nested Response holds a Result, its own change ids and a list of ACL lists; each
 * inner list is written as a separate ACLList, so the grouping survives the round trip.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.security.HostACL;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HostACLQuery extends AbstractCommandMessage<HostACLQuery> {
    private static final String MESSAGE_TAG = "query";

    private String userRole = null;
    private List<String> changeIds = new ArrayList<String>();

    public HostACLQuery() {

    }

    /**
     * Copies the given ids into the field's own list, so later changes to the caller's list are
     * not seen; a null list just leaves it empty.
     */
    public HostACLQuery(List<String> changeIds) {
        if (changeIds != null) {
            this.changeIds.addAll(changeIds);
        }
    }

    public HostACLQuery addChangeId(String changeId) {
        this.changeIds.add(changeId);
        return this;
    }

    /**
     * Returns the live list, not a copy, so callers can add ids through it as well as through
     * addChangeId.
     */
    public List<String> getChangeIds() {
        return changeIds;


    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoHostACL.Query.Builder toProto() {
        ProtoHostACL.Query.Builder builder = ProtoHostACL.Query.newBuilder();
        builder.setClientId(this.clientId);
        // An empty role is dropped just like a null one, so after a round trip a role of "" reads
        // back as null, because hasUserRole is then false.
        if (!StringUtils.isNullOrEmpty(this.userRole)) {
            builder.setUserRole(this.userRole);
        }
        builder.addAllChangeIds(changeIds);
        return builder;
    }

    @Override
    public HostACLQuery fromProto(byte[] message) throws InvalidProtocolBufferException {
        ProtoHostACL.Query query = ProtoHostACL.Query.parseFrom(message);
        this.clientId = query.getClientId();
        this.userRole = query.hasUserRole() ? query.getUserRole() : null;
        // Cleared and refilled rather than replaced, so a list obtained earlier from getChangeIds
        // sees the new ids.
        this.changeIds.clear();
        this.changeIds.addAll(query.getChangeIdsList());
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage, ResultList {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        private List<String> changeIds = new ArrayList<String>();
        private List<List<HostACL>> values = new ArrayList<List<HostACL>>();

        public Response() {

        }

        public Response addChangeId(String changeId) {
            this.changeIds.add(changeId);
            return this;
        }

        public List<String> getChangeIds() {
            return changeIds;
        }

        /**
         * Each call appends one group, copied into a new ArrayList, so the group stays fixed even
         * if the caller later changes its collection.
         */
        public Response addValues(Collection<HostACL> values) {

            this.values.add(new ArrayList<HostACL>(values));
            return this;
        }

        public List<List<HostACL>> getValues() {
            return values;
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
        public boolean isEmpty() {
            return this.values.isEmpty();
        }


        @Override
        public String getMessageTag() {
            return MESSAGE_TAG;
        }

        @Override
        public ProtoHostACL.QueryResponse.Builder toProto() {
            ProtoHostACL.QueryResponse.Builder builder = ProtoHostACL.QueryResponse.newBuilder();
            builder.setResult(this.result.toProto());
            builder.addAllChangeIds(changeIds);

            for (List<HostACL> hostACLs : values) {
                ProtoHostACL.ACLList.Builder listBuilder = ProtoHostACL.ACLList.newBuilder();
                for (HostACL hostACL : hostACLs) {
                    listBuilder.addValues(hostACL.toProto());
                }
                builder.addValues(listBuilder);
            }
            return builder;
        }

        @Override
        public Response fromProto(byte[] message) throws InvalidProtocolBufferException {
            ProtoHostACL.QueryResponse response = ProtoHostACL.QueryResponse.parseFrom(message);
            this.result = new Result().fromProto(response.getResult().toByteArray());
            this.changeIds.clear();
            this.changeIds.addAll(response.getChangeIdsList());
            this.values.clear();

            for (ProtoHostACL.ACLList hostACLsProto : response.getValuesList()) {
                List<HostACL> hostACLs = new ArrayList<HostACL>();
                for (ProtoHostACL.ACL hostACLProto : hostACLsProto.getValuesList()) {
                    hostACLs.add(new HostACL().fromProto(hostACLProto.toByteArray()));
                }
                this.values.add(hostACLs);
            }

            return this;
        }
    }
}
