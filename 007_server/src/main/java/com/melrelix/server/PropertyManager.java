package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.core.property.schemas.JobMode;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.message.PropertyList;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Changes the cluster-wide group properties; the lookups are inherited from PropertyValidator.
 * One manager per Hazelcast instance name.
 */
public class PropertyManager extends PropertyValidator implements Persist.Listener {
	static final Logger logger = LogUtils.getLogger(PropertyManager.class);

	private static Map<String, PropertyManager> managers = new HashMap<>();

	private DataManager data;
	private JobModeManager jobModeManager;

	public static synchronized PropertyManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();

		PropertyManager manager = managers.get(name);
		if (manager == null) {
			manager = new PropertyManager(hazelcast);
			managers.put(name, manager);
		}

		return manager;
	}

	protected PropertyManager(HazelcastInstance hazelcast) {
		super(hazelcast);

		data = DataManager.getInstance(hazelcast);
		jobModeManager = JobModeManager.getInstance(hazelcast);
	}

	/**
	 * Adds the property to its group or replaces the one of the same name. Returns false if nothing
	 * changed.
	 */
	public boolean setProperty(Property property) {
		boolean changed = data.addProperty(property);
		if (changed) {
			flushJobModes(property);
		}
		return changed;
	}

	public boolean deleteProperty(Property property) {
		boolean changed = data.removeProperty(property);
		if (changed) {
			flushJobModes(property);
		}
		return changed;
	}

	/**
	 * A ":job-mode" property sets the mode of the jobs in its group and below, and of a job of the
	 * group's own name.
	 */
	private void flushJobModes(Property property) {
		if (JobMode.NAME.equals(property.getName())) {
			jobModeManager.flushJob(property.getGroup());
			jobModeManager.flushGroup(property.getGroup());
		}
	}

	@Override
	public void messageLoaded(Name name, Message<?> message) {
		if (message instanceof PropertyList) {
			for (Property property : ((PropertyList) message).getValues()) {
				setProperty(property);
			}
		} else {
			Localise.logWarn(logger, "Unsupported message type %s", message.getClass().getName());
		}
	}
}
