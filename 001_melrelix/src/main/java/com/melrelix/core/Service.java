package com.melrelix.core;

import com.melrelix.core.config.PeriodConfig;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * The abstract core for all services.
 */
public abstract class Service {
  static final Logger logger = LogUtils.getLogger(Service.class);

  /** The service type. */
  public enum Type {
    AGENT     ("Agent"),
    CONFIG    ("Config"),
    STATUS    ("Status"),
    USER      ("User");

    private String suffix;


    private Type(String suffix) {
      this.suffix = suffix;
    }


    /**
     * Gets the suffix for the service type.
     *
     * @return The suffix.
     */
    public String getSuffix() {
      return suffix;
    }

  }

  /** Connect listener used to inform a user of the object that the service has connected. */
  public interface ConnectListener {
    void connected();
  }

  private static final String
    serviceClassFormat = "com.melrelix.service.%s.%s%sService"; // Arguments: service name, service name, service type mapped to a suffix.

  /** How often an agent service that could not connect tries again. */
  @PeriodConfig.Annotation(defaultValue = "2 minutes")
  public static final String CONFIG_AGENT_SERVICE_CONNECT_RETRY = "melrelix.agent.service.connect.retry";

  /** How often a status service that could not connect tries again. */
  @PeriodConfig.Annotation(defaultValue = "2 minutes")
  public static final String CONFIG_STATUS_SERVICE_CONNECT_RETRY = "melrelix.status.service.connect.retry";

  /** How often a user service that could not connect tries again. */
  @PeriodConfig.Annotation(defaultValue = "2 minutes")
  public static final String CONFIG_USER_SERVICE_CONNECT_RETRY = "melrelix.user.service.connect.retry";

  /** How often a service of any other type that could not connect tries again. */
  @PeriodConfig.Annotation(defaultValue = "2 minutes")
  public static final String CONFIG_DEFAULT_SERVICE_CONNECT_RETRY = "melrelix.default.service.connect.retry";

  /** How long a disconnect waits for the thread still trying to connect to stop. */
  @PeriodConfig.Annotation(defaultValue = "10 seconds")
  public static final String CONFIG_SERVICE_DISCONNECT_TIMEOUT = "melrelix.service.disconnect.timeout";

  /**
   * These maps are shared by every Service instance. Retry periods are cached per type on first
   * use.
   */
  private static Map<Service.Type, Period>
    retryPeriods = Collections.synchronizedMap(new HashMap<Service.Type, Period>());
  /**
   * This map is keyed by type only, so two services of the same type replace each other's entry.
   * setHazelcast swaps it for the shared map.
   */
  private static Map<Service.Type, ServiceStatus>
    serviceStatuses = Collections.synchronizedMap(new HashMap<Service.Type, ServiceStatus>());

