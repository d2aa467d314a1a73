package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoService;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Defines the service status used to indicate whether a service is up or not, the service name and description.
 */
public class ServiceStatus implements Message<ServiceStatus> {
  private static final String MESSAGE_TAG = "service-status";

  /**
   * Maps service types to protobuf types with getB and back with getA.
   */
  private static final EnumMap<Service.Type, ProtoService.Status.Type>
    typeMap = new EnumMap<Service.Type, ProtoService.Status.Type>(Service.Type.class, ProtoService.Status.Type.class);

  /**
   * These public fields are set directly by Service while connecting. fromProto overwrites all of
   * them.
   */
  public Service.Type
    type;
  public String
    name = "",
    description = "";
  public boolean
    connected = false;
  public String
    message = "";


/**
 * Default constructor, used for unserialisers.
 */
public ServiceStatus() {
}


/**
 * Constructs a new service status object.
 *
 * @param type the service type.
 * @param name The service name.
 * @param description The service description.
 */
public ServiceStatus(Service.Type type, String name, String description) {
  this.type = type;
  this.name = name;
  this.description = description;
}


/** @see Message#getMessageTag() */
@Override
public String getMessageTag() {
  return MESSAGE_TAG;
}


/** @see Message#toProto() */
@Override
public ProtoService.Status.Builder toProto() {
  ProtoService.Status.Builder proto = ProtoService.Status.newBuilder();
  // Every field is written, so name, description and message must be non-null here, because the
  // protobuf builder rejects null strings.
  proto.setType(typeMap.getB(type));
  proto.setName(name);
  proto.setDescription(description);
  proto.setConnected(connected);
  proto.setMessage(message);
  return proto;
}


/** @see Message#fromProto(byte[]) */
@Override
public ServiceStatus fromProto(byte[] bytes) throws InvalidProtocolBufferException {
  ProtoService.Status proto = ProtoService.Status.parseFrom(bytes);
  type = typeMap.getA(proto.getType());
  name = proto.getName();
  description = proto.getDescription();
  connected = proto.getConnected();
  message = proto.getMessage();
  return this;
}

}
