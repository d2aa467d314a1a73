package com.melrelix.core.job;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Abstract base for jobs that run on a host. Each request is queued for a connected agent when one
 * serves the job, and otherwise for the SSH command queue.
 */
abstract public class AgentJob extends Job {
    static final Logger logger = LogUtils.getLogger(AgentJob.class);

    /**
     * Set only once a hazelcast instance exists. Until then every execute call tries the
     * initialisation again. All fields below are static and shared by every agent job.
     */
    private static boolean hazelcastInited = false;

    /**
     * Map of agent name to agent connection details
     */
    private static IMap<String, Connection> agentMap;

    /**
     * Map of job name to agent name
     */
    private static IMap<Name, String> jobAgentMap;

    /**
     * SSH command queue
     */
    private static IQueue<JobExecute> sshCommandQueue;

    /**
     * Map of agents to command queues
     */
    private static Map<String, IQueue<JobExecute>> agentQueueMap = new HashMap<>();

    public AgentJob() {
        super();
    }

    public AgentJob(Job job) {
        super(job);
    }

    public AgentJob(Name name) {
        super(name);
    }

    public AgentJob(Name name, PropertyDefaults defaults) {
        super(name, defaults);
    }

    /**
     * Returns false and leaves the flag clear while hazelcast is null, so a later call can retry.
     */
    private boolean initHazelcast() {
        if (hazelcast != null) {
            jobAgentMap = Hazelcast.getJobAgentMap(hazelcast);
            agentMap = Hazelcast.getAgentMap(hazelcast);
            sshCommandQueue = Hazelcast.getAgentSshCommandQueue(hazelcast);

            hazelcastInited = true;
        }

        return hazelcastInited;
    }

    abstract public String getHostName();

    /**
     * Run the job
     * When executing a job the action will always be START,
     * at that point the command queue is selected based on if the host of the
     * job is serviced by an agent. If so the job start command is sent on the
     * agent queue and any additional actions such as KILL will be queued on the
     * same agent queue. Other commands will be queued on the SSH command queue.
     */
    @Override
    public void execute(Action action, long startTimestamp, Status parent) {
        Name name = getName();

        if (!isAction(action)) {
            setStatus(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Action %1$s not supported by %2$s", action, name)));
            return;
        }

        if (!hazelcastInited) {
            if (!initHazelcast()) {
                setStatus(new Status(name, Status.Result.EXCEPTION).setMessage(Localise.format("Hazelcast not configured")));
                return;
            }
        }

        IQueue<JobExecute> commandQueue = null;

        // If action is not start then we get the command queue based on the
        // agent that started the job
        if (action != Action.START) {
            // Non-START actions such as KILL go to the agent recorded for this job name, the same
            // agent that took the START. A null result means no recorded agent or one that is
            // disconnected.
            commandQueue = getAgentCommandQueue(name);
        }

        // If no queue yet then this is the start command - get the command queue
        // based on the agent that can run the job
        if (commandQueue == null) {
            // Host names are lowercased before lookup, so they only match agent names stored in
            // lower case.
            commandQueue = getAgentCommandQueue(getHostName().toLowerCase());
        }

        // When neither an agent queue nor the SSH queue exists, the request is not queued and no
        // status is set.
        if (commandQueue != null) {
            commandQueue.add(new JobExecute(this, action, startTimestamp, parent));
        }
    }

    /**
     * Returns null only when the SSH queue is null. Queues found here are not cached in
     * agentQueueMap.
     */
    private IQueue<JobExecute> getAgentCommandQueue(String hostName) {
        IQueue<JobExecute> queue = null;
        Connection connection = agentMap.get(hostName);
        if (connection != null && connection.isConnected()) {
            queue = Hazelcast.getAgentCommandQueue(hazelcast, hostName);
        }

        // If no connected agent then use the SSH agent
        if (queue == null) {
            queue = sshCommandQueue;
        }

        if (queue != null) {
            if (logger.isDebugEnabled()) {
                Localise.logWarn(logger, "Agent command queue - %s", queue.getName());
            }
        }

        return queue;
    }

    /**
     * Returns null instead of the SSH queue so the caller can fall back to the host lookup. Queues
     * are cached per agent name after the first lookup.
     */
    private IQueue<JobExecute> getAgentCommandQueue(Name name) {
        String agentName = jobAgentMap.get(name);

        if (agentName == null) {
            return null;
        }

        Connection connection = agentMap.get(agentName);
        if (connection != null && connection.isConnected()) {
            IQueue<JobExecute> queue = agentQueueMap.get(agentName);
            if (queue == null) {
                queue = Hazelcast.getAgentCommandQueue(hazelcast, agentName);
                agentQueueMap.put(agentName, queue);
            }

            return queue;
        }

        return null;
    }

}