  private Service.Type
    type;
  private String
    name;
  private boolean
    canReconnect;
  /**
   * Holds the epoch milliseconds of the successful connection. 0 means not connected.
   */
  private volatile long
    connected = 0;
  /**
   * Non-null only while an attempt is in progress. It is set back to null on success, on a failed
   * attempt that is not retried and by a successful disconnect.
   */
  private volatile Connect
    connecting = null;
  private ConnectListener
    connectListener = null;


/**
 * The constructor, passing in the service type and whether the service can reconnect or not.
 *
 * @param type The service type.
 * @param name The service name. This might be blank.
 * @param canReconnect Whether trying to connect should be retried if the connection fails.
 */
protected Service(Type type, String name, boolean canReconnect) {
  this.type = type;
  this.name = name;
  this.canReconnect = canReconnect;
}


/**
 * Gets the type of the service.
 *
 * @return The service type.
 */
public Type getType() {
  return type;
}


/**
 * Gets the service name.
 *
 * @return The service name. Might be a blank string.
 */
public String getServiceName() {
  return name;
}


/**
 * If the Hazelcast instance is set for services then services can announce themselves to the pool.
 *
 * @param hazelcast The Hazelcast instance holding the shared service status map.
 */
public void setHazelcast(HazelcastInstance hazelcast) {
  // Entries recorded before the shared map was set are copied into it, so they survive the
  // replacement of the local map.
  Map<Type, ServiceStatus> tmpMap = new HashMap<Service.Type, ServiceStatus>(serviceStatuses);
  serviceStatuses = Hazelcast.getServiceStatusMap(hazelcast);
  for (ServiceStatus serviceStatus : tmpMap.values()) {
    serviceStatuses.put(serviceStatus.type, serviceStatus);
  }
}


/**
 * Sets the connect listener that will be informed the service has connected.
 *
 * @param connectListener The connect listener.
 */
public void setConnectListener(ConnectListener connectListener) {
  this.connectListener = connectListener;
}


/** This is called by services that need to be initialised only once. */
protected abstract void init() throws ServiceException;


/**
 * Gets whether the service connection has completed.
 *
 * @return {@code true} if the service has connected and is usable.
 */
public boolean isConnected() {
  return connected > 0;
}


/**
 * If the service is connected, then when it was connected.<br \>
 * <b>Note:</b> If {@link #isConnected} is false then this returned time millis value will make no sense.
 *
 * @return The time in milliseconds from the epoch that the service connected. 0 means the service has not
 * yet been connected.
 */
public long getConnected() {
  return connected;
}


/**
 * Connects to the service. This will attempt to connect to a service and if needed keep trying to reconnect depending
 * on how the service was configured.
 */
public synchronized void connect() throws ServiceException {
  // Repeat calls do nothing while connected or while a retry thread is still trying.
  if (connected > 0) {
    return;
  }
  if (connecting != null) {
    return;
  }
  connecting = new Connect();
  // The first attempt runs on the caller's thread, so a service that cannot reconnect gets its
  // ServiceException here.
  try {
    connecting.connect();
  } catch (ServiceException e) {
    connecting = null;
    throw e;
  }
  // The retry thread starts only after a failed first attempt by a service that can reconnect.
  if (connected == 0 && canReconnect) {
    connecting.start();
  }
}


/** Disconnects the service. If the service was already disconnected this has no effect.
 *
 * @return {@code true} if the service disconnected, {@code false} otherwise.
*/
public synchronized boolean disconnect() {
  // With no pending attempt, the service is marked disconnected directly. With one, it counts as
  // disconnected only once the retry thread has stopped.
  Connect pending = connecting;
  if (pending != null) {
    if (pending.disconnect()) {
      connected = 0;
      connecting = null;
    }
  } else {
    connected = 0;
  }
  if (connected == 0) {
    // The status entry is removed only on a successful disconnect. A retry thread that would not
    // stop leaves the entry in place.
    serviceStatuses.remove(type);
    Localise.logInfo(logger, "%1$s service %2$s disconnected", type.suffix, name);
  }
  return connected == 0;
}


/**
 * Gets the connection message. This will return an empty string if no connection attempt is in progress.
 *
 * @return The connection message.
 */
public String getConnectionMessage() {
  Connect pending = connecting;
  return pending != null ? pending.message : "";
}


/**
 * Gets the description for the service. This can be over written by child classes.
 *
 * @return The service description.
 */
public String getServiceDescription() {
  return "";
}


/**
 * Gets a service class name. If the service name does not contain a '.' then it is assumed
 * to only be a name and is converted to the class.
 *
 * @param serviceClass The name of the service. If the service contains a '.' then it is assumed
 *                     to be the full class name, otherwise just the name of the service and this
 *                     is converted into the full class name using {@link #serviceClassFormat}. For example,
 *                     'My' with the User type becomes {@code com.melrelix.service.my.MyUserService}.
 * @param serviceType The service type, whose suffix is used in the class name.
 *
 * @return The class name.
 */
public static String getClassName(String serviceClass, Service.Type serviceType) {
  String className = serviceClass;
  // Names containing a '.' are taken as full class names, and null or empty names are returned
  // unchanged. For example, 'Local' with AGENT gives
  // com.melrelix.service.local.LocalAgentService.
  if (!StringUtils.isNullOrEmpty(className) && !className.contains(".")) {
    className = String.format(serviceClassFormat, className.toLowerCase(), className, serviceType.suffix);
  }
  return className;
}


/**
 * Gets the retry period for a particular service type. Each service has its own configuration.<br \>
 * <b>Note</b>: The retry period is cached when it is first called and does not allow for the period to change afterwards.
 *
 * @param type The service type.
 *
 * @return The retry period associated the service type.
 */
private static Period getRetryPeriod(Service.Type type) {
  Period retryPeriod = retryPeriods.get(type);
  // The period is read from configuration once per type, so later configuration changes do not
  // affect retries.
  if (retryPeriod == null) {
    switch (type) {
      case AGENT      : retryPeriod = (Period) Configs.get("melrelix.agent.service.connect.retry");    break;
      case CONFIG     : retryPeriod = (Period) Configs.get("MELRELIX_CONFIG_SERVICE_CONNECT_RETRY"); break;
      case STATUS     : retryPeriod = (Period) Configs.get("melrelix.status.service.connect.retry");   break;
      case USER       : retryPeriod = (Period) Configs.get("melrelix.user.service.connect.retry");     break;
      default       :
        retryPeriod = (Period) Configs.get("melrelix.default.service.connect.retry");
        break;
    }
    retryPeriods.put(type, retryPeriod);
  }
  return retryPeriod;
}


/**
 * Used to connect to a service. This class is automatically created when needed and should not be used directly.
 */
private class Connect implements Runnable {
  private String
    message;
  private Period
    retryPeriod = getRetryPeriod(type);
  private boolean
    failed = false;
  private Thread
    connectThread = null;

