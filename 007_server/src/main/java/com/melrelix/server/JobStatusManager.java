package com.melrelix.server;

import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.ServiceException;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.core.job.Trigger;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.MessageSerializer;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Logger;

/**
 * Keeps the current status of every job in the cluster-wide status map. Each member takes the
 * statuses that agents and jobs send on the job status queue and applies them to the run that is
 * active (the active map holds its start time). A finished run is saved to this member's status
 * service, if one is configured, and offered to the jobs listening for it.
 */
public class JobStatusManager {
	static final Logger logger = LogUtils.getLogger(JobStatusManager.class);

	private static Map<String, JobStatusManager> managers = new HashMap<>();

	private HazelcastInstance hazelcast;
	private JobManager jobManager;
	private JobListenerManager jobListenerManager;
	private IMap<Name, Job> jobs;
	private IMap<Name, Status> statuses;
	private IMap<Name, Long> activeJobs;
	private IQueue<Status> statusQueue;
	private StatusService statusService = null;
	private MessageSerializer serializer = new MessageSerializer();

	public static JobStatusManager getInstance(HazelcastInstance hazelcast) {
		return getInstance(hazelcast, null);
	}

	/**
	 * JobManager passes itself while it is being constructed. Without it the manager is looked up
	 * when first needed.
	 */
	public static synchronized JobStatusManager getInstance(HazelcastInstance hazelcast, JobManager jobManager) {
		String name = hazelcast.getName();

		JobStatusManager manager = managers.get(name);
		if (manager == null) {
			manager = new JobStatusManager(hazelcast, jobManager);
			managers.put(name, manager);
		} else if (manager.jobManager == null) {
			manager.jobManager = jobManager;
		}

		return manager;
	}

	private JobStatusManager(HazelcastInstance hazelcast, JobManager jobManager) {
		this.hazelcast = hazelcast;
		this.jobManager = jobManager;
		jobListenerManager = JobListenerManager.getInstance(hazelcast);
		jobs = Hazelcast.getJobMap(hazelcast);
		statuses = Hazelcast.getJobStatusMap(hazelcast);
		activeJobs = Hazelcast.getJobActiveMap(hazelcast);
		statusQueue = Hazelcast.getJobStatusQueue(hazelcast);

		try {
			statusService = StatusService.getService(hazelcast);
		} catch (ServiceException e) {
			Localise.logError(logger, "Could not load status service - %s", e.getMessage());
		}

		Thread thread = new Thread(this::takeStatuses, ThreadUtils.getName(JobStatusManager.class));
		thread.setDaemon(true);
		thread.start();
	}

	private JobManager getJobManager() {
		if (jobManager == null) {
			jobManager = JobManager.getInstance(hazelcast);
		}
		return jobManager;
	}

	public StatusService getStatusService() {
		return statusService;
	}

	/**
	 * A job without a stored status gets a new one for its mode.
	 */
	public Status getStatus(Name name) {
		Status status = statuses.get(name);
		if (status == null) {
			Job job = jobs.get(name);
			status = new Status(name, (job != null) ? job.getMode() : Job.Mode.ENABLED);
		}
		return status;
	}

	public Status getStatus(Job job) {
		Status status = statuses.get(job.getName());
		return (status != null) ? status : new Status(job.getName(), job.getMode());
	}

	/**
	 * The statuses of the jobs whose name or description matches, in name order; all jobs for a
	 * null filter.
	 */
	public Collection<Status> getStatuses(Filter filter) {
		Set<Status> set = new TreeSet<>();
		for (Job job : jobs.values()) {
			if ((filter == null) || filter.matches(job.getName()) || filter.matches(job.getDescription())) {
				set.add(getStatus(job));
			}
		}
		return set;
	}

	public void setStatus(Status status) {
		setStatus(status, false);
	}

	/**
	 * Stores the status. A STOPPED status ends a run: it is saved to the status service and
	 * offered to the listening jobs, and the job is shown again as SCHEDULED (with its next
	 * execution), WAITING, DISABLED or BYPASS as its mode and setup say, keeping the run's result.
	 * With dedupe, a status with the stored status's result and message changes nothing, so a
	 * repeated outcome is recorded once.
	 */
	public void setStatus(Status status, boolean dedupe) {
		Name name = status.getName();
		statuses.lock(name);
		try {
			if (dedupe) {
				Status current = statuses.get(name);
				if ((current != null) && (current.getResult() == status.getResult())
					&& Objects.equals(current.getMessage(), status.getMessage())) {
					return;
				}
			}
			boolean finished = (status.getState() == Status.State.STOPPED);
			Status stored = status;
			if (finished) {
				saveStatus(status);
				stored = (Status) serializer.duplicate(status);
			}
			statuses.put(name, refresh(stored));
			if (finished) {
				jobListenerManager.trigger(status);
			}
		} finally {
			statuses.unlock(name);
		}
	}

