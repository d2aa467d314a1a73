/*
 * Defines a query for queues narrowed by a Filter, plus a nested Response that lists Queue
 * snapshots with a Result. toProto writes the filter only when its type is not ANY. fromProto
 * starts from a new Filter and fills it only when the message has one, so a filter that was not
 * sent comes back as a freshly constructed Filter. The Response serialises each Queue through
 * Queue.toProto and rebuilds each one from bytes.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoQueue;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class QueueQuery extends AbstractCommandMessage<QueueQuery> {

  private static final String MESSAGE_TAG = "query";

	private Filter filter;
	
	public QueueQuery() {
		this.filter = new Filter();
	}
	
	/**
	 * The filter must not be null, because toProto calls filter.getType().
	 */
	public QueueQuery(Filter filter) {
	  this.filter = filter;
	}
	
	public Filter getFilter() {
	  return filter;
	}
	
	public QueueQuery setFilter(Filter filter) {
	  this.filter = filter;
	  return this;
	}
	
	@Override
	public String getMessageTag() {
	  return MESSAGE_TAG;  
	}

	@Override
	public ProtoQueue.Query.Builder toProto() {
	  ProtoQueue.Query.Builder builder = ProtoQueue.Query.newBuilder();
	  builder.setClientId(clientId);
	  if (filter.getType() != Filter.Type.ANY) {
	    builder.setFilter(filter.toProto());
	  }
	  return builder;
	}

	@Override
	public QueueQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
	  ProtoQueue.Query proto = ProtoQueue.Query.parseFrom(data);
	  clientId = proto.getClientId();
	  // A new Filter is created on every call, so a reused query does not keep its previous filter
	  // when none was sent.
	  filter = new Filter();
	  if (proto.hasFilter()) {
	    filter.fromProto(proto.getFilter().toByteArray());
	  }
	  return this;
	}
	
	public static class Response implements Message<Response>, ResultMessage, ResultList {
	  
    private static final String MESSAGE_TAG = "response";
	  
	  private Result result;
	  private List<Queue> queues;
	  
    public Response() {
      this.result = new Result();
      this.queues = new ArrayList<Queue>();
    }
	  
	  /**
	   * Queues are kept in insertion order, and toProto writes them in that order.
	   */
	  public Response addQueue(Queue queue) {
	    queues.add(queue);
	    return this;
	  }
	  
	  public List<Queue> getQueues() {
	    return queues;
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
     * True when no queue was added, whatever the Result says.
     */
    @Override
    public boolean isEmpty() {
      return queues.isEmpty();
    }

    @Override
    public String getMessageTag() {
      return MESSAGE_TAG;  
    }

    @Override
    public ProtoQueue.QueryResponse.Builder toProto() {
      ProtoQueue.QueryResponse.Builder builder = ProtoQueue.QueryResponse.newBuilder();
      builder.setResult(result.toProto());
      for (Queue queue : queues) {
        builder.addQueues(queue.toProto());
      }
      return builder;
    }

    @Override
    public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
      ProtoQueue.QueryResponse proto = ProtoQueue.QueryResponse.parseFrom(data);
      result = new Result().fromProto(proto.getResult().toByteArray());
      // Assigns a new list rather than clearing the old one, so a list taken earlier from
      // getQueues keeps its old contents.
      queues = new ArrayList<Queue>();
      for (ProtoQueue.Queue queue : proto.getQueuesList()) {
        queues.add(new Queue().fromProto(queue.toByteArray()));
      }
      return this;
    }
	}
}
