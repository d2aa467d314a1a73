/*
 * Asks for an announcement to be sent, carrying message text and a Level, and gets back a Response
 * that holds only a Result. The command writes its client id and message, and writes its level
 * only when it is not INFO, the same rule Announcement uses. The inherited change group is never
 * serialized. fromProto parses bytes and overwrites the fields of the same instance.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoAnnouncement;
import com.google.protobuf.InvalidProtocolBufferException;

public class AnnouncementCommand extends AbstractCommandMessage<AnnouncementCommand>
{
  /**
   * Has no field besides the result, which starts as a new default Result until setResult or
   * fromProto replaces it.
   */
  public static class Response implements Message<Response>, ResultMessage
  {
    private static final String MESSAGE_TAG = "response";
    private Result result = new Result();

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
    public String getMessageTag()
    {
      return MESSAGE_TAG;
    }
    
    @Override
    public ProtoAnnouncement.CommandResponse.Builder toProto()
    {
      ProtoAnnouncement.CommandResponse.Builder builder = ProtoAnnouncement.CommandResponse.newBuilder();
      builder.setResult(result.toProto());
      return builder;
    }

    @Override
    public Response fromProto(byte[] bytes) throws InvalidProtocolBufferException
    {
      ProtoAnnouncement.CommandResponse pb = ProtoAnnouncement.CommandResponse.parseFrom(bytes);
    
      result = new Result().fromProto(pb.getResult().toByteArray());
      
      return this;
    }
  }
  
  private static final String MESSAGE_TAG = "command";
  private String message;
  private Announcement.Level level;

  public AnnouncementCommand()
  {
  }

  public AnnouncementCommand(String message)
  {
    // Defaults the level to INFO, which toProto then leaves out of the message.
    this(message, Announcement.Level.INFO);
  }
  
  public AnnouncementCommand(String message, Announcement.Level level)
  {
    this.message = message;
    this.level = level;
  }
  
  public Announcement.Level getLevel()
  {
    return level;
  }
  
  public String getMessage()
  {
    return message;
  }

  @Override
  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoAnnouncement.Command.Builder toProto()
  {
    ProtoAnnouncement.Command.Builder builder = ProtoAnnouncement.Command.newBuilder();
    
    // clientId and message must be set, because generated protobuf setters reject null.
    builder.setClientId(clientId);
    builder.setMessage(message);
    if(level != Announcement.Level.INFO)
    {
      builder.setLevel(level.toProto());
    }
    
    return builder;
  }

  @Override
  public AnnouncementCommand fromProto(byte[] bytes) throws InvalidProtocolBufferException
  {
    ProtoAnnouncement.Command pb = ProtoAnnouncement.Command.parseFrom(bytes);
    
    clientId = pb.getClientId();
    message = pb.getMessage();
    // The level is read even when it was not set, so an INFO command comes back with whatever
    // level the protobuf default converts to.
    level = Announcement.Level.fromProto(pb.getLevel());
    
    return this;
  }
}
