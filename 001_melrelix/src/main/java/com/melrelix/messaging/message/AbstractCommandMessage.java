/*
 * Holds the client id and change group shared by command messages. Subclasses read and write these
 * protected fields directly in their protobuf conversion. The setters return this typed as
 * CommandMessage, not as the subclass.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;

public abstract class AbstractCommandMessage<T extends Message<T>> implements CommandMessage<T>
{
  protected String clientId = null;
  protected int changeGroup = 0;
  
  @Override
  public String getClientId()
  {
    return clientId;
  }
  
  @Override
  public CommandMessage<T> setClientId(String clientId)
  {
    this.clientId = clientId;
    return this;
  }

  @Override
  public int getChangeGroup()
  {
    return changeGroup;
  }

  @Override
  public CommandMessage<T> setChangeGroup(int group)
  {
    changeGroup = group;
    return this;
  }
}
