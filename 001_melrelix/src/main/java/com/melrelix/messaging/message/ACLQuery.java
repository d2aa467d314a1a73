/*
 * Asks for ACLs, optionally narrowed by name, user name and change ids, and gets back a Response
 * holding groups of ACLs, change ids and a Result. Both message types are mutable builders:
 * setters and add methods return this, toProto copies the fields into a new protobuf builder, and
 * fromProto clears and refills the same instance from bytes. Optional query fields are written
 * only when present. On reading, an absent field becomes null, so unset and null values survive a
 * round trip unchanged.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ACLQuery extends AbstractCommandMessage<ACLQuery>
{
  public static class Response implements Message<Response>, ResultMessage, ResultList
  {
    private static final String MESSAGE_TAG = "response";
    private Result result = new Result();

    private List<String> changeIds = new ArrayList<String>();
    
    /**
     * Each addACLs call appends one group. Groups keep insertion order, and toProto writes each
     * one as its own ACLList entry.
     */
    private List<List<ACL>> acls = new ArrayList<List<ACL>>();
    
    public Response()
    {
    }
    
    public Response(Collection<ACL> acls)
    {
      addACLs(acls);
    }
    
    public Response addACLs(Collection<ACL> acls)
    {
      // Copies the collection into a new list, so later changes to the caller's collection do not
      // alter this group.
      this.acls.add(new ArrayList<ACL>(acls));
      return this;
    }
    
    public List<List<ACL>> getACLs()
    {
      return acls;
    }
    
    public List<ACL> getACLs(int index)
    {
      // An index past the end yields a new empty list instead of throwing; for example, with two
      // groups, index 2 returns an empty list. A negative index still reaches get and throws.
      return index < acls.size() ? acls.get(index) : new ArrayList<ACL>();
    }

    public Response addChangeId(String changeId)
    {
      changeIds.add(changeId);
      return this;
    }
    
    public List<String> getChangeIds()
    {
      return changeIds;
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
      // Counts groups, not ACLs: a single added empty group makes this return false.
      return acls.isEmpty();
    }
    
    @Override
    public String getMessageTag()
    {
      return MESSAGE_TAG;
    }

    @Override
    public ProtoACL.QueryResponse.Builder toProto()
    {
      ProtoACL.QueryResponse.Builder builder = ProtoACL.QueryResponse.newBuilder();
      builder.setResult(result.toProto());
      builder.addAllChangeIds(changeIds);
      
      for(Collection<ACL> aclList : acls)
      {
        ProtoACL.ACLList.Builder aclBuilder = ProtoACL.ACLList.newBuilder();
        for(ACL acl : aclList)
        {
          aclBuilder.addValues(acl.toProto());
        }
        builder.addAcls(aclBuilder);
      }
      
      return builder;
    }

    @Override
    public Response fromProto(byte[] bytes) throws InvalidProtocolBufferException
    {
      ProtoACL.QueryResponse pb = ProtoACL.QueryResponse.parseFrom(bytes);
      
      result = new Result().fromProto(pb.getResult().toByteArray());
      
      changeIds.clear();
      changeIds.addAll(pb.getChangeIdsList());
      
      acls.clear();
      for(ProtoACL.ACLList aclList : pb.getAclsList())
      {
        List<ACL> list = new ArrayList<ACL>();
        for(ProtoACL.ACL acl : aclList.getValuesList())
        {
          list.add(new ACL().fromProto(acl.toByteArray()));
        }
        acls.add(list);
      }
      return this;
    }
  }
  
  private static final String MESSAGE_TAG = "query";
  private Name name = null;
  private String userName = null;
  private List<String> changeIds = new ArrayList<String>();


  public ACLQuery()
  {
  }

  public ACLQuery(Name name)
  {
    this.name = name;
  }
  
  public ACLQuery(Name name, List<String> changeIds)
  {
    this.name = name;
    // A null list leaves changeIds empty; otherwise the ids are copied in.
    if(changeIds != null)
    {
      this.changeIds.addAll(changeIds);
    }
  }
  
  public Name getName()
  {
    return name;
  }
  
  public ACLQuery setName(Name name)
  {
    this.name = name;
    return this;
  }
  
  public String getUserName()
  {
    return userName;
  }
  
  public ACLQuery setUserName(String userName)
  {
    this.userName = userName;
    return this;
  }
  
  public ACLQuery addChangeId(String changeId)
  {
    changeIds.add(changeId);
    return this;
  }
  
  public List<String> getChangeIds()
  {
    return changeIds;
  }

  @Override
  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoACL.Query.Builder toProto()
  {
    ProtoACL.Query.Builder builder = ProtoACL.Query.newBuilder();
    
    builder.setClientId(clientId);

    if(name != null)
    {
      builder.setName(name.toProto());
    }
    
    // Null and empty user names are both left unset, so an empty string comes back from fromProto
    // as null.
    if(!StringUtils.isNullOrEmpty(userName))
    {
      builder.setUserName(userName);
    }
    // Of the inherited fields, only clientId is written; changeGroup is not part of the query
    // proto.
    builder.addAllChangeIds(changeIds);
    
    return builder;
  }

  @Override
  public ACLQuery fromProto(byte[] bytes) throws InvalidProtocolBufferException
  {
    ProtoACL.Query pb = ProtoACL.Query.parseFrom(bytes);
    
    clientId = pb.getClientId();
    name = pb.hasName() ? new Name(pb.getName()) : null;
    userName = pb.hasUserName() ? pb.getUserName() : null;
    // Clearing before addAll keeps fromProto from merging the parsed ids into ids already held.
    changeIds.clear();
    changeIds.addAll(pb.getChangeIdsList());
    
    return this;
  }
}
