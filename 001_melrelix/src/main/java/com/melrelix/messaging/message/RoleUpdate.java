/*
 * Pairs a Role with a Type value (CREATED, UPDATED or DELETED) and converts both to and from
 * ProtoRole.Update.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Role;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoRole;
import com.google.protobuf.InvalidProtocolBufferException;

public class RoleUpdate implements Message<RoleUpdate> {

  private static final String MESSAGE_TAG = "update";

  public enum Type {
    CREATED,
    UPDATED,
    DELETED;

    static EnumMap<Type, ProtoRole.Update.Type> typeMap;
    static {
      typeMap = new EnumMap<Type, ProtoRole.Update.Type>(Type.class, ProtoRole.Update.Type.class);
    }

    public static Type fromProto(ProtoRole.Update.Type type) {
      return typeMap.getA(type);
    }

    public ProtoRole.Update.Type toProto() {
      return typeMap.getB(this);
    }
  }

  private Role role;
  private Type type;

  /**
   * Leaves role and type null, so call fromProto before toProto, which uses both without null
   * checks.
   */
  public RoleUpdate() {}

	public RoleUpdate(Role role, Type type) {
		this.role = role;
		this.type = type;
	}

  public Role getRole() {
    return role;
  }

	public Type getType() {
	  return type;
	}

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;  
  }

  @Override
  public ProtoRole.Update.Builder toProto() {
    ProtoRole.Update.Builder builder = ProtoRole.Update.newBuilder();
    builder.setRole(role.toProto());
    builder.setType(type.toProto());
    return builder;
  }

  @Override
  public RoleUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoRole.Update proto = ProtoRole.Update.parseFrom(data);
    // There is no hasRole check here. A message without a role hands Role.fromProto the bytes of
    // protobuf's default instance.
    role = new Role().fromProto(proto.getRole().toByteArray());
    type = Type.fromProto(proto.getType());
    return this;
  }
  
}
