/*
 * Reads properties held in a Hazelcast MultiMap keyed by group Name, keeping one validator per
 * Hazelcast instance name. Lookups can walk from a group up through its parent groups, and a
 * nearer group's property shadows a parent's property with the same name. hasProperty(group, name)
 * sends a serializable task to the cluster member that owns the group key and blocks until it
 * answers.
 */
package com.melrelix.core.property;

import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.MultiMap;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Logger;

public class PropertyValidator
{
	final static Logger logger = LogUtils.getLogger(PropertyValidator.class);
	
	/**
	 * Cache keyed by Hazelcast instance name; getInstance is synchronized so concurrent callers
	 * share one validator per name.
	 */
	private static Map<String, PropertyValidator> validators = new HashMap<>();
	public static synchronized PropertyValidator getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		PropertyValidator validator = validators.get(name);
		if (validator == null) {
			validator = new PropertyValidator(hazelcast);
			validators.put(name, validator);
		}
		return validator;
	}
	
	private HazelcastInstance hazelcast;
	private MultiMap<Name, Property> properties;
	
	protected PropertyValidator(HazelcastInstance hazelcast) {		
		this.hazelcast = hazelcast;
		properties = Hazelcast.getPropertyMap(hazelcast);
	}

	public Collection<Name> getPropertyNames() {
		return properties.keySet();
	}

	public Collection<Property> getProperties(Name group)
	{
		return getProperties(group, false);
	}

	/**
	 * Collects the group's own properties first, then adds each ancestor's only under names not
	 * yet present, so nearer values win. Each step goes to the parent group, and a root group
	 * steps to Name.ROOT; the walk ends at the root.
	 */
	public Collection<Property> getProperties(Name group, boolean includeParent)
	{
		Map<String, Property> m = new HashMap<>();
		
		if (properties.containsKey(group)) {
			for (Property property : properties.get(group))
				m.put(property.getName(), property);
		}
		
		if (includeParent) {
			Name parent = group;
			
			while (!parent.isRoot()) {
				parent = parent.isRootGroup() ? Name.ROOT : parent.getGroup();
				if (properties.containsKey(parent)) {
					// Uses the non-parent form so each ancestor contributes only its own
					// properties; the outer loop handles the climb.
					for (Property property : getProperties(parent))
						m.putIfAbsent(property.getName(), property);
				}
			}
		}
		
		return m.values();
	}
	
	/**
	 * Collects every property with this name from the group upward. addFirst places ancestors
	 * ahead, so the list runs from the outermost group to the given group. A root group steps to
	 * Name.ROOT, and a group that is both root group and root ends the walk.
	 */
	public Collection<Property> getProperties(Name group, String name)
	{
		LinkedList<Property> list = new LinkedList<>();
		
		while (group != null) {
			for (Property property : properties.get(group)) {
				if (property.getName().equals(name))
					list.addFirst(property);
			}
			
			group = group.isRootGroup()
				? group.isRoot() ? null : Name.ROOT
				: group.getGroup();
		}
		
		return list;
	}
	
	/**
	 * Returns the nearest definition, because the parent walk lets the group's own property shadow
	 * its parents; returns null if none exists.
	 */
	public Property getProperty(Name group, String name)
	{
		for (Property property : getProperties(group, true)) {
			if (property.getName().equals(name))
				return property;
		}
		
		return null;
	}
	
	public boolean hasProperty(Name group)
	{
		// Checks only whether the group key is present in the local map view, without contacting
		// the key owner.
		return group != null && properties.containsKey(group);
	}
	
	/**
	 * The check runs on the member that owns the group key. Any failure is logged and thrown as an
	 * IllegalStateException.
	 */
	public boolean hasProperty(Name group, String name)
	{
		// A null group returns false without contacting the cluster.
		if (group == null)
			return false;
		
		IExecutorService executor = hazelcast.getExecutorService(GroupNameExists.needName);
		try {
			return (boolean)executor.submitToKeyOwner(new GroupNameExists(group, name), group).get();
		}
		catch (Exception e) {
			// Restores the interrupt flag that catching InterruptedException clears, before
			// rethrowing.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			logger.error(GroupNameExists.needDescription, group.toString(), name, e.getMessage());
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Task run on the key owner. The private no-argument constructor lets the serializer create an
	 * empty instance for readData to fill. Hazelcast injects the instance through
	 * setHazelcastInstance on the executing member; the field is transient and is not serialized.
	 * needName also names the executor service.
	 */
	private static class GroupNameExists
	implements Callable<Boolean>, HazelcastInstanceAware, DataSerializable {
		final static String
			needName = GroupNameExists.class.getSimpleName(),
			needDescription = "unexpected error checking in Property {}:{} exists - {}";
		
		private transient HazelcastInstance hazelcast;
		
		private Name group;
		private String name;
		
		private GroupNameExists() {
		}
		
		public GroupNameExists(Name group, String name) {
			this.group = group;
			this.name = name;
		}
		
		@Override
		public Boolean call() {
			MultiMap<Name, Property> properties = Hazelcast.getPropertyMap(hazelcast);
			for (Property property : properties.get(group)) {
				if (property.getName().equals(name))
					return true;
			}
			return false;
		}
		
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}
		
		public void writeData(ObjectDataOutput out) throws IOException {
			// The group travels as protobuf bytes, then the name; readData must read them back in
			// the same order.
			out.writeByteArray(group.toProto().build().toByteArray());
			out.writeUTF(name);
		}
		
		public void readData(ObjectDataInput in) throws IOException {
			group = new Name().fromProto(in.readByteArray());
			name = in.readUTF();
		}
	}
}
