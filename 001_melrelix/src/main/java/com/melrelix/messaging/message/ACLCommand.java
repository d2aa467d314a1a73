/*
 * Carries a request to create, update or delete one ACL as a command message, and its Response,
 * which echoes the ACL and action along with a Result. Each side converts to and from its protobuf
 * form. toProto fills a fresh builder from the fields. fromProto parses bytes, overwrites the
 * fields of the same instance and returns it for chaining. Nested ACL and Result values are
 * re-serialized to bytes and handed to their own fromProto, because those readers take byte
 * arrays. The Action enum converts in both directions through one shared static map.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

public class ACLCommand extends AbstractCommandMessage<ACLCommand>
{
  public enum Action
  {
    CREATE,
    UPDATE,
    DELETE;
    
    /**
     * Shared by both directions: fromProto looks up the protobuf value with getA, and toProto
     * looks up this constant with getB.
     */
    static EnumMap<Action, ProtoACL.Command.Action> actionMap = new EnumMap<Action, ProtoACL.Command.Action>(Action.class, ProtoACL.Command.Action.class);
    
    static public Action fromProto(ProtoACL.Command.Action action)
    {
      return actionMap.getA(action);
    }
    
    public ProtoACL.Command.Action toProto()
    {
      return actionMap.getB(this);
    }
  }
  
  public static class Response implements Message<Response>, ResultMessage
  {
    private static final String MESSAGE_TAG = "response";
    private Result result = new Result();
    private ACL acl;
    private Action action;
    
    public Response()
    {
    }
    
    /**
     * Copies the command's ACL and action references but no result, so the result stays the fresh
     * default until setResult is called.
     */
    public Response(ACLCommand command)
    {
      acl = command.acl;
      action = command.action;
    }
    
    public Name getName()
    {
      return acl.getName();
    }
    
    public Action getAction()
    {
      return action;
    }
    
    public Response setAction(Action action)
    {
      this.action = action;
      return this;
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
    public ProtoACL.CommandResponse.Builder toProto()
    {
      ProtoACL.CommandResponse.Builder builder = ProtoACL.CommandResponse.newBuilder();
      // acl and action must be set, either by the copying constructor or by fromProto, before
      // serializing; otherwise these calls throw NullPointerException.
      builder.setAcl(acl.toProto());
      builder.setAction(action.toProto());
      builder.setResult(result.toProto());
      return builder;
    }

    @Override
    public Response fromProto(byte[] bytes) throws InvalidProtocolBufferException
    {
      ProtoACL.CommandResponse pb = ProtoACL.CommandResponse.parseFrom(bytes);
      action = Action.fromProto(pb.getAction());
      acl = new ACL().fromProto(pb.getAcl().toByteArray());
      result = new Result().fromProto(pb.getResult().toByteArray());
      
      return this;
    }
    
  }
  
  private static final String MESSAGE_TAG = "command";
  private ACL acl;
  private Action action;
  
  public ACLCommand()
  {
  }
  
  public ACLCommand(ACL acl, Action action)
  {
    this.acl = acl;
    this.action = action;
  }
  
  public Action getAction()
  {
    return action;
  }

  public Name getName()
  {
    return acl.getName();
  }

  public ACL getACL()
  {
    return acl;
  }

  @Override
  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoACL.Command.Builder toProto()
  {
    ProtoACL.Command.Builder builder = ProtoACL.Command.newBuilder();
    
    // The inherited changeGroup number goes into the proto's change id field. clientId must be set
    // first, because generated protobuf setters reject null.
    builder.setClientId(clientId);
    builder.setChangeId(changeGroup);
    builder.setAcl(acl.toProto());
    builder.setAction(action.toProto());
    
    return builder;
  }

  @Override
  public ACLCommand fromProto(byte[] bytes) throws InvalidProtocolBufferException
  {
    ProtoACL.Command pb = ProtoACL.Command.parseFrom(bytes);
    
    clientId = pb.getClientId();
    changeGroup = pb.getChangeId();
    acl = new ACL().fromProto(pb.getAcl().toByteArray());
    action = Action.fromProto(pb.getAction());
    
    return this;
  }
}
