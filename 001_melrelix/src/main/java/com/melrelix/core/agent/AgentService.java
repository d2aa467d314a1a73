package com.melrelix.core.agent;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.HazelcastInstance;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.Logger;

/**
 * The agent service abstract. Used for communicating with different agents.
 *
 */
public abstract class AgentService extends Service {
	/**
	 * The agent service listener.
	 */
	public interface Listener {
		public void agentException(ServiceException exception);
		public void agentUpdate(Status status);
	}

	static Logger logger = LogUtils.getLogger(AgentService.class);

	/**
	 * The agent service to load: a name (e.g. "Kubernetes" for
	 * com.melrelix.service.kubernetes.KubernetesAgentService) or a class name; empty for none. It
	 * can be given per OS.
	 */
	@StringConfig.Annotation
	public static final String CONFIG_AGENT_SERVICE = "melrelix.agent.service";

	/**
	 * Created once, on the first successful load. Later calls return it and ignore their hazelcast
	 * argument.
	 */
	private static AgentService service = null;

	/**
	 * Factory for creating the agent service.
	 * @param hazelcast The embedded hazelcast instance.
	 * @return The agent service.
	 * @throws ServiceException
	 */
	public static AgentService getService(HazelcastInstance hazelcast) throws ServiceException {
		if( service == null ) {
			// When no class name is configured, null is returned and the next call tries again.
			String className = getClassName((String)Configs.get("melrelix.agent.service", Program.getOs()), Service.Type.AGENT);
			if( !StringUtils.isNullOrEmpty(className) ) {
				Class<AgentService> clazz;
				@SuppressWarnings("unchecked")
				Constructor<AgentService> constructor;

				try {
					clazz = (Class<AgentService>)Class.forName(className);
				}
				catch( ClassNotFoundException | NoClassDefFoundError ex ) {
					throw new ServiceException(Localise.format("agent service class does not exist - %s", className));
				}
				catch( ClassCastException ex ) {
					throw new ServiceException(Localise.format("class does not implement AgentService - %s", className));
				}
				
				try {
					// A constructor taking the HazelcastInstance is preferred, and only on this
					// path are the class's own config settings added.
					constructor = clazz.getConstructor(HazelcastInstance.class);
					service = constructor.newInstance(hazelcast);
					// add any agent service specific config settings
					Configs.addConfigs(clazz);
				}
				catch( NoSuchMethodException ex1 ) {
					// Falls back to the no-argument constructor. If that also fails, its own error is
					// reported.
					try {
						service = clazz.newInstance();
					}
					catch( Exception ex2 ) {
						throw new ServiceException(Localise.format("could not load agent service %s - %s", className, ex2.getMessage()), ex2);
					}
				}
				catch( InvocationTargetException ex ) {
					// Reports the exception thrown inside the constructor rather than the
					// reflective wrapper.
					throw new ServiceException(Localise.format("could not load agent service %s - %s", className, ex.getCause().getMessage()));
				}
				catch( Exception ex ) {
					throw new ServiceException(Localise.format("could not load agent service %s - %s", className, ex.getMessage()), ex);
				}

				// If connect throws, the instance is cleared so the next call tries again.
				try {
					service.connect();
				}
				catch( Throwable ex ) {
					service = null;
					throw ex;
				}
			}
		}
		return service;
	}

	/**
	 * Close the agent connection.
	 * @throws ServiceException
	 */
	public abstract void close() throws ServiceException;

	/**
	 * Execute the specified job command.
	 * @param command The job command.
	 * @throws ServiceException
	 */
	public abstract void execute(JobExecute command) throws ServiceException;

	/**
	 * null means no listener, and notifications are then dropped.
	 */
	protected Listener listener = null;

	/**
	 * Constructor.
	 * @param name The service name.
	 */
	protected AgentService(String name) {
		super(Type.AGENT, name, true);
	}

	/**
	 * @return The supported job type.
	 */
	public abstract Job.Type getJobType();
	
	/**
	 * Set the agent service listener.
	 * @param listener The listener.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Notify the listener that an agent exception has occurred.
	 * @param ex The agent exception.
	 */
	protected void notifyListener(ServiceException ex) {
		// Exceptions are always logged, whether or not a listener is set.
		logger.error(ex.getMessage());
		if( this.listener != null ) this.listener.agentException(ex);
	}

	/**
	 * Notify the listener that an agent job update has occurred.
	 * @param status The job status.
	 */
	protected void notifyListener(Status status) {
		if( this.listener != null ) this.listener.agentUpdate(status);
	}
}