  public void start() {
    // %S upper-cases its arguments, so a User service named main runs on a thread named
    // USER-MAIN-connector.
    connectThread = new Thread(this, String.format("%1$S-%2$S-connector", type.suffix, name));
    connectThread.start();
  }

  /**
   * Attempt to connect to a service.
   *
   * @return {@code true} if the service connected, {@code false} otherwise.
   *
   * @throws ServiceException On failure to connect when the service cannot reconnect.
   */
  public boolean connect() throws ServiceException {
    ServiceStatus serviceStatus = new ServiceStatus(type, name, getServiceDescription());
    // The status is published before init, so the map shows the service while it is still
    // connecting.
    serviceStatuses.put(type, serviceStatus);
    try {
      init();
      connected = System.currentTimeMillis();
      // Clearing connecting ends the attempt, so getConnectionMessage returns an empty string
      // afterwards.
      connecting = null;
      message = "";
      serviceStatus.connected = true;
      serviceStatus.message = "";
      // The status is put again after its fields change, since the shared map can hold a copy
      // rather than this object.
      serviceStatuses.put(type, serviceStatus);
      String msg = Localise.format("%1$s service %2$s connected", type.suffix, name);
      // A connection that follows earlier failures is logged as a warning, so the recovery stands
      // out.
      if (!failed) {
        logger.info(msg);
      } else {
        logger.warn(msg);
      }
      if (connectListener != null) {
        connectListener.connected();
      }
    } catch (ServiceException e) {
      // Without reconnect, the failure is recorded in the status and passed on to the caller.
      if (!canReconnect) {
        message = e.getMessage();
        serviceStatus.message = message;
        serviceStatuses.put(type, serviceStatus);
        throw e;
      }
      message = Localise.format("%1$s\nretrying every %2$s", e.getMessage(), retryPeriod.toString(true));
      serviceStatus.message = message;
      serviceStatuses.put(type, serviceStatus);
      String msg = Localise.format("%1$s service %2$s connect failed, retrying every %3$s - %4$s", type.suffix, getServiceName(),
                                   retryPeriod.toString(true), e.getMessage());
      // Only the first failure is logged as a warning. Later retries log at debug, so the warning
      // is not repeated every period.
      if (!failed) {
        logger.warn(msg);
        failed = true;
      } else {
        logger.debug(msg);
      }
    }
    return connected > 0;
  }


  /**
   * Attempts to disconnect the connect thread.
   *
   * @return {@code true} if the connect thread was not started, was disconnected, or was interrupted, {@code false} if the thread
   * is still running.
   */
  public boolean disconnect() {
    // run sets connectThread to null when it ends, so the thread is held here.
    Thread thread = connectThread;
    if (thread != null && thread.isAlive()) {
      thread.interrupt();
      try {
        Period timeout = (Period) Configs.get("melrelix.service.disconnect.timeout");
        // Waits at most the configured timeout.
        thread.join(timeout.getMilliseconds());
        if (!thread.isAlive()) {
          return true;
        }
        Localise.logError(logger, "Could not interrupt connect thread after %1$s", timeout.toString(true));
        return false;
      } catch (InterruptedException e2) {
        Localise.logError(logger, "Unexpectedly interrupted");
        Thread.currentThread().interrupt();
        // Being interrupted while waiting is treated as disconnected.
        return true;
      }
    }
    return true;
  }


  /**
   * Retries connecting every retry period until the service connects or the thread is interrupted.
   */
  @Override public void run() {
    while (connected == 0 && !Thread.interrupted()) {
      try {
        // Sleeps before each try because the first attempt already ran in Service.connect. An
        // interrupt during the sleep ends the loop.
        Thread.sleep(retryPeriod.getMilliseconds());
      } catch (InterruptedException e) {
        break;
      }
      try {
        connect();
      } catch (ServiceException e1) {
        Localise.logError(logger, "Unexpected exception - %s", e1.getMessage());
      }
    }
    // Clearing the thread lets a later disconnect see that no retry thread is running.
    connectThread = null;
  }

}

}
