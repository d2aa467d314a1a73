/*
 * Serializes a list of HostACL entries as one ProtoHostACL.ACLList, reusing the values collection
 * inherited from MessageList; the collection constructor also hands MessageList the fixed
 * persistName.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Name;
import com.melrelix.core.security.HostACL;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collection;

public class HostACLList extends MessageList<HostACLList, HostACL> {
    public static final String MESSAGE_TAG = "acls";
    /**
     * A constant name under BlissUtils.ACL_DIR_HOST_ACLS, shared by every list built from a
     * collection.
     */
    public static final Name persistName = Name.parse(BlissUtils.ACL_DIR_HOST_ACLS, "users-roles");

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    public HostACLList() {

    }

    public HostACLList(Collection<HostACL> acls) {
        super(HostACLList.persistName, acls);
    }

    @Override
    public ProtoHostACL.ACLList.Builder toProto() {
        ProtoHostACL.ACLList.Builder builder = ProtoHostACL.ACLList.newBuilder();
        for (HostACL acl : this.values) {
            builder.addValues(acl.toProto());
        }
        return builder;
    }

    @Override
    public HostACLList fromProto(byte[] message) throws InvalidProtocolBufferException {
        ProtoHostACL.ACLList list = ProtoHostACL.ACLList.parseFrom(message);
        // Clearing first means a reused instance does not keep entries from before this parse.
        this.values.clear();
        for (ProtoHostACL.ACL bulkAcl : list.getValuesList()) {
            this.values.add(new HostACL().fromProto(bulkAcl.toByteArray()));
        }
        return this;
    }
}
