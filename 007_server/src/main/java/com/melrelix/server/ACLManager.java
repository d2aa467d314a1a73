package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.ACLValidator;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.message.ACLList;
import com.hazelcast.core.HazelcastInstance;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Changes the cluster-wide ACLs; the checks are inherited from ACLValidator. One manager per
 * Hazelcast instance name.
 */
public class ACLManager extends ACLValidator implements Persist.Listener {
	static final Logger logger = LogUtils.getLogger(ACLManager.class);

	private static Map<String, ACLManager> managers = new HashMap<>();

	private DataManager data;

	public static synchronized ACLManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();

		ACLManager manager = managers.get(name);
		if (manager == null) {
			manager = new ACLManager(hazelcast);
			managers.put(name, manager);
		}

		return manager;
	}

	protected ACLManager(HazelcastInstance hazelcast) {
		super(hazelcast);

		data = DataManager.getInstance(hazelcast);
	}

	/**
	 * Adds the ACL or replaces the one for the same user or role. Returns false if nothing changed.
	 */
	public boolean setACL(ACL acl) {
		return data.addACL(acl);
	}

	public boolean deleteACL(ACL acl) {
		return data.removeACL(acl);
	}

	/**
	 * A finished source job may start the target only if every user or role that may execute the
	 * source may also execute the target, so that no one starts the target through the source.
	 */
	public boolean canTrigger(Name source, Name target) {
		Collection<ACL> targetAcls = getACLs(target);

		for (ACL acl : getACLs(source)) {
			if (acl.hasPermission(ACL.Permission.EXECUTE) && !canExecute(targetAcls, acl.getUserRole())) {
				return false;
			}
		}

		return true;
	}

	private static boolean canExecute(Collection<ACL> acls, String userRole) {
		for (ACL acl : acls) {
			if (acl.hasPermission(ACL.Permission.EXECUTE)
				&& (acl.getUserRole().equals(userRole) || acl.getUserRole().equals(Role.EVERYONE_NAME))) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void messageLoaded(Name name, Message<?> message) {
		if (message instanceof ACLList) {
			for (ACL acl : ((ACLList) message).getValues()) {
				setACL(acl);
			}
		} else {
			Localise.logWarn(logger, "Unsupported message type %s", message.getClass().getName());
		}
	}
}
