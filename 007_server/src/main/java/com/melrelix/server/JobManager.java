/*
 * Manages job definitions across a Hazelcast cluster and drives their execution through a Quartz
 * scheduler on each member. Job writes, deletes, next-execution queries and execution requests are
 * each wrapped in a serializable callable and sent to the member that owns the job name's
 * partition, so that member alone holds the job's Quartz triggers and makes the execute decision.
 * That member stores the job in the shared data maps and records its partition in a multimap. For
 * enabled scheduled jobs it also registers triggers with Quartz, and every Quartz firing comes
 * back through the listener callback into the same execute path. An execute request passes mode,
 * action, condition, access, activity and license checks in a fixed order before the job is handed
 * to a background thread. Partition migrations move triggers between members, and calendar map
 * events keep already registered Quartz calendars current.
 */
package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Program;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobMode;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.proto.ProtoJob;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;
import com.hazelcast.core.MultiMap;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class JobManager implements JobListener, MigrationListener, Persist.Listener {
    static final Logger logger = LogUtils.getLogger(JobManager.class);

    /**
     * The thread pool class of the Quartz scheduler. While it is the default, the thread count
     * follows the number of jobs.
     */
    @StringConfig.Annotation(defaultValue = "org.quartz.simpl.SimpleThreadPool", regex = ".+", startup = true)
    public static final String CONFIG_QUARTZ_THREAD_POOL_CLASS = "org.quartz.threadPool.class";

    /**
     * The number of threads of the Quartz scheduler.
     */
    @IntegerConfig.Annotation(defaultValue = 10, minValue = 1, startup = true)
    public static final String CONFIG_QUARTZ_THREAD_COUNT = "org.quartz.threadPool.threadCount";

    /**
     * The number of jobs for each thread of the default thread pool. Its minimum is also the
     * minimum number of threads.
     */
    @IntegerConfig.Annotation(defaultValue = 100, minValue = 10, startup = true)
    public static final String CONFIG_QUARTZ_THREAD_JOBS = "quartz.thread.jobs";

    static {
        // Registers the annotated config constants above with Configs when the class loads, so
        // their defaults and bounds exist before initScheduler reads the org.quartz. configs and
        // the jobs-per-thread value.
        Configs.addConfigs(JobManager.class);
    }

    /**
     * Outcome of an execute request as decided by ExecuteJob.call. INITIATED is returned only
     * after the job has been handed to a background thread; every other value returned there means
     * nothing was started. The public executeJob returns null instead of any of these when the
     * remote call itself fails.
     */
    public enum ExecuteResult {
        UNSUPPORTED_ACTION,
        BYPASSED,
        DISABLED,
        MISSED,
        MISSING_CONDITION,
        MISSING_JOB,
        WAITING, MIRRORED,
        INITIATED,
        LICENSE_EXPIRED,
        LICENSE_LIMITS,
        UNEXPECTED_EXCEPTION
    }

    /**
     * One manager per Hazelcast instance in this JVM, keyed by instance name and guarded by the
     * synchronized getInstance. The remote callables also use getInstance to find the manager of
     * the member they run on.
     */
    private static Map<String, JobManager> managers = new HashMap<>();

    private HazelcastInstance hazelcast;
    private DataManager data;
    /**
     * Maps a partition id to the job names stored in that partition. SetJob fills it and DeleteJob
     * trims it; migrationCompleted reads it to learn which jobs' triggers must move.
     */
    private MultiMap<Integer, Name> partitionJobs;
    private ACLManager aclManager;
    private CalendarManager calendarManager;
    private JobListenerManager jobListenerManager;
    private JobStatusManager jobStatusManager;
    private JobModeManager jobModeManager;
    /**
     * Stays null until startScheduler runs. Until then, ExecuteJob rejects a START of any
     * non-internal job through its NullPointerException branch, returning UNEXPECTED_EXCEPTION.
     */
    private LicenseManager licenseManager = null;
    /**
     * Member-local Quartz scheduler; triggers are added to it only for jobs whose partition this
     * member owns.
     */
    private Scheduler scheduler;

    /**
     * Creates the manager lazily on the first request for an instance name and returns the same
     * object afterwards. It is synchronized so two threads cannot build two managers, and so two
     * Quartz schedulers, for one instance.
     */
    public static synchronized JobManager getInstance(HazelcastInstance hazelcast) {
        String name = hazelcast.getName();
        JobManager manager = managers.get(name);
        if (manager == null) {
            manager = new JobManager(hazelcast);
            managers.put(name, manager);
        }
        return manager;
    }

    /**
     * Builds the collaborating managers first, because initScheduler reads the job count from
     * data. Locally owned jobs are scheduled here only when another member is already present.
     * With a single member nothing is scheduled at construction, and jobs get triggers when they
     * pass through setJob. The migration listener is registered last, after the initial scheduling
     * pass.
     */
    private JobManager(HazelcastInstance hazelcast) {
        this.hazelcast = hazelcast;
        Job.setHazelcast(hazelcast);
        data = DataManager.getInstance(hazelcast);
        aclManager = ACLManager.getInstance(hazelcast);
        calendarManager = CalendarManager.getInstance(hazelcast);
        // Passing true asks Hazelcast to include values in the events, which
        // CalendarUpdateListener needs in order to read calendar instance names.
        Hazelcast.getCalendarInstanceMap(hazelcast).addEntryListener(new CalendarUpdateListener(logger), true);
        jobListenerManager = JobListenerManager.getInstance(hazelcast);
        jobStatusManager = JobStatusManager.getInstance(hazelcast, this);
        jobModeManager = JobModeManager.getInstance(hazelcast);
        partitionJobs = Hazelcast.getPartitionJobMap(hazelcast);
        initScheduler();
        if (hazelcast.getCluster().getMembers().size() > 1) {
            scheduleJobs();
        }
        hazelcast.getPartitionService().addMigrationListener(this);
    }

    /**
     * Builds Quartz properties from every config whose name starts with org.quartz. and
     * initialises the factory. The program ends with exit code 1 if initialising fails, if not
     * even a default scheduler can be created, or if this manager cannot be attached as job
     * listener.
     */
    private void initScheduler() {
        StdSchedulerFactory factory = new StdSchedulerFactory();
        boolean defaultPool = Configs.isDefault("org.quartz.threadPool.class");
        Properties properties = new Properties();
        for (Config config : Configs.getConfigs("org.quartz.", true)) {
            // With the default pool, the thread count is derived from the job count rather than
            // taken as configured. For example, 2500 jobs at 100 jobs per thread give 25 threads,
            // while 500 jobs give 5, which is raised to the floor of 10 (the minimum of
            // quartz.thread.jobs). The derived value is written back into the config before it is
            // copied into the properties.
            if (defaultPool && config.getName().equals("org.quartz.threadPool.threadCount")) {
                IntegerConfig c = (IntegerConfig) Configs.getConfig("quartz.thread.jobs");
                int threadCount = data.getJobs().size() / c.getValue();
                if (threadCount < c.getMinValue()) {
                    threadCount = c.getMinValue();
                }
                if (threadCount != (Integer) config.getValue()) {
                    config.setValue(threadCount);
                }
            }
            properties.setProperty(config.getName(), config.getValue().toString());
        }
        try {
            factory.initialize(properties);
        } catch (SchedulerException e) {
            Localise.logFatal(logger, e, "Could not initialise factory");
            Program.exit(1);
        }
        // If getScheduler fails with the custom properties, a second factory using Quartz's
        // built-in defaults is tried before giving up.
        try {
            scheduler = factory.getScheduler();
        } catch (SchedulerException e) {
            Localise.logWarn(logger, "Using default scheduler configuration: %s", e.getMessage());
            try {
                factory = new StdSchedulerFactory();
                factory.initialize();
                scheduler = factory.getScheduler();
            } catch (SchedulerException e1) {
                Localise.logFatal(logger, e1, "Could not create scheduler");
                Program.exit(1);
            }
        }
        try {
            // Registering this manager as a job listener is what routes each Quartz firing into
            // jobToBeExecuted.
            scheduler.getListenerManager().addJobListener(this);
        } catch (SchedulerException e) {
            Localise.logFatal(logger, e, "Could not set job listener");
            Program.exit(1);
        }
    }

    /**
     * Also fetches the license manager, which ExecuteJob needs before it can start non-internal
     * jobs. Starting an already started scheduler is skipped, and a Quartz failure is logged and
     * reported as false.
     */
    public boolean startScheduler() {
        licenseManager = LicenseManager.getInstance(hazelcast);
        try {
            if (!scheduler.isStarted()) {
                scheduler.start();
            }
        } catch (SchedulerException e) {
            Localise.logError(logger, "Could not start scheduler - %s", e.getMessage());
            return false;
        }
        Localise.logInfo(logger, "Scheduler started");
        return true;
    }

    /**
     * Returns true when the scheduler is already shut down or shuts down now, and false with a
     * logged error if Quartz throws.
     */
    public boolean stopScheduler() {
        try {
            if (!scheduler.isShutdown()) {
                scheduler.shutdown();
            }
        } catch (SchedulerException e) {
            Localise.logError(logger, "Could not stop schedule - %s", e.getMessage());
            return false;
        }
        Localise.logInfo(logger, "Scheduler stopped");
        return true;
    }

    public Job setJob(Job job) {
        return setJob(job, false);
    }

    /**
     * Runs SetJob on the member owning the job name's partition and waits for it. The result is
     * the replaced job, or null in two cases: when the job is new, and when the remote call
     * failed. A ScheduleException raised while scheduling counts as a failure, and by then the new
     * definition is already stored. dedupe is passed through to the status update.
     */
    public Job setJob(Job job, boolean dedupe) {
        Name name = job.getName();
        IExecutorService executor = hazelcast.getExecutorService("SetJob");
        try {
            return executor.submitToKeyOwner(new SetJob(job, dedupe), name).get();
        } catch (Exception e) {
            Localise.logError(logger, e, "Unexpected exception setting job %s", name);
            return null;
        }
    }

    /**
     * Remote task that stores or replaces a job on the owning member. The Hazelcast instance is
     * injected on arrival and is transient; only the job and the dedupe flag are serialized.
     */
    private static class SetJob implements Callable<Job>, HazelcastInstanceAware, DataSerializable {
        private transient HazelcastInstance hazelcast;
        private Job job;
        private boolean dedupe;

        private SetJob() {
        }

        public SetJob(Job job, boolean dedupe) {
            this.job = job;
            this.dedupe = dedupe;
        }

        @Override
        public Job call() throws Exception {
            JobManager jobManager = JobManager.getInstance(hazelcast);
            JobStatusManager jobStatusManager = jobManager.jobStatusManager;
            Name name = job.getName();
            // Delisting first drops the old status, Quartz triggers and listener registrations.
            // The replacement therefore starts clean instead of adding to the previous job's
            // triggers.
            Job previousJob = jobManager.delistJob(name);
            jobManager.data.addJob(job);
            // Records which partition holds the name, so a later migration of that partition can
            // find this job.
            jobManager.partitionJobs.put(hazelcast.getPartitionService().getPartition(name).getPartitionId(), name);
            Status status = jobStatusManager.getStatus(job).setOutput(null);
            if (job.hasCalendar()) {
                jobManager.calendarManager.addCalendarJob(job);
            }
            // The previous job's calendar link is removed only when the previous job had a
            // calendar and it differs from the new one. This keeps an unchanged calendar from
            // being deleted right after the addCalendarJob call above.
            if ((previousJob != null) && previousJob.hasCalendar()
                && !previousJob.getCalendar().equals(job.getCalendar())) {
                jobManager.calendarManager.deleteCalendarJob(previousJob);
            }
            jobManager.jobListenerManager.add(job);
            // Only enabled jobs get a setStatus call here. Scheduled jobs get the status returned
            // by scheduleJob, and condition-only jobs are marked WAITING. A ScheduleException from
            // scheduleJob propagates out of call.
            if (job.getMode() == Job.Mode.ENABLED) {
                if (job.hasSchedule()) {
                    jobStatusManager.setStatus(jobManager.scheduleJob(job), dedupe);
                } else if (job.hasCondition()) {
                    jobStatusManager.setStatus(status.setState(Status.State.WAITING), dedupe);
                }
            }
            return previousJob;
        }

        public void setHazelcastInstance(HazelcastInstance hazelcast) {
            this.hazelcast = hazelcast;

        }

        /**
         * The write order (job bytes, then the flag) must match readData exactly.
         */
        public void writeData(ObjectDataOutput out) throws IOException {
            out.writeByteArray(job.toProto().build().toByteArray());
            out.writeBoolean(dedupe);
        }

        public void readData(ObjectDataInput in) throws IOException {
            job = Job.parseFromProto(in.readByteArray());
            dedupe = in.readBoolean();
        }

    }

    /**
     * Like setJob, runs on the key owner. Returns the removed job, or null when no job had that
     * name or the remote call failed.
     */
    public Job deleteJob(Name name) {
        IExecutorService executor = hazelcast.getExecutorService("DeleteJob");
        try {
            return executor.submitToKeyOwner(new DeleteJob(name), name).get();
        } catch (Exception e) {
            Localise.logError(logger, e, "Unexpected exception deleting job %s", name);
            return null;
        }
    }

    /**
     * Remote task that removes a job on the owning member; only the name is serialized.
     */
    private static class DeleteJob implements Callable<Job>, HazelcastInstanceAware, DataSerializable {
        private transient HazelcastInstance hazelcast;
        private Name name;

        private DeleteJob() {
        }

        public DeleteJob(Name name) {
            this.name = name;
        }

        @Override
        public Job call() {
            JobManager jobManager = JobManager.getInstance(hazelcast);
            Job job = jobManager.delistJob(name);
            // An unknown name leaves everything untouched and returns null, because delistJob
            // found nothing.
            if (job != null) {
                jobManager.data.removeJob(name);
                jobManager.partitionJobs.remove(hazelcast.getPartitionService().getPartition(name).getPartitionId(), name);
                if (job.hasCalendar()) {
                    jobManager.calendarManager.deleteCalendarJob(job);
                }
            }
            return job;
        }

        public void setHazelcastInstance(HazelcastInstance hazelcast) {
            this.hazelcast = hazelcast;
        }

        public void writeData(ObjectDataOutput out) throws IOException {
            out.writeByteArray(name.toProto().build().toByteArray());
        }

        public void readData(ObjectDataInput in) throws IOException {
            name = new Name().fromProto(in.readByteArray());
        }

    }

    /**
     * Shared by set and delete. Removes the status, the Quartz triggers of a scheduled job and the
     * listener registrations, but leaves the stored job and its partition entry to the caller.
     * Returns the stored job, or null with no side effects when none exists.
     */
    private Job delistJob(Name name) {
        Job job = data.getJob(name);
        if (job == null) {
            return null;
        }
        jobStatusManager.remove(name);
        if (job.hasSchedule()) {
            unscheduleJob(name, job.getKey());
        }
        jobListenerManager.remove(job);
        return job;
    }

    /**
     * Schedules only the jobs whose keys this member owns (localKeySet), so each job is scheduled
     * on a single member. Errors are logged per job and do not stop the loop.
     */
    private void scheduleJobs() {
        IMap<Name, Job> jobs = data.getJobs();
        for (Name name : jobs.localKeySet()) {
            Job job = jobs.get(name);
            if (job.hasSchedule() && (job.getMode() == Job.Mode.ENABLED)) {
                try {
                    scheduleJob(job);
                } catch (ScheduleException e) {
                    Localise.logError(logger, e.getMessage());
                }
            }
        }
    }

    /**
     * Registers the job's calendar with Quartz if needed, then adds every schedule whose trigger
     * still has a fire time after now. The first such trigger is stored together with the job
     * details; later ones reference that stored job. For example, with schedules A (no future fire
     * time), B and C, B is scheduled with the details and C as a trigger only. Returns the status
     * marked SCHEDULED if any trigger was added, otherwise the status as fetched.
     */
    private Status scheduleJob(Job job) throws ScheduleException {
        if (job.hasCalendar()) {
            CalendarInstance calendarInstance = calendarManager.getCalendarInstance(job);
            if (calendarInstance == null) {
                throw new ScheduleException(Localise.format("Calendar %s does not exist", job.getCalendar()));
            }
            String calendarInstanceName = calendarInstance.getName();
            try {
                // The calendar is added under the instance name only if absent, with both replace
                // and trigger update set to false. Changes to an existing calendar arrive through
                // CalendarUpdateListener.
                if (scheduler.getCalendar(calendarInstanceName) == null) {
                    scheduler.addCalendar(calendarInstanceName, calendarInstance, false, false);
                }
            } catch (SchedulerException e) {
                throw new ScheduleException(Localise.format("Could not add calendar %s - %s",
                                                            calendarInstanceName, e.getMessage()));
            }
        }
        Name name = job.getName();
        Status status = jobStatusManager.getStatus(job).setOutput(null);
        int i = 0;
        Date now = new Date();
        for (Schedule schedule : job.getSchedules()) {
            org.quartz.Trigger trigger = schedule.getTrigger();
            // Triggers that will never fire again are skipped, and skipping them does not advance
            // the counter.
            if (trigger.getFireTimeAfter(now) != null) {
                try {
                    if (i++ < 1) {
                        scheduler.scheduleJob(job.getDetails(), trigger);
                    } else {
                        scheduler.scheduleJob(trigger);
                    }
                    status.setState(Status.State.SCHEDULED);
                } catch (SchedulerException e) {
                    try {
                        scheduler.deleteJob(job.getKey());
                    } catch (SchedulerException e1) {
                        throw new ScheduleException(Localise.format("Could not unschedule job %s - %s", name, e
                            .getMessage()));
                    }
                    throw new ScheduleException(Localise.format("Could not schedule job %s - %s", name, e.getMessage()));
                }
            }
        }
        return status;
    }

    /**
     * Returns true when the job is absent from Quartz or was deleted, and false only when Quartz
     * threw. deleteJob also removes the job's triggers.
     */
    private boolean unscheduleJob(Name name, JobKey key) {
        try {
            if (!scheduler.checkExists(key)) {
                return true;
            }
            scheduler.deleteJob(key);
            return true;
        } catch (SchedulerException e) {
            Localise.logError(logger, e, "Unexpected exception deleting job %s", name);
            return false;
        }
    }

    public boolean isJob(Name name) {
        return data.getJobs().containsKey(name);
    }

    public Job getJob(Name name) {
        return data.getJobs().get(name);
    }

    /**
     * Collects a group's members into a TreeSet, so the result follows Job's natural ordering
     * rather than the group's storage order.
     */
    public Set<Job> getJobs(Name group) {
        Set<Job> set = new TreeSet<>();
        for (Name name : data.getJobGroups().get(group)) {
            set.add(data.getJob(name));
        }
        return set;
    }

    /**
     * A null filter returns every job. Otherwise a job is included when the filter matches either
     * its name or its description.
     */
    public Set<Job> getJobs(Filter filter) {
        Set<Job> jobs = new TreeSet<>();
        if (filter != null) {
            for (Job job : data.getJobs().values()) {
                if (filter.matches(job.getName()) || filter.matches(job.getDescription())) {
                    jobs.add(job);
                }
            }
        } else {
            jobs.addAll(data.getJobs().values());
        }
        return jobs;
    }

    public int getJobCount() {
        return data.getJobs().size();
    }

    /**
     * Returns a read-only view of the group's child names, which getConditions uses to expand
     * wildcard conditions.
     */
    public Collection<Name> getChildren(Name group) {
        return Collections.unmodifiableCollection(data.getJobGroups().get(group));
    }

    public Job.Mode getJobMode(Name name) {
        Job job = data.getJob(name);
        return (job != null) ? job.getMode() : null;
    }

    /**
     * Returns the previous mode, or null for an unknown job. setJob, and with it rescheduling,
     * runs only when the mode actually changes.
     */
    public Job.Mode setJobMode(Name name, Job.Mode mode) {
        Job job = data.getJob(name);
        if (job == null) {
            return null;
        }
        Job.Mode previousMode = job.getMode();
        if (mode != previousMode) {
            setJob(job.setMode(mode));
        }
        return previousMode;
    }

    /**
     * Expands a job's conditions. References to the job itself are dropped. Each non-ANY wildcard
     * becomes one ALL condition per child of the wildcard's group, copying state, result and
     * maximum age and skipping the job itself. ANY wildcards are kept as they are and later
     * matched only against the triggering job. For example, job x with an ALL wildcard over a
     * group holding x, y and z yields ALL conditions on y and z.
     */
    private Collection<Condition> getConditions(Job job) {
        Collection<Condition> expanded = new ArrayList<>();
        Name name = job.getName();
        for (Condition condition : job.getConditions()) {
            if (condition.getJob().equals(name)) {
                // Ignore self references
            } else if ((condition.getType() != Condition.Type.ANY) && condition.getJob().isWildcard()) {
                Status.State state = condition.getState();
                Status.Result result = condition.getResult();
                Period maxAge = condition.getMaxAge();
                for (Name child : getChildren(condition.getJob().getGroup())) {
                    if (!child.equals(name)) {
                        expanded.add(new Condition(Condition.Type.ALL, child, state, result, maxAge));
                    }
                }
            } else {
                expanded.add(condition);
            }
        }
        return expanded;
    }

    /**
     * Loaded jobs go through setJob with dedupe set; any other message type is logged and ignored.
     */
    public void messageLoaded(Name name, Message<?> message) {
        if (message instanceof Job) {
            setJob((Job) message, true);
        } else {
            Localise.logWarn(logger, "Unsupported message type %s", message.getClass().getName());
        }
    }

    /**
     * Asks the owning member, because only its scheduler holds the triggers. null means no trigger
     * fires again or the remote call failed.
     */
    public Date getNextExecution(Name name) {
        IExecutorService executor = hazelcast.getExecutorService("NextExecution");
        try {
            return executor.submitToKeyOwner(new NextExecution(name), name).get();
        } catch (Exception e) {
            Localise.logError(logger, e, "Unexpected exception getting next execution of job %s", name);
            return null;
        }
    }

    private static class NextExecution implements Callable<Date>, HazelcastInstanceAware, DataSerializable {
        private transient HazelcastInstance hazelcast;
        private Name name;

        private NextExecution() {
        }

        public NextExecution(Name name) {
            this.name = name;
        }

        @Override
        public Date call() throws Exception {
            // Runs on the owning member, since only it holds the Quartz triggers. Returns the
            // earliest next fire time, or null when no trigger fires again.
            Scheduler scheduler = JobManager.getInstance(hazelcast).scheduler;
            Date nextExecution = null;
            List<? extends org.quartz.Trigger> triggers = scheduler.getTriggersOfJob(Job.getKey(name));
            for (org.quartz.Trigger trigger : triggers) {
                Date date = trigger.getNextFireTime();
                // Keeps the smallest non-null fire time. For triggers due at 500 and 300 plus one
                // with none, 300 is returned.
                if ((date != null) && ((nextExecution == null) || (date.getTime() < nextExecution.getTime()))) {
                    nextExecution = date;
                }
            }
            return nextExecution;
        }

        public void setHazelcastInstance(HazelcastInstance hazelcast) {
            this.hazelcast = hazelcast;
        }

        public void writeData(ObjectDataOutput out) throws IOException {
            out.writeByteArray(name.toProto().build().toByteArray());
        }

        public void readData(ObjectDataInput in) throws IOException {
            name = new Name().fromProto(in.readByteArray());
        }

    }

    /**
     * Runs ExecuteJob on the key owner and returns its verdict. If the remote call itself fails,
     * an error status built from the exception is stored for the job here, and null is returned
     * instead of an ExecuteResult.
     */
    public ExecuteResult executeJob(Name name, Trigger trigger, Status triggerStatus, Job.Action action, boolean force) {
        IExecutorService executor = hazelcast.getExecutorService("ExecuteJob");
        try {
            return executor.submitToKeyOwner(new ExecuteJob(name, trigger, triggerStatus, action, force), name).get();
        } catch (Exception e) {
            jobStatusManager.setStatus(new Status(name, e));
            Localise.logError(logger, e, "Unexpected exception executing job %s", name);
            return null;
        }
    }

    /**
     * Remote task that decides whether a start, stop or kill request may proceed and, if so,
     * launches it. The checks run in a fixed order, and the first one that fails decides the
     * result.
     */
    private static class ExecuteJob implements Callable<ExecuteResult>, HazelcastInstanceAware, DataSerializable {
        private transient HazelcastInstance hazelcast;
        private Name name;
        private Trigger trigger;
        private Status triggerStatus;
        private Job.Action action;
        private boolean force;

        private ExecuteJob() {
        }

        public ExecuteJob(Name name, Trigger trigger, Status triggerStatus, Job.Action action, boolean force) {
            this.name = name;
            this.trigger = trigger;
            this.triggerStatus = triggerStatus;
            this.action = action;
            this.force = force;
        }

        @Override
        public ExecuteResult call() {
            JobManager jobManager = JobManager.getInstance(hazelcast);
            JobStatusManager jobStatusManager = jobManager.jobStatusManager;
            JobModeValidator jobModeManager = jobManager.jobModeManager;
            Trigger.Type triggerType = trigger.getType();
            Status status;
            Name triggerName;
            boolean triggered;

            Job job = jobManager.data.getJob(name);
            if (job == null) {
                Localise.logError(logger, "Cannot execute non-existent job %s", name);
                return ExecuteResult.MISSING_JOB;
            }

            // When the mode carries a group, every schedule firing is stopped after the next
            // execution time is updated. The result is BYPASSED for BYPASS and DISABLED for any
            // other mode. Other trigger types fall through to the checks below.
            JobMode mode = jobModeManager.getMode(job);
            Job.Mode jobMode = mode.getMode();
            if ((mode.getGroup() != null) && (triggerType == Trigger.Type.SCHEDULE)) {
                jobStatusManager.updateNextExecutionTime(name);
                if (jobMode == Job.Mode.BYPASS) {
                    return ExecuteResult.BYPASSED;
                } else {
                    return ExecuteResult.DISABLED;
                }
            }

            // A disabled job runs only when forced, and only if it can be enabled.
            if ((jobMode == Job.Mode.DISABLED) && (!force || !job.canEnable())) {
                return ExecuteResult.DISABLED;
            }

            if (!job.isAction(action)) {
                jobStatusManager.setMissed(name, action.toString().toLowerCase() + " unsupported", trigger, true);

                return ExecuteResult.UNSUPPORTED_ACTION;
            }

            status = jobStatusManager.getStatus(name);
            // A job trigger never starts a job that has schedules. A job with a calendar waits
            // while the current time falls outside that calendar.
            if (triggerType == Trigger.Type.JOB) {
                if (job.hasSchedule()) {
                    Localise.logWarn(logger, "Jobs with schedules can only be triggered by their "
                                             +"schedule/s, or a user. Job: %s", name);
                    return ExecuteResult.WAITING;
                } else if (job.hasCalendar() && !jobManager.calendarManager.getCalendarInstance(job).isTimeIncluded(System.currentTimeMillis())) {
                        return ExecuteResult.WAITING;
                }
            }

            // Trigger and condition checks apply only to unforced starts; stop, kill and forced
            // starts go straight to the bypass check. Non-job triggers count as triggered from the
            // start, while a job trigger must be matched by one of the conditions below.
            if ((action == Job.Action.START) && !force) {
                triggered = (triggerType != Trigger.Type.JOB);
                triggerName = (triggerStatus != null) ? triggerStatus.getName() : null;
                if (triggerName != null) {
                    if (name.equals(triggerName)) {
                        // Jobs cannot trigger themselves
                        return ExecuteResult.WAITING;
                    }
                    // The triggering job must be allowed by the ACL manager to initiate this job.
                    if (!jobManager.aclManager.canTrigger(triggerName, name)) {
                        Localise.logWarn(logger, "Trigger %1$s cannot initiate %2$s", triggerName, name);
                        return ExecuteResult.WAITING;
                    }
                }
                // Each expanded condition is checked in turn. An ALL condition whose job may not
                // initiate this job stops the run with WAITING.
                for (Condition condition : jobManager.getConditions(job)) {
                    Name conditionName = condition.getJob();
                    Condition.Type conditionType = condition.getType();
                    if ((conditionType == Condition.Type.ALL) && !jobManager.aclManager.canTrigger(conditionName, name)) {
                        Localise.logWarn(logger, "Condition %1$s cannot initiate %2$s", conditionName, name);
                        return ExecuteResult.WAITING;
                    }
                    if (conditionName.isWildcard()) {
                        // Wildcard conditions are only matched against the triggering job
                        if ((triggerName != null) && triggerName.matches(conditionName)) {
                            // Only a matching status from an existing triggering job marks the run
                            // as triggered. A wildcard never causes WAITING; the loop moves on to
                            // the next condition.
                            Job j = jobManager.data.getJob(triggerName);
                            if ((j != null) && condition.matches(triggerStatus, (j.getMode() != Job.Mode.BYPASS))) {
                                triggered = true;
                            }
                        }
                        continue;
                    }
                    // A named condition job that does not exist ends the run with
                    // MISSING_CONDITION. The log calls it a condition for ALL and a trigger
                    // otherwise.
                    Job j = jobManager.data.getJob(conditionName);
                    if (j == null) {
                        Localise.logWarn(logger, "%1$s %2$s job %3$s does not exist", name, (conditionType == Condition.Type.ALL) ? "condition" : "trigger", conditionName);
                        return ExecuteResult.MISSING_CONDITION;
                    }
                    Job.Mode jMode = j.getMode();
                    // ALL conditions gate the run according to the condition job's mode. Whenever
                    // one fails under a schedule trigger, a MISSED status is recorded before
                    // WAITING is returned.
                    if (conditionType == Condition.Type.ALL) {
                        switch (jMode) {
                        case ENABLED:
                            Status jStatus = jobStatusManager.getStatus(j.getName());
                            if (!condition.matches(jStatus, true)) {
                                if (triggerType == Trigger.Type.SCHEDULE) {
                                    jobStatusManager.setStatus(new Status(name, Status.Result.MISSED));
                                }
                                return ExecuteResult.WAITING;
                            }
                            // Without a maximum age, a job that already has a known result also
                            // needs the condition job's status to be newer than its own. For
                            // example, if this job's status has timestamp 1000 and the condition
                            // job's has 900, the run waits until the condition job reports again.
                            if ((condition.getMaxAge() == null) && (status.getResult() != Status.Result.UNKNOWN) && (jStatus.getTimestamp() < status.getTimestamp())) {
                                if (triggerType == Trigger.Type.SCHEDULE) {
                                    jobStatusManager.setStatus(new Status(name, Status.Result.MISSED));
                                }
                                return ExecuteResult.WAITING;
                            }
                            break;
                        // A bypassed condition job satisfies only conditions that require SUCCESS.
                        case BYPASS:
                            if (condition.getResult() != Status.Result.SUCCESS) {
                                if (triggerType == Trigger.Type.SCHEDULE) {
                                    jobStatusManager.setStatus(new Status(name, Status.Result.MISSED));
                                }
                                return ExecuteResult.WAITING;
                            }
                            break;
                        // A disabled condition job keeps the run waiting whether or not its status
                        // matches; a mismatch under a schedule trigger also records MISSED.
                        case DISABLED:
                            if (!condition.matches(jobStatusManager.getStatus(j.getName()), true)) {
                                if (triggerType == Trigger.Type.SCHEDULE) {
                                    jobStatusManager.setStatus(new Status(name, Status.Result.MISSED));
                                }
                                return ExecuteResult.WAITING;
                            }
                            return ExecuteResult.WAITING;
                        }
                    }
                    // A non-disabled condition job that is the triggering job, and whose trigger
                    // status matches, marks the run as triggered. For a bypassed job the match is
                    // called with false as its second argument.
                    if ((jMode != Job.Mode.DISABLED) && j.getName().equals(triggerName) && condition.matches(triggerStatus, (jMode != Job.Mode.BYPASS))) {
                        triggered = true;
                    }
                }

                // A job trigger that matched no condition leaves the run waiting.
                if (!triggered) {
                    return ExecuteResult.WAITING;
                }
            }

            // Bypassed jobs are reported as successful without running, unless a user triggered
            // them or the request is forced.
            if ((jobMode == Job.Mode.BYPASS) && (triggerType != Trigger.Type.USER) && !force) {
                jobStatusManager.setStatus(new Status(name, Status.Result.SUCCESS).setMessage("bypassed"));
                return ExecuteResult.BYPASSED;
            }

            // A start of an already active job, or a stop or kill of an inactive one, is recorded
            // as missed and goes no further.
            if (status.isActive()) {
                if (action == Job.Action.START) {
                    Localise.logInfo(logger, "Job %1$s is already active (%2$s)", name, status.getState().toString().toLowerCase());
                    jobStatusManager.setMissed(name, "job already active", trigger, false);
                    return ExecuteResult.MISSED;
                }
            } else if ((action == Job.Action.STOP) || (action == Job.Action.KILL)) {
                Localise.logInfo(logger, "Job %1$s is already inactive (%2$s)", name, status.getState().toString().toLowerCase());
                jobStatusManager.setMissed(name, "job already inactive", trigger, false);
                return ExecuteResult.MISSED;
            }

            // Only starts of non-internal jobs are charged against the license. execute reports
            // expiry and limit breaches by exception. A license manager that is still null (before
            // startScheduler) surfaces as the NullPointerException caught below.
            if ((action == Job.Action.START) && !job.getType().isInternal()) {
                try {
                    jobManager.licenseManager.execute(name);
                }
                catch (NullPointerException e) {
                    Localise.logInfo(logger, "License manager not started");
                    jobStatusManager.setMissed(name, "License manager not started", trigger, false);
                    return ExecuteResult.UNEXPECTED_EXCEPTION;
                }
                catch (LicenseManager.LicenseException e) {
                    Localise.logInfo(logger, e.getMessage());
                    jobStatusManager.setMissed(name, String.format("%s license expired",
                                                                   e.getType().getLabel()), trigger, false);
                    return ExecuteResult.LICENSE_EXPIRED;
                }
                catch (LicenseManager.LimitException e) {
                    Localise.logInfo(logger, e.getMessage());
                    jobStatusManager.setMissed(name, String.format("%s %s limit exceeded",
                                                                   e.getType().getLabel(),
                                                                   e.getLimitType().getLabel()),
                        trigger, true);
                    return ExecuteResult.LICENSE_LIMITS;
                }
            }

            Localise.logDebug(logger, "Initiating execution of job %s)", name);
            // The transitional state follows the action: STARTING, STOPPING or KILLING.
            switch (action) {
                case START:
                    jobStatusManager.setState(name, Status.State.STARTING, trigger);
                    break;
                case STOP:
                    jobStatusManager.setState(name, Status.State.STOPPING, trigger);
                    break;
                case KILL:
                    jobStatusManager.setState(name, Status.State.KILLING, trigger);
                    break;
            }
            // Properties resolved for the job's name are applied as defaults just before
            // execution.
            job.setDefaultProperties(PropertyManager.getInstance(hazelcast).getProperties(name, true));
            // Execution runs on a background thread, and INITIATED is returned without waiting.
            // The start timestamp is read from the status when the task runs, not when it is
            // submitted.
            ThreadUtils.submit(() -> job.execute(action, jobStatusManager.getStatus(name).getStartTimestamp(), triggerStatus));
            return ExecuteResult.INITIATED;
        }

        public void setHazelcastInstance(HazelcastInstance hazelcast) {
            this.hazelcast = hazelcast;
        }

        /**
         * The trigger status is written only for job triggers, and readData reads it under the
         * same test. For other trigger types it therefore arrives as null. The write order must
         * match readData.
         */
        public void writeData(ObjectDataOutput out) throws IOException {
            out.writeByteArray(name.toProto().build().toByteArray());
            out.writeInt(action.toProto().getNumber());
            out.writeByteArray(trigger.toProto().build().toByteArray());
            if (trigger.getType() == Trigger.Type.JOB) {
                out.writeByteArray(triggerStatus.toProto().build().toByteArray());
            }
            out.writeBoolean(force);
        }

        public void readData(ObjectDataInput in) throws IOException {
            name = new Name().fromProto(in.readByteArray());
            action = Job.Action.fromProto(ProtoJob.Job.Action.forNumber(in.readInt()));
            trigger = new Trigger().fromProto(in.readByteArray());
            if (trigger.getType() == Trigger.Type.JOB) {
                triggerStatus = new Status().fromProto(in.readByteArray());
            }
            force = in.readBoolean();
        }

    }

    /**
     * The Hazelcast instance name, which is also this manager's key in managers.
     */
    public String getName() {
        return hazelcast.getName();
    }

    /**
     * Keeps Quartz calendars in step with the calendar instance map. Only calendars that
     * scheduleJob has already registered are deleted or replaced; events for any other calendar
     * change nothing.
     */
    private class CalendarUpdateListener extends Hazelcast.AbstractEntryListener<Name, CalendarInstance> {

        public CalendarUpdateListener(Logger logger) {
            super(logger);
        }

        public void entryRemoved(EntryEvent<Name, CalendarInstance> event) {
            String name = event.getOldValue().getName();
            Localise.logDebug(logger, "Deleting calendar %s", name);
            try {
                if (scheduler.getCalendar(name) != null) {
                    scheduler.deleteCalendar(name);
                }
            } catch (SchedulerException e) {
                Localise.logError(logger, e, "Could not delete calendar %s", name);
            }
        }

        public void entryUpdated(EntryEvent<Name, CalendarInstance> event) {
            String name = event.getValue().getName();
            Localise.logDebug(logger, "Updating calendar %s", name);
            try {
                if (scheduler.getCalendar(name) != null) {
                    // Replaces the stored calendar and, with the last flag true, asks Quartz to
                    // update the triggers that use it.
                    scheduler.addCalendar(name, event.getValue(), true, true);
                }
            } catch (SchedulerException e) {
                Localise.logError(logger, e, "Could not update calendar %s", name);
            }
        }
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        Name name = new Name(context.getJobDetail().getKey());
        String action = context.getTrigger().getJobDataMap().getString("action");
        Localise.logDebug(logger, "jobToBeExecuted %1$s - %2$s", name, action);
        executeJob(name, new Trigger(), null, Job.Action.valueOf(action), false);
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
    }

    @Override
    public void migrationStarted(MigrationEvent event) {
        Localise.logDebug(logger, "Partition migration started - %s", event.getPartitionId());
    }

    /**
     * Only the old and new owners of the migrated partition act; any other member returns at once.
     * The old owner removes the Quartz triggers of every job in the partition. The new owner
     * schedules those jobs that are enabled and have schedules.
     */
    @Override
    public void migrationCompleted(MigrationEvent event) {
        Member localMember = hazelcast.getCluster().getLocalMember();
        boolean schedule;
        if (localMember.equals(event.getOldOwner())) {
            schedule = false;
        } else if (localMember.equals(event.getNewOwner())) {
            schedule = true;
        } else {
            return;
        }
        for (Name name : partitionJobs.get(event.getPartitionId())) {
            if (schedule) {
                Job job = data.getJob(name);
                if (job.hasSchedule() && (job.getMode() == Job.Mode.ENABLED)) {
                    try {
                        scheduleJob(job);
                    } catch (ScheduleException e) {
                        Localise.logError(logger, e.getMessage());
                    }
                }
            } else {
                unscheduleJob(name, Job.getKey(name));
            }
            Localise.logDebug(logger, "Migrated %1$s %2$s server", name, (schedule) ? "onto" : "off");
        }
        Localise.logDebug(logger, "Partition migration completed - %s", event.getPartitionId());
    }

    @Override
    public void migrationFailed(MigrationEvent event) {
        Localise.logError(logger, "Partition migration failed - %s", event.getPartitionId());
    }

    /**
     * Checked failure from scheduling, carrying a localised message. Callers in this class log the
     * message or let it propagate out of SetJob.
     */
    public static class ScheduleException extends Exception {
        public ScheduleException(String message) {
            super(message);
        }
    }
}
