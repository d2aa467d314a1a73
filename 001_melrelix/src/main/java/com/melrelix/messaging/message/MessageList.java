/*
 * Base for persistable messages that hold a name and a sorted set of values of one message type;
 * the name doubles as the persist name.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.PersistMessage;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public abstract class MessageList<T extends Message<T>, V extends Message<V>> implements PersistMessage<T> {
	public static final String MESSAGE_TAG = "acls";
	
	protected Name name;
	/**
	 * A TreeSet with no comparator, so V must be Comparable; values that compare equal are kept
	 * once, and iteration follows their natural order.
	 */
	protected Set<V> values = new TreeSet<V>();
	
	protected MessageList() {}
	public MessageList(Name name, Collection<V> values) {
		this.name = name; 
		// A null collection leaves the set empty instead of failing.
		if(values != null) this.values.addAll(values);
	}
	
	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public Name getPersistName() {
		return name;
	}
	
	public Set<V> getValues(){
		return values;
	}
}
