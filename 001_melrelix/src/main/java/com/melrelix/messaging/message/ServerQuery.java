/*
 * Defines a query that carries only the client id, plus a nested Response that lists Connection
 * entries with a Result. Both classes convert to and from ProtoServer protocol buffers. Each
 * Connection is written through its own toProto. On read, each ProtoConnection.Connection is
 * turned back into bytes and parsed by Connection.fromProto, which overwrites the object it is
 * called on.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConnection;
import com.melrelix.messaging.proto.ProtoServer;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class ServerQuery extends AbstractCommandMessage<ServerQuery> {

  private static final String MESSAGE_TAG = "query";

  public ServerQuery() {}

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoServer.Query.Builder toProto() {
    // Writes only the inherited clientId, because the query has no other fields.
    ProtoServer.Query.Builder builder = ProtoServer.Query.newBuilder();
    builder.setClientId(clientId);
    return builder;
  }

  @Override
  public ServerQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoServer.Query proto = ProtoServer.Query.parseFrom(data);
    clientId = proto.getClientId();
    return this;
  }

  public static class Response implements Message<Response>, ResultMessage, ResultList {

    private static final String MESSAGE_TAG = "response";

    private Result result;
    private List<Connection> servers;

    public Response() {
      this.result = new Result();
      this.servers = new ArrayList<Connection>();
    }

    /**
     * Entries keep insertion order, and toProto writes them in that order.
     */
    public Response addServer(Connection server) {
      servers.add(server);
      return this;
    }

    public List<Connection> getServers() {
      return servers;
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
     * True when no server was added, whatever the Result says.
     */
    @Override
    public boolean isEmpty() {
      return servers.isEmpty();
    }

    @Override
    public String getMessageTag() {
      return MESSAGE_TAG;  
    }

    @Override
    public ProtoServer.QueryResponse.Builder toProto() {
      ProtoServer.QueryResponse.Builder builder = ProtoServer.QueryResponse.newBuilder();
      builder.setResult(result.toProto());
      for (Connection server : servers) {
        builder.addServers(server.toProto());
      }
      return builder;
    }

    @Override
    public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
      ProtoServer.QueryResponse proto = ProtoServer.QueryResponse.parseFrom(data);
      // Result.fromProto takes bytes, so the nested result is serialised again first.
      result = new Result().fromProto(proto.getResult().toByteArray());
      // Clears the list in place, so a list taken earlier from getServers sees the parsed servers.
      servers.clear();
      for (ProtoConnection.Connection server : proto.getServersList()) {
        servers.add(new Connection().fromProto(server.toByteArray()));
      }
      return this;
    }
  }
}
