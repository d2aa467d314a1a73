/*
 * Marks a message that exposes a Name through getPersistName, on top of Message.
 */
package com.melrelix.messaging;

import com.melrelix.core.Name;

public interface PersistMessage<T extends Message<T>> extends Message<T> 
{
    public Name getPersistName();
}
