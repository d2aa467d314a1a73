/*
 * Keeps two cluster-shared Hazelcast multimaps for one Hazelcast instance: host ACLs keyed by user
 * role, and protected host or user names keyed by their type. getInstance caches one manager per
 * instance name. initDefaults seeds both maps from config. The setters and deletes lowercase
 * protected names, so names differing only in case map to one entry.
 */
package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.HostACLValidator;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostACLManager extends HostACLValidator {
	/**
	 * The host names, separated by spaces, that only a host ACL naming them exactly gives access
	 * to, not a wildcard. They seed the protected hosts while there are none.
	 */
	@StringConfig.Annotation()
	public static final String CONFIG_PROTECTED_HOSTS = "melrelix.protected.hosts";

	/**
	 * The user names, separated by spaces, that only a host ACL naming them exactly gives access
	 * to, not a wildcard. They seed the protected users while there are none.
	 */
	@StringConfig.Annotation(defaultValue = "root")
	public static final String CONFIG_PROTECTED_USERS = "melrelix.protected.users";

	/**
	 * Protect the user that runs the server as well.
	 */
	@BooleanConfig.Annotation(defaultValue = true, startup = true)
	public static final String CONFIG_PROTECT_PROCESS_USER = "MELRELIX_PROTECT_PROCESS_USER";

	static {
		// Registers the config definitions above when the class loads, so initDefaults can read
		// them with their defaults.
		Configs.addConfigs(HostACLManager.class);
	}

	/**
	 * Keyed by Hazelcast instance name and only touched inside the synchronized getInstance.
	 */
	private static Map<String, HostACLManager> managers = new HashMap<>();

	private MultiMap<String, HostACL> acls;
	private MultiMap<Protected.Type, String> protectedNames;

	public static synchronized HostACLManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();

		HostACLManager manager = managers.get(name);
		if (manager == null) {
			manager = new HostACLManager(hazelcast);
			managers.put(name, manager);
		}

		return manager;
	}

	protected HostACLManager(HazelcastInstance hazelcast) {
		super(hazelcast);

		acls = Hazelcast.getACLHostMap(hazelcast);
		protectedNames = Hazelcast.getProtectedNames(hazelcast);
	}

	/**
	 * Seeds protected hosts and users only while that type has no entries. The process user and
	 * the two everyone-role ACLs are put on every call. A put that adds nothing returns false and
	 * counts zero. For example, with no protected users and the default "root", one user is added
	 * and the method returns true.
	 */
	public boolean initDefaults() {
		int changes = 0;

		if (protectedNames.get(Protected.Type.HOST).isEmpty()) {
			// The config value is split into separate names and each is lowercased before it is
			// stored.
			for (String hostName : StringUtils.split((String) Configs.get("melrelix.protected.hosts"))) {
				changes += protectedNames.put(Protected.Type.HOST, hostName.toLowerCase()) ? 1 : 0;
			}
		}

		if (protectedNames.get(Protected.Type.USER).isEmpty()) {
			for (String userName : StringUtils.split((String) Configs.get("melrelix.protected.users"))) {
				changes += protectedNames.put(Protected.Type.USER, userName.toLowerCase()) ? 1 : 0;
			}
		}

		if (Boolean.TRUE.equals(Configs.get("MELRELIX_PROTECT_PROCESS_USER"))) {
			changes += protectedNames.put(Protected.Type.USER, Program.getUserName().toLowerCase()) ? 1 : 0;
		}

		HostACL acl = new HostACL((String)Configs.get("melrelix.everyone.role.name"),
				String.format("*@%1$s", "example.com"));
		changes += acls.put(acl.getUserRole(), acl) ? 1 : 0;

		acl = new HostACL((String)Configs.get("melrelix.everyone.role.name"),
				String.format("*@*.%1$s", "example.com"));
		changes += acls.put(acl.getUserRole(), acl) ? 1 : 0;

		return changes > 0;
	}

	public boolean setACL(HostACL acl) {
		return acls.put(acl.getUserRole(), acl);
	}

	public Collection<HostACL> getACLs() {
		return acls.values();
	}

	public boolean deleteACL(HostACL acl) {
		return acls.remove(acl.getUserRole(), acl);
	}

	public boolean setProtected(Protected name) {
		return protectedNames.put(name.getType(), name.getValue().toLowerCase());
	}

	public boolean deleteProtected(Protected name) {
		return protectedNames.remove(name.getType(), name.getValue().toLowerCase());
	}

	/**
	 * Builds a new list from the stored names, which are lowercase when added through this class.
	 */
	public Collection<Protected> getProtected(Protected.Type type) {
		List<Protected> values = new ArrayList<>();
		for (String value : protectedNames.get(type)) {
			values.add(new Protected(type, value));
		}
		return values;
	}
}
