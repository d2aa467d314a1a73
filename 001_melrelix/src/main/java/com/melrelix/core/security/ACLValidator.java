/*
 * Answers access questions against two cluster-wide Hazelcast multimaps, one from Name to its ACL
 * entries and one from a group Name to its child names. One validator is cached per Hazelcast
 * instance name. Lookups by resource name walk up the name's group chain and stop at the nearest
 * name that has ACLs, falling back to the root name's ACLs. Per-user and existence queries are
 * sent as serializable Callables to cluster members. Each Callable reads its own member's map, and
 * the results are collected through Futures; any failure is logged, and the query returns false or
 * whatever results were already gathered.
 */
package com.melrelix.core.security;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.MultiMap;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Logger;

/**
 * Implementation of ACL validation using Hazelcast
 */
public class ACLValidator {

	final static Logger logger = LogUtils.getLogger(ACLValidator.class);

	/**
	 * Cache keyed by Hazelcast instance name; it is only used inside the synchronized getInstance,
	 * so concurrent first calls still create just one validator per instance.
	 */
	private static Map<String, ACLValidator> validators = new HashMap<String, ACLValidator>();

	public static synchronized ACLValidator getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		ACLValidator validator = validators.get(name);
		if (validator == null) {
			validator = new ACLValidator(hazelcast);
			validators.put(name, validator);
		}
		return validator;
	}

	private HazelcastInstance hazelcast;

	/**
	 * Distributed map from resource name to every ACL entry defined for it, with one entry for
	 * each user or role.
	 */
	private MultiMap<Name,ACL> acls;
	/**
	 * Distributed map from group name to its child names, read by getChildren.
	 */
	private MultiMap<Name,Name> aclGroups;

	protected ACLValidator(HazelcastInstance hazelcast) {
		this.hazelcast = hazelcast;
		this.acls = Hazelcast.getACLMap(hazelcast);
		this.aclGroups = Hazelcast.getACLGroupMap(hazelcast);
	}

	public Collection<ACL> getACLs() {
		return this.acls.values();
	}

	public Collection<Name> getACLNames() {
		return this.acls.keySet();
	}

	public Collection<ACL> getACLs(Name name) {
		return getACLs(name, true);
	}

	/**
	 * Returns the ACL set of the nearest name in the group chain that has any entries, without
	 * merging parent sets. For example, if a.b.c has none and a.b has some, a.b's entries are
	 * returned even if root has others. If nothing matches up to the top group, the root entries
	 * or an empty set are returned; with includeParent false, only the exact name is tried.
	 */
	public Collection<ACL> getACLs(Name name, boolean includeParent) {
		Name n = name;
		do {
			if (this.acls.containsKey(n)) {
				return this.acls.get(n);
			}
			if (!includeParent) {
				return new HashSet<ACL>();
			}
			n = n.getGroup();
		} while (n != null);

		Collection<ACL> c = this.acls.get(Name.ROOT);
		return c != null ? c : new HashSet<ACL>();
	}

	/**
	 * Each member scans only its own local keys, so each key's entries are gathered once, and the
	 * per-member lists are concatenated.
	 */
	public Collection<ACL> getACLs(User user) {

		List<ACL> userAcls = new ArrayList<ACL>();

		IExecutorService executor = this.hazelcast.getExecutorService("UserACLs");
		try {
			// If any Future fails, the remaining members' results are skipped and the list
			// gathered so far is returned.
			for (Future<List<ACL>> acls : executor.submitToAllMembers(new UserACLs(new User(user))).values()) {
				userAcls.addAll(acls.get());
			}
		} catch (Exception e) {
			Localise.logError(logger, "Unexpected error getting ACls for user %1$s - %2$s", user.getName(), e.getMessage());
		}

		return userAcls;
	}

	public Collection<Name> getChildren(Name group) {
		return group != null ? Collections.unmodifiableCollection(this.aclGroups.get(group)) : new ArrayList<Name>();
	}

	/**
	 * Returns one synthetic ACL per stored name, keyed to the user's name, with the OR of every
	 * applicable entry's bits. For example, a user in role "ops" with entries ops:READ and
	 * everyone:WRITE gets value 9 (READ and WRITE).
	 */
	public Collection<ACL> getConsolidatedACLs(User user) {

		List<ACL> userAcls = new ArrayList<ACL>();

		IExecutorService executor = this.hazelcast.getExecutorService("ConsolidatedUserACLs");
		try {
			for (Future<List<ACL>> acls : executor.submitToAllMembers(new ConsolidatedUserACLs(new User(user))).values()) {
				userAcls.addAll(acls.get());
			}
		} catch (Exception e) {
			Localise.logError(logger, "Unexpected error getting consolidated ACls for user %1$s - %2$s", user.getName(), e.getMessage());
		}

		return userAcls;
	}

	public Collection<ACL> getACLs(Name name, User user) {
		return getACLs(name, user, ACL.Permission.ANY);
	}

	/**
	 * Filters the inherited set from getACLs(name) to the entries that grant this permission and
	 * apply to the user; the default ANY keeps entries holding any bit.
	 */
	public Collection<ACL> getACLs(Name name, User user, ACL.Permission permission) {

		List<ACL> userAcls = new ArrayList<ACL>();

		for (ACL acl : getACLs(name)) {
			if (acl.hasPermission(permission, user))  {
				userAcls.add(acl);
			}
		}

		return userAcls;
	}

	/**
	 * Runs on the member that owns the ACL's name, and needs an entry equal in name, user role and
	 * exact permission bits.
	 */
	public boolean hasACL(ACL acl) {
		IExecutorService executor = this.hazelcast.getExecutorService("ACLExists");
		try {
			return executor.<Boolean>submitToKeyOwner(new ACLExists(acl), acl.getName()).get();
		} catch (Exception e) {
			Localise.logError(logger, "Unexpected error checking if ACL %1$s exists - %2$s", acl.toString(), e.getMessage());
		}
		return false;
	}

	/**
	 * Checks only the exact name, with no group inheritance.
	 */
	public boolean hasACL(Name name) {
		return name != null && this.acls.containsKey(name);
	}

	/**
	 * Matches any entry for this user or role whatever its permissions; a null name returns false
	 * before the cluster is asked.
	 */
	public boolean hasACL(Name name, String userRole) {
		if (name == null) {
			return false;
		}
		IExecutorService executor = this.hazelcast.getExecutorService("NameRoleExists");
		try {
			return executor.<Boolean>submitToKeyOwner(new NameUserRoleExists(name, userRole), name).get();
		} catch (Exception e) {
			Localise.logError(logger, "Unexpected error checking if ACL %1$s:%2$s exists - %3$s", name.toString(), userRole, e.getMessage());
		}
		return false;
	}

	/**
	 * Admins are allowed everything; otherwise the nearest inherited ACL set decides. A closer
	 * name whose entries don't cover the user denies access even if a parent would allow it.
	 */
	public boolean hasPermission(User user, ACL.Permission permission, Name name) {

		// Test for master override
		if (user.hasRole(Role.ADMIN_NAME)) {
			return true;
		}

		return getACLs(name, user, permission).size() > 0;
	}

	/**
	 * Like the other Callables here, Hazelcast injects the executing member's instance through
	 * setHazelcastInstance before call runs, and the task travels as protobuf bytes through
	 * DataSerializable.
	 */
	private static class ACLExists implements Callable<Boolean>, HazelcastInstanceAware, DataSerializable {

		private transient HazelcastInstance hazelcast;
		private ACL acl;

		/**
		 * No-argument constructor that Hazelcast needs to create the task before readData fills
		 * it.
		 */
		@SuppressWarnings("unused")
		private ACLExists() {
		}

		public ACLExists(ACL acl) {
			this.acl = acl;
		}

		@Override
		public Boolean call() {
			MultiMap<Name,ACL> acls = Hazelcast.getACLMap(hazelcast);
			// Membership uses ACL.equals, so name, user role and permission bits must all match.
			return acls.get(acl.getName()).contains(acl);
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}

		@Override
		public void writeData(ObjectDataOutput out) throws IOException {
			out.writeByteArray(acl.toProto().build().toByteArray());
		}

		@Override
		public void readData(ObjectDataInput in) throws IOException {
			this.acl = new ACL().fromProto(in.readByteArray());
		}
	}

	private static class NameUserRoleExists implements Callable<Boolean>, HazelcastInstanceAware, DataSerializable {

		private transient HazelcastInstance hazelcast;
		private Name name;
		private String userRole;

		@SuppressWarnings("unused")
		private NameUserRoleExists() {
		}

		public NameUserRoleExists(Name name, String userRole) {
			this.name = name;
			this.userRole = userRole;
		}

		@Override
		public Boolean call() {
			MultiMap<Name,ACL> acls = Hazelcast.getACLMap(hazelcast);
			for (ACL acl : acls.get(name)) {
				if (acl.getUserRole().equals(userRole)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}

		/**
		 * readData must read the fields in this same order: the name bytes, then the UTF user
		 * role.
		 */
		@Override
		public void writeData(ObjectDataOutput out) throws IOException {
			out.writeByteArray(name.toProto().build().toByteArray());
			out.writeUTF(userRole);
		}

		@Override
		public void readData(ObjectDataInput in) throws IOException {
			this.name = new Name().fromProto(in.readByteArray());
			this.userRole = in.readUTF();
		}
	}

	private static class UserACLs implements Callable<List<ACL>>, HazelcastInstanceAware, DataSerializable {

		private transient HazelcastInstance hazelcast;
		private User user;

		@SuppressWarnings("unused")
		private UserACLs() {
		}

		public UserACLs(User user) {
			this.user = user;
		}

		@Override
		public List<ACL> call() {

			List<ACL> userAcls = new ArrayList<ACL>();

			MultiMap<Name,ACL> acls = Hazelcast.getACLMap(hazelcast);
			for (Name name : acls.localKeySet()) {
				for (ACL acl : acls.get(name)) {
					if (acl.hasPermission(ACL.Permission.ANY, user))  {
						userAcls.add(acl);
					}
				}
			}

			return userAcls;
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}

		@Override
		public void writeData(ObjectDataOutput out) throws IOException {
			out.writeByteArray(user.toProto().build().toByteArray());
		}

		@Override
		public void readData(ObjectDataInput in) throws IOException {
			this.user = new User().fromProto(in.readByteArray());
		}
	}

	private static class ConsolidatedUserACLs implements Callable<List<ACL>>, HazelcastInstanceAware, DataSerializable {

		private transient HazelcastInstance hazelcast;
		private User user;

		public ConsolidatedUserACLs() {
		}

		public ConsolidatedUserACLs(User user) {
			this.user = user;
		}

		@Override
		public List<ACL> call() {

			List<ACL> userAcls = new ArrayList<ACL>();

			MultiMap<Name,ACL> acls = Hazelcast.getACLMap(hazelcast);
			for (Name name : acls.localKeySet()) {
				// Starts with no permissions, so a name with no applicable entries still gives an
				// ACL with value 0.
				ACL userAcl = new ACL(name, user.getName());
				for (ACL acl : acls.get(name)) {
					if (acl.hasPermission(ACL.Permission.ANY, user))  {
						userAcl.addPermissions(acl.getValue());
					}
				}
				userAcls.add(userAcl);
			}

			return userAcls;
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}

		@Override
		public void writeData(ObjectDataOutput out) throws IOException {
			out.writeByteArray(user.toProto().build().toByteArray());
		}

		@Override
		public void readData(ObjectDataInput in) throws IOException {
			this.user = new User().fromProto(in.readByteArray());
		}
	}
}
