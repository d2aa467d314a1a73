/*
 * Implemented by responses that carry a Result for their command.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;

public interface ResultMessage {
	
  public Result getResult();
	
}
