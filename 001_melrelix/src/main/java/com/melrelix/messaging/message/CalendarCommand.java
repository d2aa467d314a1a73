/*
 * Requests that a calendar identified by Name be created, updated, deleted or refreshed,
 * optionally carrying the full Calendar. It gets back a Response that echoes the name and action
 * along with a Result. toProto always writes the client id, change group, action and name, and
 * writes the calendar only when one is present. fromProto parses bytes into this instance and
 * leaves calendar null when the message has none. Actions convert in both directions through a
 * shared static map.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

public class CalendarCommand extends AbstractCommandMessage<CalendarCommand>
{
  public enum Action
  {
    CREATE,
    UPDATE,
    DELETE,
    REFRESH;
    
    static EnumMap<Action, ProtoCalendar.Command.Action> actionMap = new EnumMap<Action, ProtoCalendar.Command.Action>(Action.class, ProtoCalendar.Command.Action.class);
    
    static public Action fromProto(ProtoCalendar.Command.Action action)
    {
      return actionMap.getA(action);
    }
    
    public ProtoCalendar.Command.Action toProto()
    {
      return actionMap.getB(this);
    }
  }
  
  public static class Response implements Message<Response>, ResultMessage
  {
    private static final String MESSAGE_TAG = "response";
    private Result result = new Result();
    private Name name;
    private Action action;
    
    public Response()
    {
    }
    
    /**
     * Copies the name and action from the command; the result stays a fresh default Result until
     * setResult is called.
     */
    public Response(CalendarCommand command)
    {
      name = command.name;
      action = command.action;
    }
    
    public Name getName()
    {
      return name;
    }
    
    public Action getAction()
    {
      return action;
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
    public String getMessageTag()
    {
      return MESSAGE_TAG;
    }

    @Override
    public ProtoCalendar.CommandResponse.Builder toProto()
    {
      ProtoCalendar.CommandResponse.Builder builder = ProtoCalendar.CommandResponse.newBuilder();
      // action and name must both be set before serializing. After the no-argument constructor,
      // only fromProto fills them.
      builder.setAction(action.toProto());
      builder.setName(name.toProto());
      builder.setResult(result.toProto());
      return builder;
    }

    @Override
    public Response fromProto(byte[] bytes) throws InvalidProtocolBufferException
    {
      ProtoCalendar.CommandResponse pb = ProtoCalendar.CommandResponse.parseFrom(bytes);
      action = Action.fromProto(pb.getAction());
      // The name is always rebuilt from the message, so a response parsed from bytes never has a
      // null name.
      name = new Name(pb.getName());
      result = new Result().fromProto(pb.getResult().toByteArray());
      
      return this;
    }
  }
  
  private static final String MESSAGE_TAG = "command";
  private Action action;
  private Name name;
  /**
   * Only the constructor taking a Calendar, or fromProto, sets this field. The Name-only
   * constructor leaves it null, and toProto then leaves the calendar out.
   */
  private Calendar calendar = null;


  public CalendarCommand()
  {
  }
  
  public CalendarCommand(Calendar calendar, Action action)
  {
    // The name is taken from the calendar itself, so a command built this way always has a name
    // that matches its calendar.
    this.name = calendar.getName();
    this.action = action;
    this.calendar = calendar;
  }
  
  public CalendarCommand(Name name, Action action)
  {
    this.name = name;
    this.action = action;
  }
  
  public Name getName()
  {
    return name;
  }
  
  public Calendar getCalendar()
  {
    return calendar;
  }
  
  public Action getAction()
  {
    return action;
  }

  @Override
  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoCalendar.Command.Builder toProto()
  {
    ProtoCalendar.Command.Builder builder = ProtoCalendar.Command.newBuilder();
    
    builder.setClientId(clientId);
    // Both inherited fields are written here, so clientId must be set before serializing.
    builder.setChangeGroup(changeGroup);
    builder.setAction(action.toProto());
    builder.setName(name.toProto());
    if(calendar != null)
    {
      builder.setCalendar(calendar.toProto());
    }
    
    return builder;
  }

  @Override
  public CalendarCommand fromProto(byte[] bytes) throws InvalidProtocolBufferException
  {
    ProtoCalendar.Command pb = ProtoCalendar.Command.parseFrom(bytes);
    
    clientId = pb.getClientId();
    changeGroup = pb.getChangeGroup();
    action = Action.fromProto(pb.getAction());
    name = new Name(pb.getName());
    calendar = pb.hasCalendar() ? new Calendar().fromProto(pb.getCalendar().toByteArray()) : null;
    
    return this;
  }
}
