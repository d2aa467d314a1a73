/*
 * Marks a message that exposes a Name through getName, on top of Message.
 */
package com.melrelix.messaging;

import com.melrelix.core.Name;

public interface NamedMessage<T extends Message<T>> extends Message<T>
{
    public Name getName();
}
