/*
 * Implemented by responses to report whether their result list is empty.
 */
package com.melrelix.messaging.message;

public interface ResultList {

	public boolean isEmpty();
	
}
