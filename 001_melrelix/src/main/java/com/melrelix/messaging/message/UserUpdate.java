/*
 * Carries one user plus whether it was created, updated or deleted, as a protobuf message with the
 * tag "update". toProto builds the wire form from the held user and type. fromProto parses bytes
 * and overwrites both fields on the same instance, then returns it, so an instance from the
 * no-argument constructor can be filled in place. The password is left out of the serialised user
 * unless setIncludePassword(true) is called before toProto.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

public class UserUpdate implements Message<UserUpdate> {
  private static final String MESSAGE_TAG = "update";

  static public enum Type {
    CREATED, UPDATED, DELETED;

    static public Type fromProto(ProtoUser.Update.Type type) {
      // Looks up the local constant matching a proto constant through the shared typeMap; toProto
      // below goes the other way through the same map.
      return typeMap.getA(type);
    }

    public ProtoUser.Update.Type toProto() {
      return typeMap.getB(this);
    }

    /**
     * Built once from both enum classes, so the two conversions always use one mapping.
     */
    static EnumMap<Type, ProtoUser.Update.Type> typeMap = new EnumMap<Type, ProtoUser.Update.Type>(Type.class,
        ProtoUser.Update.Type.class);
  }

  private User user;
  private Type type;
  /**
   * Defaults to true, so a serialised user carries no password unless the caller opts in.
   */
  private boolean excludePassword = true;

  public UserUpdate() {
  }

  public UserUpdate(User user, Type type) {
    this.user = user;
    this.type = type;
  }

  public void setIncludePassword(boolean includePassword) {
    this.excludePassword = !includePassword;
  }

  public User getUser() {
    return user;
  }

  public Type getType() {
    return type;
  }

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoUser.Update.Builder toProto() {
    ProtoUser.Update.Builder builder = ProtoUser.Update.newBuilder();
    // Both user and type must be set before this call; with either still null, as after the
    // no-argument constructor, this line or the next throws NullPointerException.
    builder.setUser(user.toProto(excludePassword));
    builder.setType(type.toProto());
    return builder;
  }

  @Override
  public UserUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoUser.Update update = ProtoUser.Update.parseFrom(data);

    // The nested user is turned back into bytes because User.fromProto takes raw bytes rather than
    // the parsed proto object.
    user = (new User()).fromProto(update.getUser().toByteArray());
    type = Type.fromProto(update.getType());
    return this;
  }
}
