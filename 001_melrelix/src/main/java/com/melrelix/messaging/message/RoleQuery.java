/*
 * Defines a query for roles that match a Filter and carry an includeUsers flag, plus a nested
 * Response that lists Role values with a Result. toProto leaves out a filter of type ANY and an
 * includeUsers that is false. fromProto starts from a new Filter and reads the flag back from the
 * message. getRole on the Response gives a single role only for a successful query with exactly
 * one match.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoRole;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class RoleQuery extends AbstractCommandMessage<RoleQuery> {

  private static final String MESSAGE_TAG = "query";

  private boolean includeUsers;
  private Filter filter;

  public RoleQuery() {
    this.filter = new Filter();
    includeUsers = false;
  }

  /**
   * Builds the Filter from the name. The flag is written to the message only when it is true.
   */
  public RoleQuery(String name, boolean includeUsers) {
    this.filter = new Filter(name);
    this.includeUsers = includeUsers;
  }

  /**
   * Leaves includeUsers false. The filter must not be null, because toProto calls
   * filter.getType().
   */
  public RoleQuery(Filter filter) {
    this.filter = filter;
  }

  public Filter getFilter() {
    return filter;
  }

  public RoleQuery setFilter(Filter filter) {
    this.filter = filter;
    return this;
  }

  public boolean includeUsers() {
    return includeUsers;
  }

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;  
  }

  @Override
  public ProtoRole.Query.Builder toProto() {
    ProtoRole.Query.Builder builder = ProtoRole.Query.newBuilder();
    builder.setClientId(clientId);
    if (filter.getType() != Filter.Type.ANY) {
      builder.setFilter(filter.toProto());
    }
    if (includeUsers) {
      builder.setIncludeUsers(true);
    }
    return builder;
  }

  @Override
  public RoleQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoRole.Query proto = ProtoRole.Query.parseFrom(data);
    clientId = proto.getClientId();
    filter = new Filter();
    if (proto.hasFilter()) {
      filter.fromProto(proto.getFilter().toByteArray());
    }
    // When toProto left the flag out, this reads the field's default.
    includeUsers = proto.getIncludeUsers();
    return this;
  }

  public static class Response implements Message<Response>, ResultMessage, ResultList {

    private static final String MESSAGE_TAG = "response";

    private Result result;
    /**
     * Kept in insertion order, and toProto writes them in that order.
     */
    private List<Role> roles;

    public Response() {
      this.result = new Result();
      this.roles = new ArrayList<Role>();
    }

    public Response addRole(Role role) {
      roles.add(role);
      return this;
    }

    /**
     * Returns a role only when the result is a success and the list holds exactly one role. For
     * example, a successful result with two roles gives null, and so does a single role with a
     * failed result.
     */
    public Role getRole() {
      return result.wasSuccess() && roles.size() == 1 ? roles.get(0) : null;
    }

    public List<Role> getRoles() {
      return roles;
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

    @Override
    public boolean isEmpty() {
      return roles.isEmpty();
    }

    @Override
    public String getMessageTag() {
      return MESSAGE_TAG;  
    }

    @Override
    public ProtoRole.QueryResponse.Builder toProto() {
      ProtoRole.QueryResponse.Builder builder = ProtoRole.QueryResponse.newBuilder();
      builder.setResult(result.toProto());
      for (Role role : roles) {
        builder.addRoles(role.toProto());
      }
      return builder;
    }

    @Override
    public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
      ProtoRole.QueryResponse proto = ProtoRole.QueryResponse.parseFrom(data);
      result = new Result().fromProto(proto.getResult().toByteArray());
      // Clears the list in place, so a list taken earlier from getRoles sees the parsed roles.
      roles.clear();
      for (ProtoRole.Role role : proto.getRolesList()) {
        roles.add(new Role().fromProto(role.toByteArray()));
      }
      return this;
    }
  }
  
}
