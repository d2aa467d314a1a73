/*
 * Serializes a named list of ACLs, inherited from MessageList, to and from a protobuf ACL list.
 * Only the ACL values are written, so the name given to the constructor is not sent.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collection;

public class ACLList extends MessageList<ACLList, ACL>
{
  public static final String MESSAGE_TAG = "acls";
  
  public ACLList()
  {
    super();
  }
  
  public ACLList(Name name, Collection<ACL> acls)
  {
    super(name, acls);
  }
  
  @Override
  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }
  
  @Override
  public ProtoACL.ACLList.Builder toProto()
  {
    ProtoACL.ACLList.Builder builder = ProtoACL.ACLList.newBuilder();
    for(ACL acl : values)
    {
      builder.addValues(acl.toProto());
    }
    
    return builder;
  }
  
  @Override
  public ACLList fromProto(byte[] bytes) throws InvalidProtocolBufferException
  {
    ProtoACL.ACLList pb = ProtoACL.ACLList.parseFrom(bytes);
    // Clearing first means that parsing into a reused instance replaces the earlier values instead
    // of appending to them.
    values.clear();
    for(ProtoACL.ACL acl : pb.getValuesList())
    {
      values.add(new ACL().fromProto(acl.toByteArray()));
    }
    return this;
  }
}
