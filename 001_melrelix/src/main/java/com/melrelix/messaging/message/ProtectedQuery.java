/*
 * Defines a query message made of a Protected.Type and a list of change ids, plus a nested
 * Response that holds a Result, the type, change ids and groups of Protected values. Both classes
 * convert to and from ProtoProtected protocol buffers. toProto fills a fresh builder from the
 * fields. fromProto parses bytes, overwrites the fields of the object it is called on, and returns
 * that object. A Response copies its query's type and is then filled through addChangeId and
 * addValues before it is serialised.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProtected;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProtectedQuery extends AbstractCommandMessage<ProtectedQuery> {

  private static final String MESSAGE_TAG = "query";
	
  private Protected.Type type;
  /**
   * Never null, because every constructor chains to the no-arg one that creates it. fromProto
   * refills this same list instead of replacing it.
   */
  private List<String> changeIds;
  
  public ProtectedQuery() {
    changeIds = new ArrayList<String>();  
  }
  
  public ProtectedQuery(Protected.Type type) {
    this();
    this.type = type;
  }
  
  /**
   * A null collection leaves the list empty. Otherwise the references are copied into the list, so
   * later changes to the caller's collection are not seen here.
   */
  public ProtectedQuery(Protected.Type type, Collection<String> changeIds) {
    this(type);
    if (changeIds != null) {
      this.changeIds.addAll(changeIds);
    }
  }
  
  public ProtectedQuery addChangeId(String changeId) {
    changeIds.add(changeId);
    return this;
  }
  
  /**
   * Returns the live list, not a copy, so anything added through it is written by toProto.
   */
  public List<String> getChangeIds() {
    return changeIds;
  }
  
  public Protected.Type getType() {
    return type;
  }
  
  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;  
  }

  /**
   * The type must be set by a type-taking constructor or by fromProto, because type.toProto() is
   * called without a null check.
   */
  @Override
  public ProtoProtected.Query.Builder toProto() {
    ProtoProtected.Query.Builder builder = ProtoProtected.Query.newBuilder();
    builder.setClientId(clientId);
    builder.setType(type.toProto());
    builder.addAllChangeIds(changeIds);
    return builder;
  }

  @Override
  public ProtectedQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoProtected.Query proto = ProtoProtected.Query.parseFrom(data);
    clientId = proto.getClientId();
    type = Protected.Type.fromProto(proto.getType());
    // Clearing first stops a reused object from keeping ids from an earlier message. Code that
    // holds the list from getChangeIds sees the new ids.
    changeIds.clear();
    changeIds.addAll(proto.getChangeIdsList());
    return this;
  }
	
  public static class Response implements Message<Response>, ResultMessage, ResultList {
		
    private static final String MESSAGE_TAG = "response";
    
    private Result result;
    private Protected.Type type;
    private List<String> changeIds;
    /**
     * Holds one inner list per addValues call. Each inner list becomes one ProtectedList in the
     * protocol buffer, so the group boundaries survive a round trip.
     */
    private List<List<Protected>> values;
    
    public Response() {
      result = new Result();
      changeIds = new ArrayList<String>();
      values = new ArrayList<List<Protected>>();
    }
    
    /**
     * Copies only the type from the query. Change ids and values must be added separately.
     */
    public Response(ProtectedQuery query) {
      this();
      this.type = query.getType();
    }
    
    public Protected.Type getType() {
      return type;
    }

    public Response addChangeId(String changeId) {
      changeIds.add(changeId);
      return this;
    }
        
    public List<String> getChangeIds() {
      return changeIds;
    }

    /**
     * Copies the collection into a new inner list, so later changes to the argument do not alter
     * this response.
     */
    public Response addValues(Collection<Protected> values) {
      this.values.add(new ArrayList<Protected>(values));
      return this;
    }
    
    public List<List<Protected>> getValues() {
      return values;
    }
    
    /**
     * Gets the result of the command.
     *
     * @see Result
     * @return The result of the command.
     */
    @Override
    public Result getResult() {
      return result;
    }

    /**
     * Sets the result of the command.
     *
     * @param result The result of the command.
     */
    public Response setResult(Result result) {
      this.result = result;
      return this;
    }

    /**
     * Counts groups, not Protected values. After one addValues call with an empty collection,
     * values has size 1 and this returns false.
     */
    @Override
    public boolean isEmpty() {
      return values.isEmpty();
    }

    @Override
    public String getMessageTag() {
      return MESSAGE_TAG;  
    }

    @Override
    public ProtoProtected.QueryResponse.Builder toProto() {
      ProtoProtected.QueryResponse.Builder builder = ProtoProtected.QueryResponse.newBuilder();
      builder.setResult(result.toProto());
      builder.setType(type.toProto());
      builder.addAllChangeIds(changeIds);
      for (List<Protected> valueList : values) {
        ProtoProtected.ProtectedList.Builder valueBuilder = ProtoProtected.ProtectedList.newBuilder();
        for (Protected value : valueList) {
          valueBuilder.addValues(value.toProto());
        }
        builder.addValues(valueBuilder);
      }
      return builder;
    }

    @Override
    public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
      ProtoProtected.QueryResponse proto = ProtoProtected.QueryResponse.parseFrom(data);
      // Result.fromProto takes bytes, so the nested result is serialised again first. Each
      // Protected below is handled the same way.
      result = new Result().fromProto(proto.getResult().toByteArray());
      type = Protected.Type.fromProto(proto.getType());
      changeIds.clear();
      changeIds.addAll(proto.getChangeIdsList());
      values.clear();
      // Rebuilds the groups in order, one new list per ProtectedList, which restores the grouping
      // that toProto wrote.
      for (ProtoProtected.ProtectedList protectedProto : proto.getValuesList()) {
        List<Protected> valueList = new ArrayList<Protected>();
        for (ProtoProtected.Protected value : protectedProto.getValuesList()) {
          valueList.add(new Protected().fromProto(value.toByteArray()));
        }
        values.add(valueList);
      }
      return this;
    }
  }

}
