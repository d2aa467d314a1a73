/*
 * Keeps jobs, calendars, ACLs and properties in Hazelcast maps, together with a tree of group
 * names built from the items' names. Each add or remove files the item's name under its parent in
 * that kind's group index (aclGroups, calendarGroups, jobGroups, propertyGroups), which in turn
 * links the parent into the shared groups tree up to Name.ROOT. Removals prune groups that no
 * longer hold anything, walking upward. One DataManager is cached per Hazelcast instance name, and
 * the maps it returns are the live distributed maps.
 */
package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataManager {

	/**
	 * Cache keyed by HazelcastInstance.getName(), read and written only inside the synchronized
	 * getInstance.
	 */
	private static Map<String, DataManager> managers = new HashMap<String, DataManager>();

	private MultiMap<Name, Name> groups;
	private MultiMap<Name, ACL> acls;
	private MultiMap<Name, Name> aclGroups;
	private IMap<Name, Calendar> calendars;
	private MultiMap<Name, Name> calendarGroups;
	private IMap<Name, Job> jobs;
	private MultiMap<Name, Name> jobGroups;
	private MultiMap<Name, Property> properties;
	private MultiMap<Name, Name> propertyGroups;

	/**
	 * Synchronized so that concurrent first calls for one instance name build and cache a single
	 * manager; later calls with any instance of the same name get that cached manager.
	 */
	public synchronized static DataManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		DataManager manager = managers.get(name);
		
		if (manager == null) {
			manager = new DataManager(hazelcast);
			managers.put(name, manager);
		}
		
		return manager;
	}

	private DataManager(HazelcastInstance hazelcast) {
		groups = Hazelcast.getGroupTreeMap(hazelcast);
		acls = Hazelcast.getACLMap(hazelcast);
		aclGroups = Hazelcast.getACLGroupMap(hazelcast);
		calendars = Hazelcast.getCalendarMap(hazelcast);
		calendarGroups = Hazelcast.getCalendarGroupMap(hazelcast);
		jobs = Hazelcast.getJobMap(hazelcast);
		jobGroups = Hazelcast.getJobGroupMap(hazelcast);
		properties = Hazelcast.getPropertyMap(hazelcast);
		propertyGroups = Hazelcast.getPropertyGroupMap(hazelcast);
	}
	
	/**
	 * Returns a localised message explaining why the name is taken, or null when creation is
	 * allowed; the parent must then pass canCreateGroup.
	 */
	public String canCreate(Name name) {
		if (jobs.containsKey(name) || calendars.containsKey(name) || groups.containsKey(name) || jobGroups.containsKey(name) || calendarGroups.containsKey(name)) {
			return Localise.format("%s already exists", name);
		}
		
		return canCreateGroup(name.getGroup());
	}

	/**
	 * A null group, meaning a name with no parent, always passes; a parent fails only when it is
	 * itself a job or calendar.
	 */
	public String canCreateGroup(Name group) {
		if  (group != null && (jobs.containsKey(group) || calendars.containsKey(group))) {
			return Localise.format("%s is not a group", group);
		}
			
		return null;
	}

	public boolean isGroup(Name name) {
		return groups.containsKey(name) || jobGroups.containsKey(name) || propertyGroups.containsKey(name) || aclGroups.containsKey(name) || calendarGroups.containsKey(name);
	}
	
	/**
	 * True when no index, the shared tree included, holds a key for this name; removeGroup relies
	 * on a MultiMap key vanishing once its last value is removed.
	 */
	public boolean isGroupEmpty(Name name) {
		return !groups.containsKey(name) && !jobGroups.containsKey(name) && !propertyGroups.containsKey(name) && !aclGroups.containsKey(name) && !calendarGroups.containsKey(name);
	}
	
	public MultiMap<Name, Name> getGroups() {
		return groups;
	}

	/**
	 * The previous ACL is looked up before the put, because afterwards getACL could return the new
	 * one. It is removed only if the put added a new pair, so re-adding an identical ACL changes
	 * nothing and returns false.
	 */
	public boolean addACL(ACL acl) {
		Name name = acl.getName();
		ACL previousAcl = getACL(name, acl.getUserRole());
		boolean added = acls.put(name, acl);
	 
		if (added) {
			addGroup(aclGroups, name);
	
			if (previousAcl != null) {
				acls.remove(name, previousAcl);
			}
		}
	 
		return added;
	}

	public ACL getACL(Name name, String userRole) {
		for (ACL acl : acls.get(name)) {
			if (acl.getUserRole().equals(userRole)) {
				return acl;
			}
		}

		return null;
	}

	/**
	 * Matches on name and user role only, so the stored ACL is removed even if other fields
	 * differ; the group entry goes once the name has no ACLs left.
	 */
	public boolean removeACL(ACL acl) {
		boolean removed = false;
		Name name = acl.getName();
		String userRole = acl.getUserRole();

		for (ACL a : acls.get(name)) {
			if (a.getUserRole().equals(userRole)) {
				removed = acls.remove(name, a);
				break;
			}
		}

		if (removed && !acls.containsKey(name)) {
			removeGroup(aclGroups, name);
		}

		return removed;
	}
	
	public MultiMap<Name, ACL> getACLs() {
		return acls;
	}
	
	/**
	 * IMap.put returns the previous value, so the group index is updated only when the name is
	 * new, not on replacement.
	 */
	public void addCalendar(Calendar calendar) {
		Name name = calendar.getName();
		if (calendars.put(name, calendar) == null) {
			addGroup(calendarGroups, name);
		}
	}

	public Calendar getCalendar(Name name) {
		return calendars.get(name);
	}
	
	public void removeCalendar(Name name) {
		if (calendars.remove(name) != null) {
			removeGroup(calendarGroups, name);
		}
	}
	
	public IMap<Name, Calendar> getCalendars() {
		return calendars;
	}
	
	/**
	 * Recursive walk down the groups tree: if groups maps A to B and calendarGroups maps B to C,
	 * getCalendars(A) returns {C}.
	 */
	public Set<Name> getCalendars(Name group) {
		Set<Name> values = new HashSet<Name>();
		if (calendarGroups.containsKey(group)) {
			values.addAll(calendarGroups.get(group));
		}
		
		Collection<Name> children = groups.get(group);
		if (children != null) {
			for (Name child : children) {
				values.addAll(getCalendars(child));
			}
		}
		
		return values;
	}
	
	public MultiMap<Name, Name> getCalendarGroups() {
		return calendarGroups;
	}
	
	public void addJob(Job job) {
		Name name = job.getName();
		if (jobs.put(name, job) == null) {
			addGroup(jobGroups, name);
		}
	}

	public Job getJob(Name name) {
		return jobs.get(name);
	}
	
	public void removeJob(Name name) {
		if (jobs.remove(name) != null) {
			removeGroup(jobGroups, name);
		}
	}
	
	public IMap<Name, Job> getJobs() {
		return jobs;
	}
	
	/**
	 * Same walk as getCalendars(Name), over jobGroups.
	 */
	public Set<Name> getJobs(Name group) {
		Set<Name> values = new HashSet<Name>();
		if (jobGroups.containsKey(group)) {
			values.addAll(jobGroups.get(group));
		}
		
		Collection<Name> children = groups.get(group);
		if (children != null) {
			for (Name child : children) {
				values.addAll(getJobs(child));
			}
		}
		
		return values;
	}
	
	public MultiMap<Name, Name> getJobGroups() {
		return jobGroups;
	}
	
	/**
	 * Properties are stored per group and unique by name within it. The addGroup flag is taken
	 * before any removal, so replacing a group's only property does not file the group again.
	 */
	public boolean addProperty(Property property) {
		Name group = property.getGroup();
		if (group == null) {
			return false;
		}
		
		boolean addGroup = !properties.containsKey(group);
		if (!addGroup) {
			String name = property.getName();
			for (Property p : properties.get(group)) {
				if (name.equals(p.getName())) {
					if (property.equals(p)) {
						return false;
					}
					
					properties.remove(group, p);
					break;
				}
			}
		}
		
		boolean added = properties.put(group, property);
		if (addGroup) {
			addGroup(propertyGroups, group);
		}
		
		return added;
	}

	/**
	 * Matches by name within the group only; returns false when the property has no group or no
	 * such name is stored.
	 */
	public boolean removeProperty(Property property) {
		Name group = property.getGroup();
		if (group == null) {
			return false;
		}
		
		boolean removed = false;
		
		if (properties.containsKey(group)) {
			String name = property.getName();
			for (Property p : properties.get(group)) {
				if (name.equals(p.getName())) {
					properties.remove(group, p);
					removed = true;
					break;
				}
			}
		}
		
		if (removed && !properties.containsKey(group)) {
			removeGroup(propertyGroups, group);
		}
		
		return removed;
	}

	public MultiMap<Name, Property> getProperties() {
		return properties;
	}

	/**
	 * Root-level names are filed under Name.ROOT; the parent is linked into the shared tree only
	 * when the pair is new, so repeated adds stop here.
	 */
	private void addGroup(MultiMap<Name, Name> groups, Name name) {
		if (!name.equals(Name.ROOT)) {
			Name group = name.isRootGroup() ? Name.ROOT : name.getGroup();
			if (groups.put(group, name)) {
				addGroup(group);
			}
		}
	}

	/**
	 * Links the parent in first when it has no children yet, recursing until a known ancestor or a
	 * name with no parent, which goes under ROOT.
	 */
	private void addGroup(Name name) {
		Name group = name.getGroup();
		if (group != null) {
			if (!groups.containsKey(group)) {
				addGroup(group);
			}

			groups.put(group, name);
		} else if (!name.equals(Name.ROOT)) {
			groups.put(Name.ROOT, name);
		}
	}

	/**
	 * Once the parent has no entries left in this index, tries to prune it from the shared tree,
	 * except for ROOT.
	 */
	private void removeGroup(MultiMap<Name, Name> groups, Name name) {
		Name group = name.isRootGroup() ? Name.ROOT : name.getGroup();
		groups.remove(group, name);
	
		if (!group.equals(Name.ROOT) && !groups.containsKey(group)) {
			removeGroup(group);
		}
	}

	/**
	 * Removes the name from the tree only if nothing is filed under it in any index, then repeats
	 * for its parent.
	 */
	private void removeGroup(Name name) {
		if (name.equals(Name.ROOT)) {
			return;
		}

		if (isGroupEmpty(name)) {
			Name group = name.isRootGroup() ? Name.ROOT : name.getGroup();
			groups.remove(group, name);

			if (!group.equals(Name.ROOT) && !groups.containsKey(group)) {
				removeGroup(group);
			}
		}
	}

}
