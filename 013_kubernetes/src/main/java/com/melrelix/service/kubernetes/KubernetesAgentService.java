/*
 * Runs container jobs as single-container Kubernetes pods and reports their progress to the
 * agent's listener as Status objects. execute sends START to startPod, which checks the image,
 * namespace and resource properties, creates the pod, and records the job's namespace in a
 * Hazelcast map that every server sharing the cluster sees. KILL reads the pod's log and then
 * deletes the pod. A PodListener thread holds a named Hazelcast lock while it watches pods
 * labelled with this cluster's name, turns container states into Status objects, and puts them on
 * a shared Hazelcast queue. A StatusListener thread takes statuses from that queue; for inactive
 * ones it attaches the pod log and deletes the pod before notifying. init must run before the
 * threads start, because they use the clients, map, lock, queue and cluster name it sets up.
 */
package com.melrelix.service.kubernetes;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.ServiceException;
import com.melrelix.core.SizeUtils;
import com.melrelix.core.Sleep;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.agent.AgentService;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Job.Type;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Status.Result;
import com.melrelix.core.job.Status.State;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.message.JobExecute;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.spi.exception.TargetDisconnectedException;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.CoreV1Api;
import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.models.V1Container;
import io.kubernetes.client.models.V1ContainerState;
import io.kubernetes.client.models.V1ContainerStateRunning;
import io.kubernetes.client.models.V1ContainerStateTerminated;
import io.kubernetes.client.models.V1ContainerStateWaiting;
import io.kubernetes.client.models.V1ContainerStatus;
import io.kubernetes.client.models.V1DeleteOptions;
import io.kubernetes.client.models.V1EnvVar;
import io.kubernetes.client.models.V1ObjectMeta;
import io.kubernetes.client.models.V1Pod;
import io.kubernetes.client.models.V1PodCondition;
import io.kubernetes.client.models.V1PodSpec;
import io.kubernetes.client.models.V1ResourceRequirements;
import io.kubernetes.client.util.Config;
import io.kubernetes.client.util.Watch;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class KubernetesAgentService extends AgentService
{
    static Logger logger = LogUtils.getLogger(KubernetesAgentService.class);

    public static final String SERVICE_NAME = "Kubernetes";

    // hazelcast object names
    public static final String SERVICE_POD_LISTENER_LOCK = "kubernetes.pod.listener.lock";
    /**
     * Named Hazelcast queue that carries Status objects from the pod watcher to the status thread;
     * because it is fetched by name, a status put on one server can be taken by another.
     */
    public static final String SERVICE_STATUS_QUEUE = "kubernetes.status.queue";
    /**
     * Named Hazelcast map from job name to the namespace its pod was created in. An entry exists
     * only between a successful create and a delete, and the other methods use its presence to
     * tell whether a job still has a pod.
     */
    public static final String SERVICE_NAMESPACE_MAP = "kubernetes.namespace.map";

    /**
     * The value names the kubeconfig file read in init; when Configs.getFile returns null, init
     * falls back to the default client setup instead.
     */
    @StringConfig.Annotation(regex = "(?s).*", defaultValue = "kubernetes.yaml")
    public static final String KUBERNETES_CONFIG = "kubernetes.config";

    // kubernetes constants
    public static final String KUBERNETES_LABEL_CLUSTER_NAME = "MelreLix";
    /**
     * Annotation key that stores the job name on each pod; the pod watcher reads it back to link
     * events to jobs.
     */
    public static final String KUBERNETES_ANNOTATION_JOB_NAME = "job";
    /**
     * %x prints the int hash as lowercase hex with no padding, so names vary in length for
     * positive hashes.
     */
    public static final String KUBERNETES_POD_NAME_FORMAT = "melrelix-%x";

    /**
     * Restart policy for the pod, so a finished container stays terminated and its final state
     * reaches the watcher.
     */
    public static final String KUBERNETES_PARAMETER_NEVER = "Never";
    public static final String KUBERNETES_PARAMETER_FALSE = Boolean.FALSE.toString();
    /**
     * Passed as the pretty-print argument to the create and delete calls.
     */
    public static final String KUBERNETES_PARAMETER_TRUE  = Boolean.TRUE.toString();

    /**
     * Property name that picks the target namespace; startPod requires it and keeps it out of the
     * resource requests.
     */
    public static final String RESOURCE_NAMESPACE = "namespace";
    public static final String RESOURCE_CPU = "cpu";
    public static final String RESOURCE_MEMORY = "memory";

    // map from supported resources to kubernetes names
    public static final Map<String, String> resourceNames = new HashMap<>();

    private HazelcastInstance hazelcast;
    /**
     * Static so the static getPodName can read it; init sets it, so pod names depend on init
     * having run.
     */
    private static String clusterName;

    // object for communicating with kubernetes
    private CoreV1Api commandApi = null;
    /**
     * Second client whose read timeout init sets to zero, so the long-lived watch connection is
     * not cut off while no pod events arrive.
     */
    private CoreV1Api watcherApi = null;

    /**
     * Named Hazelcast lock that each PodListener holds while it keeps a watch open.
     */
    private Lock podListenerLock;

    private PodListener podListener;
    private StatusListener statusListener;

    private IMap<Name, String> jobNamespace;
    private IQueue<Status> statusQueue;

    /**
     * Runs once at class load. It registers this class's config annotations and fills the table
     * that startPod uses to accept and translate resource names.
     */
    static
    {
        Configs.addConfigs(KubernetesAgentService.class);

        // convert supported resource into kubernetes resource names
        resourceNames.put("cpu", RESOURCE_CPU);
        // Both spellings map to the same Kubernetes key. Namespace maps to itself so it passes the
        // lookup in startPod and is then skipped, since it selects where the pod goes, not a request.
        resourceNames.put("cpus", RESOURCE_CPU);
        resourceNames.put("memory", RESOURCE_MEMORY);
        resourceNames.put("mem", RESOURCE_MEMORY);
        resourceNames.put(RESOURCE_NAMESPACE, RESOURCE_NAMESPACE);
    }


    /**
     * Only stores the Hazelcast instance; no Kubernetes client or shared structure exists until
     * init runs.
     */
    public KubernetesAgentService(HazelcastInstance hazelcast)
    {
        super(SERVICE_NAME);

        this.hazelcast = hazelcast;
    }

    /**
     * Order matters here. The clients, shared structures and clusterName must exist before either
     * thread starts, because the watcher filters on the cluster label and both threads use the map
     * and queue.
     */
    @Override
    protected void init() throws ServiceException
    {
        // initialise the agent
        init(hazelcast);

        // get the cluster name
        clusterName = Connection.getClusterName(hazelcast);

        statusListener = new StatusListener();
        statusListener.start();

        podListener = new PodListener();
        podListener.start();
    }

    /**
     * Builds two clients from the same source: either the configured kubeconfig file read twice,
     * or the default client setup called twice. Two are needed because the watcher client's
     * timeout is changed. Any failure while building a client is wrapped in ServiceException.
     */
    private void init(HazelcastInstance hazelcast) throws ServiceException
    {
        ApiClient apiClient;

        try
        {
            File configFile = Configs.getFile(KUBERNETES_CONFIG);

            InputStream input = configFile != null  ?  new FileInputStream(configFile) : null;

            if (input != null)
            {
                // The first stream is closed right after parsing, and it has been consumed by
                // then, so the second client opens a fresh stream on the same file.
                try (InputStream first = input)
                {
                    apiClient = Config.fromConfig(first);
                }

                commandApi = new CoreV1Api(apiClient);

                // make another client for the watcher, so the socket can sit without timing out
                try (InputStream second = new FileInputStream(configFile))
                {
                    apiClient = Config.fromConfig(second);
                }
                // A zero read timeout means no timeout in the underlying OkHttp client, which lets
                // a watch wait for pod events for as long as it needs.
                apiClient.getHttpClient().setReadTimeout(0L, TimeUnit.SECONDS);

                watcherApi = new CoreV1Api(apiClient);
            }

            else
            {
                apiClient = Config.defaultClient();

                commandApi = new CoreV1Api(apiClient);

                // make another client for the watcher, so the socket can sit without timing out
                apiClient = Config.defaultClient();
                apiClient.getHttpClient().setReadTimeout(0L, TimeUnit.SECONDS);

                watcherApi = new CoreV1Api(apiClient);
            }
        }

        catch (Exception exception)
        {
            throw new ServiceException(exception);
        }

        // All three are fetched by name, so every server in the same Hazelcast cluster shares the
        // same map, lock and queue.
        jobNamespace = hazelcast.getMap(SERVICE_NAMESPACE_MAP);
        podListenerLock = hazelcast.getLock(SERVICE_POD_LISTENER_LOCK);
        statusQueue = hazelcast.getQueue(SERVICE_STATUS_QUEUE);

        try
        {
            // try using the commandApi
            commandApi.getAPIResources();
        }

        catch (ApiException exception)
        {
            throw new ServiceException(exception);
        }
    }

    @Override
    public Type getJobType()
    {
        return Type.CONTAINER;
    }

    /**
     * Stops the pod watcher before the status thread. Both references are nulled, so a second call
     * to close skips them.
     */
    @Override
    public void close()
    {
        if (podListener != null)
        {
            podListener.stop();
            podListener = null;
        }

        if (statusListener != null)
        {
            statusListener.stop();
            statusListener = null;
        }
    }

    /**
     * Rejects non-container jobs before the cast in the START branch; KILL needs only the name.
     * startPod and killJob report their own failures through notifyListener rather than throwing,
     * so only type and action problems reach the caller.
     */
    @Override
    public void execute(JobExecute command) throws ServiceException
    {
        Job job = command.getJob();

        if (job.getType() != Type.CONTAINER)
        {
            throw new ServiceException(Localise.format("unsupported job type - %s", job.getType()));
        }

        Name jobName = job.getName();

        switch (command.getAction())
        {
            case START: startPod((ContainerJob) job);
                        break;

            case KILL:  killJob(jobName);
                        break;

            default:    throw new ServiceException(Localise.format("unsupported action - %s", command.getAction()));
        }
    }

    /**
     * Each validation failure sends an ERROR status and returns before any Kubernetes call, so no
     * pod or namespace entry is left behind. The namespace is read from the property named
     * namespace, which must be present and non-empty.
     */
    private void startPod(ContainerJob job)
    {
        Name jobName = job.getName();
        String podName = getPodName(jobName);

        // make sure an image is defined
        if (job.getImageName().isEmpty())
        {
            notifyListener(new Status(jobName, Result.ERROR).setMessage(Localise.format("Container image undefined")));
            return;
        }

        // make sure the namespace is defined
        String namespace;
        Property namespaceProperty = job.getProperty(RESOURCE_NAMESPACE);

        if (namespaceProperty == null)
        {
            notifyListener(new Status(jobName, Result.ERROR).setMessage(Localise.format("Missing %s resource",
                                                                                        RESOURCE_NAMESPACE)));
            return;
        }

        else
        {
            namespace = namespaceProperty.getValue();

            if (namespace.isEmpty())
            {
                notifyListener(new Status(jobName, Result.ERROR).setMessage(Localise.format("Empty %s resource",
                                                                                            RESOURCE_NAMESPACE)));
                return;
            }
        }

        V1Container container;

        // create the container
        container = new V1Container().name(podName)
                                     .image(job.getImageName());

        // handle the resources
        V1ResourceRequirements resources = new V1ResourceRequirements();

        // Each RESOURCE property name must be a key of resourceNames, and the first unknown or bad
        // one stops the start. Both cpus and cpu become a cpu request. For memory, the cast to
        // long drops any fraction, so a value converted to 512.7 megabytes becomes the string
        // "512".
        for (Property property : job.getProperties(Property.Type.RESOURCE))
        {
            String name = resourceNames.get(property.getName());

            if (name == null)
            {
                notifyListener(new Status(jobName, Result.ERROR).setMessage(Localise.format("Unsupported resource: %s",
                                                                                            property.getName())));
                return;
            }

            if (name.equals(RESOURCE_NAMESPACE))
            {
                continue;
            }

            // convert memory property to megabytes
            String value = property.getValue();

            if (name.equals(RESOURCE_MEMORY))
            {
                try
                {
                    value = Long.toString((long) SizeUtils.Unit.B.getSize(value, SizeUtils.Unit.M));
                }

                // handle Exceptions
                catch (NumberFormatException exception)
                {
                    notifyListener(new Status(jobName, Result.ERROR).setMessage(Localise.format("Invalid %s resource value: %s",
                                                                                                property.getName(),
                                                                                                value)));
                    return;
                }
            }

            // add valid properties - Kubernetes will vet the value
            try
            {
                // name already holds the Kubernetes key, and looking it up again returns that same
                // key for cpu and memory. Any exception from building the Quantity or adding it is
                // reported as an invalid value.
                resources.putRequestsItem(resourceNames.get(name), new Quantity(value));
            }

            catch (Exception exception)
            {
                notifyListener(new Status(jobName, Result.ERROR).setMessage(Localise.format("Invalid %s resource value: %s",
                                                                                            property.getName(),
                                                                                            value)));
                return;
            }
        }

        // The resource block is attached only when at least one request was added, so a job whose
        // only resource is namespace gets no resource block.
        if (resources.getRequests() != null)
        {
            container.setResources(resources);
        }

        // add in the environment variables
        for (Property property : job.getProperties(Property.Type.ENVIRONMENT))
        {
            V1EnvVar var = new V1EnvVar().name(property.getName())
                                         .value(property.getValue());

            container.addEnvItem(var);
        }

        // set the command and parameters
        for (String arg : StringUtils.split(job.getCommand().getCommand()))
        {
            container.addCommandItem(arg);
        }

        // create the pod specification
        V1PodSpec podSpec = new V1PodSpec().addContainersItem(container)
                                           .restartPolicy(KUBERNETES_PARAMETER_NEVER);

        // The cluster label lets the watcher's label selector pick out only this cluster's pods,
        // and the annotation carries the job name back to the watcher.
        V1ObjectMeta metaData = new V1ObjectMeta().name(podName)
                                                  .putLabelsItem(KUBERNETES_LABEL_CLUSTER_NAME, clusterName)
                                                  .putAnnotationsItem(KUBERNETES_ANNOTATION_JOB_NAME, jobName.toString());

        // create the pod
        V1Pod pod = new V1Pod().metadata(metaData)
                               .spec(podSpec);

        // try and start the pod
        try
        {
            // The namespace is recorded only after the create succeeds; until then killJob finds
            // no entry and reports KILLED without calling Kubernetes.
            commandApi.createNamespacedPod(namespace, pod, KUBERNETES_PARAMETER_TRUE);

            jobNamespace.put(jobName, namespace);
        }

        catch (ApiException exception)
        {
            String responseBody = exception.getResponseBody();

            if (responseBody != null)
            {
                // The error body is parsed as JSON, and its reason field decides the outcome.
                JSONObject response = new JSONObject(responseBody);

                // AlreadyExists means a pod with the same derived name is already present, so that
                // pod and its namespace entry are left alone and a RUNNING state with an ERROR
                // result is sent.
                if (response.getString("reason").equals("AlreadyExists"))
                {
                    // Running and Error states
                    notifyListener(new Status(jobName, State.RUNNING, Result.ERROR).setMessage(Localise.format("Already running")));
                }

                else
                {
                    logger.debug("exception starting {} - {}", jobName.toString(), exception.getResponseBody());

                    // deletePod acts only if the namespace map already holds an entry for this
                    // job; with none it returns false and does nothing.
                    deletePod(jobName);

                    notifyListener(new Status(jobName, Result.ERROR).setMessage(response.getString("message")));
                }
            }

            else
            {
                // When the exception has no body, the result is EXCEPTION rather than ERROR, and
                // the message comes from the exception.
                logger.debug("exception starting {} - {}", jobName.toString(), exception.getMessage());

                notifyListener(new Status(jobName, Result.EXCEPTION).setMessage(exception.getMessage()));
            }
        }
    }

    /**
     * With no namespace entry there is no known pod, so KILLED is reported at once. Otherwise
     * KILLED is sent only if the delete succeeds; when it fails, deletePod puts the entry back and
     * nothing is sent, so a later kill can retry.
     */
    private void killJob(Name jobName)
    {
        Status status = new Status(jobName, Result.KILLED);
        
        if ( ! jobNamespace.containsKey(jobName))
        {
            notifyListener(status);
            return;
        }

        // set the job output before deleting it
        status.setOutput(getPodOutput(jobName));

        // delete the pod
        if (deletePod(jobName))
        {
            notifyListener(status);
        }
    }

    /**
     * Removing the namespace entry first marks the job as stopped, and stateTerminated then
     * ignores later terminations for it. Returns true when the delete call succeeds and false when
     * there was no entry or the call failed. The 0 argument is the grace period, which asks
     * Kubernetes to delete at once.
     */
    private boolean deletePod(Name jobName)
    {
        String podName = getPodName(jobName);
        String namespace = jobNamespace.remove(jobName);

        if (namespace == null)
        {
            return false;
        }

        try
        {
            commandApi.deleteNamespacedPod(podName, namespace, new V1DeleteOptions(), KUBERNETES_PARAMETER_TRUE, 0, null, null);

            return true;
        }

        catch (ApiException exception)
        {
            // put back the namespace so a retry will work
            jobNamespace.put(jobName, namespace);

            logger.error("could not stop {} - {}", jobName.toString(), exception.getResponseBody(), exception);
        }

        // handle the expected exception when no response
        catch (JsonSyntaxException exception)
        {
            // A parse failure with this exact message is treated as a successful delete, so the
            // entry stays removed. Any other parse failure puts the entry back, the same as an API
            // error.
            if (exception.getMessage().contains("Expected a string but was BEGIN_OBJECT"))
            {
                logger.debug("expected json exception");                
                return true;
            }

            // put back the namespace so a retry will work
            jobNamespace.put(jobName, namespace);

            logger.error("could not stop {} - {}", jobName.toString(), exception.getMessage(), exception);
        }

        return false;
    }

    /**
     * Returns null when the job has no namespace entry, so callers must read the output before
     * deletePod removes that entry. On an API failure the listener gets a ServiceException, and
     * the builder is still returned with no lines added.
     */
    private Output getPodOutput(Name jobName)
    {
        String namespace = jobNamespace.get(jobName);

        if (namespace == null)
        {
            return null;
        }

        String podName = getPodName(jobName);

        Output.Builder output = new Output.Builder();

        try
        {
            // The whole log arrives as one string. The null arguments take the API defaults for
            // the optional log parameters.
            output.addConcatenatedLines(commandApi.readNamespacedPodLog(podName,
                                                                        namespace,
                                                                        null, null, null, null, null, null, null,
                                                                        null));
        }

        catch (ApiException exception)
        {
            notifyListener(new ServiceException(exception));
        }

        return output.build();
    }

    public static String getPodName(Name jobName)
    {
        // The name is a pure function of the cluster name and job name, so every start of a job
        // targets the same pod, and a second start while one exists is refused by Kubernetes as
        // AlreadyExists. A negative hash prints as its 8-digit two's-complement hex, e.g. -1 gives
        // "melrelix-ffffffff".
        return String.format(KUBERNETES_POD_NAME_FORMAT, (clusterName + jobName).hashCode());
    }

    /**
     * Shared start and stop handling for the two background loops. stopping is volatile because
     * stop sets it on the calling thread while run reads it on the worker thread. It is never
     * cleared, so PodListener's loop exits at once if that instance is started again.
     */
    private abstract class Threaded implements Runnable
    {
        private Thread thread = null;
        protected volatile boolean stopping = false;

        /**
         * A second start while the thread is still alive is ignored.
         */
        public void start()
        {
            if ( ! isRunning())
            {
                thread = ThreadUtils.getThread(this);
                thread.start();
            }
        }

        /**
         * Setting stopping before the interrupt lets run tell a requested stop from an unexpected
         * interrupt or failure. The thread is cleared even if it had already died.
         */
        public void stop()
        {
            if (isRunning())
            {
                stopping = true;
                thread.interrupt();
            }

            thread = null;
        }

        public boolean isRunning()
        {
            return (thread != null)  &&  thread.isAlive();
        }

        /**
         * Called from run when an interrupt arrives without stop having been called; the listener
         * learns of it through a ServiceException.
         */
        protected void interrupted()
        {
            logger.error(Localise.format("%s unexpected interrupt", Thread.currentThread().getName()));
            notifyListener(new ServiceException(Localise.format("unexpected interrupt")));
        }
    }

    private class PodListener extends Threaded
    {
        @Override
        public void run()
        {
            // create a delay object to control restarting
            Sleep delay = new Sleep(1, 300);

            // loop until stopped
            while ( ! stopping)
            {
                // block anyone else from creating a pod watcher
                podListenerLock.lock();

                // Watches pods in all namespaces that carry this cluster's label. The true
                // argument is the watch flag, which turns the call into a stream of change events
                // rather than a single list.
                try (Watch<V1Pod> watcher = Watch.createWatch(watcherApi.getApiClient(),
                                                             watcherApi.listPodForAllNamespacesCall(null,
                                                                                                    null,
                                                                                                    false,
                                                                                                    String.format("%s=%s", KUBERNETES_LABEL_CLUSTER_NAME, clusterName),
                                                                                                    null,
                                                                                                    null,
                                                                                                    null,
                                                                                                    null,
                                                                                                    true,
                                                                                                    null,
                                                                                                    null),
                                                             new TypeToken<Watch.Response<V1Pod>>()
                                                             {
                                                             }.getType()))
                {
                    // reset the delay when the listener is started again
                    delay.reset();

                    // The loop ends when the stream closes. The lock is then released, and a new
                    // watch is opened unless stopping is set.
                    for (Watch.Response<V1Pod> item : watcher)
                    {
                        // ignore DELETED
                        if ((item.type != null)  &&  ! item.type.equals("DELETED"))
                        {
                            V1Pod pod = item.object;

                            // get the job name from the annotation on the pod
                            Map<String, String> annotations = pod.getMetadata().getAnnotations();

                            Name jobName = annotations != null  ?  Name.parse(annotations.get(KUBERNETES_ANNOTATION_JOB_NAME)) :
                                                                   null;

                            if (jobName == null)
                            {
                                continue;
                            }

                            // check if there is a unschedulable pod - if so it will be the first condition
                            List<V1PodCondition> conditions = pod.getStatus().getConditions();

                            // Only the first condition is checked. Container states are read only
                            // inside this branch, so a pod whose condition list is null or empty
                            // yields no status.
                            if ((conditions != null)  &&  ! conditions.isEmpty())
                            {
                                V1PodCondition condition = conditions.get(0);

                                if ("Unschedulable".equals(condition.getReason()))
                                {
                                    // An unschedulable pod is reported as ERROR with the
                                    // condition's message, and its container states are not
                                    // examined.
                                    statusQueue.put(new Status(jobName, Result.ERROR).setMessage(condition.getMessage()));

                                    continue;
                                }

                                // get and examine the pod status
                                List<V1ContainerStatus> statuses = pod.getStatus().getContainerStatuses();

                                // ignore dormant pods
                                if ((statuses == null)  ||  statuses.isEmpty())
                                {
                                    continue;
                                }

                                // Only the first container is read, which matches the single
                                // container startPod creates. Terminated is checked before
                                // running, and running before waiting.
                                V1ContainerState state = statuses.get(0).getState();

                                V1ContainerStateTerminated terminated = state.getTerminated();
                                V1ContainerStateRunning running = state.getRunning();
                                V1ContainerStateWaiting waiting = state.getWaiting();

                                Status status = null;

                                if (terminated != null)
                                {
                                    status = stateTerminated(jobName, terminated);
                                }

                                else
                                if (running != null)
                                {
                                    status = stateRunning(jobName, running);
                                }

                                else
                                if (waiting != null)
                                {
                                    status = stateWaiting(jobName, waiting);
                                }

                                if (status != null)
                                {
                                    // The status is queued rather than handled here, so log
                                    // reading and pod deletion run on the status thread while this
                                    // thread keeps reading events.
                                    statusQueue.put(status);
                                }
                            }
                        }
                    }
                }

                catch (Exception exception)
                {
                    // After stop, the interrupt or closed stream ends up here and the loop exits;
                    // the finally still releases the lock.
                    if (stopping)
                    {
                        break;
                    }

                    logger.error("unexpected exception - {}", exception.getMessage(), exception);

                    // add a delay to prevent maxing out the cpu
                    delay.sleep();
                }

                finally
                {
                    // unlock so other servers can listen
                    podListenerLock.unlock();
                }
            }
        }

        /**
         * A running container reports RUNNING with the container's start time as the timestamp.
         * Each event seen while it runs queues another such status.
         */
        private Status stateRunning(Name name, V1ContainerStateRunning state)
        {
            return new Status(name, State.RUNNING).setTimestamp(state.getStartedAt().getMillis(), true);
        }

        /**
         * Returns null once deletePod has removed the job's namespace entry. A signal gives
         * KILLED. Reason Completed gives SUCCESS only for exit code 0. Any other reason gives
         * ERROR; for example, reason Error with exit code 1 and no message becomes ERROR with
         * message "Error".
         */
        private Status stateTerminated(Name name, V1ContainerStateTerminated state)
        {
            // don't report a termination for a job that has already been stopped
            if ( ! jobNamespace.containsKey(name))
            {
                return null;
            }

            Result result;
            String message;

            // handle SIGNAL termination
            if (state.getSignal() != null)
            {
                result = Result.KILLED;
                message = getMessage(state.getReason(), state.getMessage());
            }

            // handle successful finish
            else
            if (state.getReason().equals("Completed"))
            {
                result = state.getExitCode() == 0 ? Result.SUCCESS  :  Result.ERROR;
                message = state.getMessage();
            }

            // handle any other termination reason
            else
            {
                result = Result.ERROR;
                message = getMessage(state.getReason(), state.getMessage());
            }

            return new Status(name, result).setTimestamp(state.getFinishedAt().getMillis(), true)
                                           .setExitValue(state.getExitCode())
                                           .setMessage(message);
        }

        /**
         * Only ImagePullBackOff produces a status, an ERROR whose message joins the reason and
         * message. Other waiting reasons return null, so nothing is queued for them.
         */
        private Status stateWaiting(Name name, V1ContainerStateWaiting state)
        {
            // handle an image pull failure
            if (state.getReason().equals("ImagePullBackOff"))
            {
                return new Status(name, Result.ERROR).setMessage(String.format("%s: %s", state.getReason(), state.getMessage()));
            }

            // ignore other reasons such as ContainerCreating
            return null;
        }

        /**
         * For example, reason "Error" with a null message gives "Error", and with message "x" it
         * gives "Error: x".
         */
        private String getMessage(String reason, String message)
        {
            return message != null  ?  String.format("%s: %s", reason, message) : reason;
        }
    }

    /**
     * Takes one status at a time from the shared queue, so a status queued by any server's watcher
     * can be handled here. For inactive statuses the log is read before deletePod, because the
     * delete removes the namespace entry that getPodOutput needs.
     */
    private class StatusListener extends Threaded
    {
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    // get the next status from the queue
                    Status status = statusQueue.take();

                    if (status.isInactive())
                    {
                        Name name = status.getName();

                        // attach the output of the finished job
                        status.setOutput(getPodOutput(name));

                        // delete the stopped pod
                        deletePod(name);
                    }

                    // notify the status listener
                    notifyListener(status);
                }
            }

            catch (TargetDisconnectedException exception)
            {
                // Losing the Hazelcast connection ends this thread with a warning, and nothing
                // restarts it.
                Localise.logWarn(logger, "disconnected from cluster");
            }

            catch (InterruptedException exception)
            {
                // An interrupt caused by stop ends the thread quietly; any other interrupt is
                // reported through interrupted.
                if ( ! stopping)
                {
                    interrupted();
                }
            }
        }
    }
}
