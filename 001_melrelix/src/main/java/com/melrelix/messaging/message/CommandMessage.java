/*
 * Contract for client-issued messages, exposing a client id and a change group with chaining
 * setters.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;

public interface CommandMessage<T extends Message<T>> extends Message<T> {
	String getClientId();
	CommandMessage<T> setClientId(String clientId);
	int getChangeGroup();
	CommandMessage<T> setChangeGroup(int changeGroup);
}
