/*
 * Reports that an ACL was created, updated or deleted, or that an error occurred, and carries the
 * ACL with a Type. Unlike the command classes, it has no client id or change group. toProto writes
 * both fields, and fromProto parses bytes and overwrites them on this instance.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

public class ACLUpdate implements Message<ACLUpdate>
{
  public enum Type
  {
    CREATED,
    UPDATED,
    DELETED,
    ERROR;
    
    /**
     * Converts in both directions: fromProto looks up the protobuf type with getA, and toProto
     * looks up this constant with getB.
     */
    static EnumMap<Type, ProtoACL.Update.Type> typeMap = new EnumMap<Type, ProtoACL.Update.Type>(Type.class, ProtoACL.Update.Type.class);
    
    static public Type fromProto(ProtoACL.Update.Type type)
    {
      return typeMap.getA(type);
    }
    
    public ProtoACL.Update.Type toProto()
    {
      return typeMap.getB(this);
    }
  }

  private static final String MESSAGE_TAG = "update";
  private ACL acl;
  private Type type;
  
  public ACLUpdate()
  {
  }
  
  public ACLUpdate(ACL acl, Type type)
  {
    this.acl = acl;
    this.type = type;
  }
  
  public ACL getACL()
  {
    return acl;
  }
  
  public Type getType()
  {
    return type;
  }
  
  @Override
  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }
  
  @Override
  public ProtoACL.Update.Builder toProto()
  {
    ProtoACL.Update.Builder builder = ProtoACL.Update.newBuilder();
    
    // acl and type must both be set, by the two-argument constructor or by fromProto, before
    // serializing.
    builder.setAcl(acl.toProto());
    builder.setType(type.toProto());
    
    return builder;
  }

  @Override
  public ACLUpdate fromProto(byte[] bytes) throws InvalidProtocolBufferException
  {
    ProtoACL.Update pb = ProtoACL.Update.parseFrom(bytes);
    
    acl = new ACL().fromProto(pb.getAcl().toByteArray());
    type = Type.fromProto(pb.getType());
    
    return this;
  }
}
