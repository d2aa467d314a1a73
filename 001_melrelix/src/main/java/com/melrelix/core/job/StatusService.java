package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;

/**
 ** The StatusService defines the abstract methods required for handling the persistence of Statuses.
 */
public abstract class StatusService extends Service {
  /**
   ** The status service to load: a name (e.g. "JDBC" for com.melrelix.service.jdbc.JDBCStatusService)
   ** or a class name; empty for none.
   */
  @StringConfig.Annotation
  public static final String CONFIG_STATUS_SERVICE = "melrelix.status.service";

  /**
   ** Returns the defined StatusService or null if there isn't one defined.
   */
  public static StatusService getService(HazelcastInstance hazelcast) throws ServiceException {
    // Returns null when the resolved class name is null or empty. Otherwise the class is loaded by
    // name and created with its no-argument constructor, and each loading failure is rethrown as a
    // ServiceException.
    StatusService service = null;
    String serviceName = (String) Configs.get("melrelix.status.service");
    String className = Service.getClassName(serviceName, Service.Type.STATUS);
    if (!StringUtils.isNullOrEmpty(className)) {
      Class<StatusService> clazz;
      try {
        clazz = (Class<StatusService>) Class.forName(className);
      }
      catch (ClassNotFoundException | NoClassDefFoundError e) {
        throw new ServiceException(Localise.format("Status service class does not exist - %s", className));
      }
      catch (ClassCastException e) {
        throw new ServiceException(Localise.format("class does not implement StatusService - %s", className));
      }
      try {
        service = clazz.newInstance();
        // Configs are added only after the instance is created, so a constructor failure registers
        // none.
        Configs.addConfigs(clazz);
      }
      catch (Exception e) {
        throw new ServiceException(Localise.format("could not load status service %s - %s", className, e.getMessage()), e);
      }
      // The Hazelcast instance is set before connect is called.
      service.setHazelcast(hazelcast);
      service.connect();
    }
    return service;
  }

  /**
   ** Creates a StatusService object.
   */
  protected StatusService(String name) {
    super(Service.Type.STATUS, name, true);
  }

  abstract public Status getStatus(Name name, long timestamp, boolean includeOutput);

  abstract public List<Status> getStatuses(Name name, long limit, long length);

  abstract public List<Status> getStatuses();

  abstract public void saveStatus(Status status);

  abstract public int removeStatuses(long timestamp);

  abstract public int removeStatuses(Name name, long timestamp);
}
