/*
 * Requests a list of agents, optionally narrowed by a Filter, and gets back a Response holding
 * Connection entries and a Result. The query writes its client id and its filter, leaving out any
 * filter whose type is ANY. On reading, a missing filter becomes a new default Filter. The
 * response serializes each agent through the agent's own toProto and rebuilds each one from
 * re-serialized bytes.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoAgent;
import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class AgentQuery extends AbstractCommandMessage<AgentQuery>
{
  public static class Response implements Message<Response>, ResultMessage, ResultList
  {
    private static final String MESSAGE_TAG = "response";
    private Result result = new Result();
    private List<Connection> agents = new ArrayList<Connection>();
        
    public Response addAgent(Connection agent)
    {
      agents.add(agent);
      return this;
    }
    
    public List<Connection> getAgents()
    {
      return agents;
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
    public boolean isEmpty()
    {
      return agents.isEmpty();
    }

    @Override
    public String getMessageTag()
    {
      return MESSAGE_TAG;
    }
    
    @Override
    public ProtoAgent.QueryResponse.Builder toProto()
    {
      ProtoAgent.QueryResponse.Builder builder = ProtoAgent.QueryResponse.newBuilder();
      builder.setResult(result.toProto());
      
      for(Connection agent : agents)
      {
        builder.addAgent(agent.toProto());
      }
      return builder;
    }

    @Override
    public Response fromProto(byte[] bytes) throws InvalidProtocolBufferException
    {
      ProtoAgent.QueryResponse pb = ProtoAgent.QueryResponse.parseFrom(bytes);
    
      result = new Result().fromProto(pb.getResult().toByteArray());
      
      // Cleared so that a reused response holds only the parsed agents, in the order they appear
      // in the message.
      agents.clear();
      for(ProtoConnection.Connection agent : pb.getAgentList())
      {
        agents.add(new Connection().fromProto(agent.toByteArray()));
      }
      return this;
    }
  }
  
  private static final String MESSAGE_TAG = "query";
  /**
   * Starts non-null. Callers must not pass null to setFilter or the constructor, because toProto
   * calls getType on this field.
   */
  private Filter filter = new Filter();

  public AgentQuery()
  {
  }

  public AgentQuery(Filter filter)
  {
    this.filter = filter;
  }
  
  public Filter getFilter()
  {
    return filter;
  }
  
  public AgentQuery setFilter(Filter filter)
  {
    this.filter = filter;
    return this;
  }

  @Override
  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoAgent.Query.Builder toProto()
  {
    ProtoAgent.Query.Builder builder = ProtoAgent.Query.newBuilder();
    
    builder.setClientId(clientId);

    // An ANY filter is not written at all, so the receiver sees no filter and its fromProto falls
    // back to a fresh Filter.
    if(filter.getType() != Filter.Type.ANY)
    {
      builder.setFilter(filter.toProto());
    }
    
    return builder;
  }

  @Override
  public AgentQuery fromProto(byte[] bytes) throws InvalidProtocolBufferException
  {
    ProtoAgent.Query pb = ProtoAgent.Query.parseFrom(bytes);
    
    clientId = pb.getClientId();
    
    // A fresh Filter replaces the old one before parsing, so a query reused for several messages
    // does not keep an earlier filter when the new message has none.
    filter = new Filter();
    if(pb.hasFilter())
    {
      filter.fromProto(pb.getFilter().toByteArray());
    }
    
    return this;
  }
}