	/**
	 * STARTING begins a run: its start time is the status timestamp, recorded in the active map,
	 * and the trigger is kept for the run. STOPPING and KILLING keep the run's start time.
	 */
	public void setState(Name name, Status.State state, Trigger trigger) {
		statuses.lock(name);
		try {
			Status status = getStatus(name).setState(state);
			if (state == Status.State.STARTING) {
				status.setTrigger(trigger).updateTimestamp(true);
				activeJobs.put(name, status.getStartTimestamp());
			} else {
				status.updateTimestamp();
			}
			statuses.put(name, status);
		} finally {
			statuses.unlock(name);
		}
	}

	/**
	 * Records a missed execution. While the job is active its current status stays, and the miss
	 * is only saved to the status service.
	 */
	public void setMissed(Name name, String message, Trigger trigger, boolean dedupe) {
		Status status = new Status(name, Status.Result.MISSED).setMessage(message).setTrigger(trigger);
		statuses.lock(name);
		try {
			if (getStatus(name).isActive()) {
				saveStatus(status);
			} else {
				setStatus(status, dedupe);
			}
		} finally {
			statuses.unlock(name);
		}
	}

	public void remove(Name name) {
		statuses.remove(name);
		activeJobs.remove(name);
	}

	public void updateNextExecutionTime(Name name) {
		statuses.lock(name);
		try {
			statuses.put(name, getStatus(name).setNextExecution(getJobManager().getNextExecution(name)));
		} finally {
			statuses.unlock(name);
		}
	}

	private Status refresh(Status status) {
		Status.State state = status.getState();
		if ((state != Status.State.STOPPED) && (state != Status.State.SCHEDULED)) {
			return status;
		}
		Name name = status.getName();
		Job job = jobs.get(name);
		if (job == null) {
			return status;
		}
		if (job.getMode() != Job.Mode.ENABLED) {
			status.setMode(job.getMode());
		} else if (job.hasSchedule()) {
			Date nextExecution = getJobManager().getNextExecution(name);
			status.setNextExecution(nextExecution);
			if (nextExecution != null) {
				status.setState(Status.State.SCHEDULED);
			}
		} else if (job.hasCondition()) {
			status.setState(Status.State.WAITING);
		}
		return status;
	}

	private void saveStatus(Status status) {
		if (statusService != null) {
			try {
				statusService.saveStatus(status);
			} catch (Exception e) {
				Localise.logError(logger, e, "Could not save status of %1$s - %2$s", status.getName(), e.getMessage());
			}
		}
	}

	private void takeStatuses() {
		while (hazelcast.getLifecycleService().isRunning()) {
			try {
				update(statusQueue.take());
			} catch (InterruptedException | HazelcastInstanceNotActiveException e) {
				break;
			} catch (Exception e) {
				Localise.logError(logger, e, "Unexpected exception updating status - %s", e.getMessage());
			}
		}
	}

	/**
	 * Applies a status sent for the active run of a job, which it joins by the run's start time
	 * and trigger. An inactive status ends the run. Statuses of jobs with no active run are late
	 * and dropped, so a RUNNING taken after its STOPPED cannot revive the run.
	 */
	private void update(Status status) {
		Name name = status.getName();
		statuses.lock(name);
		try {
			Long startTimestamp = activeJobs.get(name);
			if (startTimestamp == null) {
				Localise.logDebug(logger, "Ignoring status of inactive job %1$s - %2$s", name, status);
				return;
			}
			Status current = getStatus(name);
			status.setStartTimestamp(startTimestamp).setNextExecution(current.getNextExecution());
			if (!status.hasTrigger()) {
				status.setTrigger(current.getTrigger());
			}
			if (status.isInactive()) {
				activeJobs.remove(name);
			}
			setStatus(status);
		} finally {
			statuses.unlock(name);
		}
	}

	/**
	 * Replaces the status service on every member with the one now configured.
	 */
	public void reloadService() throws ServiceException {
		UserManager.reloadService(hazelcast.getExecutorService("ReloadStatusService"), statusService != null,
				new ServiceStop(), new ServiceStart(), logger);
	}

	static class ServiceStop implements Callable<Boolean>, HazelcastInstanceAware, Serializable {
		private transient HazelcastInstance hazelcast;

		@Override
		public Boolean call() {
			JobStatusManager manager = JobStatusManager.getInstance(hazelcast);

			if (manager.statusService != null && manager.statusService.disconnect()) {
				manager.statusService = null;
			}

			return manager.statusService == null;
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}
	}

	/**
	 * Returns null on success, otherwise the reason the member could not start the service.
	 */
	static class ServiceStart implements Callable<String>, HazelcastInstanceAware, Serializable {
		private transient HazelcastInstance hazelcast;

		@Override
		public String call() {
			JobStatusManager manager = JobStatusManager.getInstance(hazelcast);

			if (manager.statusService != null) {
				return Localise.format("%1$s status service is already running", manager.statusService.getServiceName());
			}

			try {
				manager.statusService = StatusService.getService(hazelcast);
				return null;
			} catch (ServiceException e) {
				return e.getMessage();
			}
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}
	}
}
