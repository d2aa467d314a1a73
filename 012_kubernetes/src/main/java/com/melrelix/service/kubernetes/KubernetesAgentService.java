/*
 * Runs container jobs as Kubernetes pods and reports their progress as Status events to the
 * service listener. execute checks a job, then either builds a pod in the namespace named by the
 * job's namespace property or kills it by reading its log and deleting it. The job-to-namespace
 * map, the pod-listener lock and the status queue are Hazelcast structures shared through the
 * cluster. A watcher thread holding that lock streams events for pods labelled with this cluster's
 * name, turns container states into Status objects and queues them; a second thread takes each
 * one, collects output and deletes the pod when it is inactive, then notifies. init must run
 * before execute, because it creates the API clients, the shared structures and the cluster name.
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
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.message.JobExecute;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.spi.exception.TargetDisconnectedException;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateRunning;
import io.kubernetes.client.openapi.models.V1ContainerStateTerminated;
import io.kubernetes.client.openapi.models.V1ContainerStateWaiting;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.util.Config;
import io.kubernetes.client.util.KubeConfig;
import io.kubernetes.client.util.Watch;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import okhttp3.OkHttpClient;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class KubernetesAgentService extends AgentService {
    static Logger logger = LogUtils.getLogger(KubernetesAgentService.class);

    public final static String SERVICE_NAME = "Kubernetes";
    /**
     * Names of the Hazelcast lock, queue and map below; every member using the same names shares
     * the same structures.
     */
    public final static String SERVICE_POD_LISTENER_LOCK = "kubernetes.pod.listener.lock";
    public final static String SERVICE_STATUS_QUEUE = "kubernetes.status.queue";
    public final static String SERVICE_NAMESPACE_MAP = "kubernetes.namespace.map";

    /**
     * The value is either inline kubeconfig text, recognised by containing a newline, or a file
     * resolved through Configs.getFile.
     */
    @StringConfig.Annotation( regex="(?s).*", defaultValue="kubernetes.yaml" )
    public static final String KUBERNETES_CONFIG = "kubernetes.config";

    /**
     * Label key on every created pod, with the cluster name as its value; the watcher's label
     * selector matches on it.
     */
    public final static String KUBERNETES_LABEL_CLUSTER_NAME = "MelreLix";
    /**
     * Annotation key holding the job name, which the watcher parses back into a Name.
     */
    public final static String KUBERNETES_ANNOTATION_JOB_NAME = "job";
    public final static String KUBERNETES_POD_NAME_FORMAT = "melrelix-%x";

    /**
     * Restart policy for created pods, so a container that exits is not restarted and its
     * terminated state is final.
     */
    public final static String KUBERNETES_PARAMETER_NEVER = "Never";
    public final static String KUBERNETES_PARAMETER_FALSE = Boolean.FALSE.toString();
    public final static String KUBERNETES_PARAMETER_TRUE = Boolean.TRUE.toString();

    public final static String RESOURCE_NAMESPACE = "namespace";
    public final static String RESOURCE_CPU = "cpu";
    public final static String RESOURCE_MEMORY = "memory";

    /**
     * Maps accepted property names, including the aliases "cpus" and "mem", to canonical names;
     * startPod rejects any resource property missing here. namespace maps to itself so it passes
     * that check and is then skipped.
     */
    public final static Map<String, String> resourceNames = new HashMap<String, String>();

    private HazelcastInstance hazelcast;

    private CoreV1Api commandApi;
    private CoreV1Api watcherApi;
    /**
     * Static so the static getPodName can use it; set once in init.
     */
    private static String clusterName;

    /**
     * A job is tracked exactly while it has an entry here; the value is the namespace its pod was
     * created in.
     */
    private IMap<Name, String> jobNamespace;
    /**
     * A Hazelcast lock, so only one holder at a time in the cluster keeps a pod watch open.
     */
    private Lock podListenerLock;

    private PodListener podListener;
    private StatusListener statusListener;
    /**
     * Filled by PodListener and drained by StatusListener.
     */
    private IQueue<Status> statusQueue;

    static {
        // configs
        Configs.addConfigs( KubernetesAgentService.class );

        // resources
        resourceNames.put(RESOURCE_CPU, RESOURCE_CPU);
        resourceNames.put("cpus", RESOURCE_CPU);
        resourceNames.put("mem", RESOURCE_MEMORY);
        resourceNames.put(RESOURCE_MEMORY, RESOURCE_MEMORY);
        resourceNames.put(RESOURCE_NAMESPACE, RESOURCE_NAMESPACE);
    }

    /**
     * Only stores the instance; the API clients stay null until init, which execute checks for.
     */
    public KubernetesAgentService( HazelcastInstance hazelcast ) {
        super( SERVICE_NAME );

        commandApi = null;
        watcherApi = null;

        this.hazelcast = hazelcast;
    }

    @Override
    protected void init() throws ServiceException {
        // Order matters: clients and shared structures first, then clusterName, which PodListener
        // needs for its label selector, and only then the threads that use them.
        init( hazelcast );
        KubernetesAgentService.clusterName = Connection.getClusterName( hazelcast );
        statusListener = new StatusListener();
        statusListener.start();

        podListener = new PodListener();
        podListener.start();
    }

    /**
     * Builds two API clients: commandApi for requests and watcherApi for long-lived watch streams,
     * which gets an HTTP client with no read timeout.
     */
    private void init( HazelcastInstance hazelcast ) throws ServiceException {
        try {
            KubeConfig config = null;
            String configValue = (String) Configs.get( KUBERNETES_CONFIG );
            // With an empty setting, or a file that Configs.getFile cannot find, config stays null
            // and the library's default client is used.
            if ( StringUtils.isNullOrEmpty( configValue ) == false ) {
                Reader input = null;
                if ( configValue.contains( "\n" ) ) {
                    input = new StringReader( configValue );
                } else {
                    File configFile = Configs.getFile( KUBERNETES_CONFIG );
                    input = (configFile != null) ? new FileReader( configFile ) : null;
                }

                if ( input != null ) {
                    try {
                        config = KubeConfig.loadKubeConfig( input );
                    } finally {
                        input.close();
                    }
                }
            }

            // A read timeout of zero turns it off in OkHttp, so a watch that sees no pod events
            // for a long time is not cut off.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout( 0, TimeUnit.SECONDS ).build();

            ApiClient apiClient = null;
            if ( config != null ) {
                apiClient = Config.fromConfig( config );
                commandApi = new CoreV1Api( apiClient );

                // A second ApiClient is built so that swapping in the no-timeout HTTP client
                // leaves the command client's timeouts unchanged.
                apiClient = Config.fromConfig( config );
                apiClient.setHttpClient( httpClient );
                watcherApi = new CoreV1Api( apiClient );
            } else {
                apiClient = Config.defaultClient();
                commandApi = new CoreV1Api( apiClient );

                apiClient = Config.defaultClient();
                apiClient.setHttpClient( httpClient );
                watcherApi = new CoreV1Api( apiClient );
            }
        }
        catch ( Exception e ) {
            // Any failure while loading the config or building clients aborts init as a
            // ServiceException.
            logger.error( "exception initing service - {}", e.getMessage() );
            throw new ServiceException( e );
        }

        jobNamespace = hazelcast.getMap( SERVICE_NAMESPACE_MAP );
        podListenerLock = hazelcast.getLock( SERVICE_POD_LISTENER_LOCK );
        statusQueue = hazelcast.getQueue( SERVICE_STATUS_QUEUE );

        try {
            // A cheap request that proves the cluster is reachable; if it fails, init fails even
            // though the clients and shared structures are already set.
            commandApi.getAPIResources().execute();
        } catch ( ApiException e ) {
            throw new ServiceException( e );
        }
    }

    @Override
    public Job.Type getJobType() {
        return Job.Type.CONTAINER;
    }

    @Override
    public void close() {
        if ( podListener != null ) {
            podListener.stop();
            podListener = null;
        }

        if ( statusListener != null ) {
            statusListener.stop();
            statusListener = null;
        }
    }

    @Override
    public void execute( JobExecute command ) throws ServiceException {
        Job job = command.getJob();
        if ( job.getType() != Job.Type.CONTAINER ) {
            throw new ServiceException( Localise.format( "unsupported job type - %s", job.getType() ) );
        }

        if ( commandApi == null ) {
            throw new ServiceException( Localise.format( "not connected to a Kubernetes cluster" ) );
        }

        Name jobName = job.getName();
        switch ( command.getAction() ) {
        case START:
            startPod( (ContainerJob)job );
            break;

        case KILL:
            killJob( jobName );
            break;

        default:
            throw new ServiceException( Localise.format( "unsupported action - %s", command.getAction() ) );
        }
    }

    // start pod
    private void startPod( ContainerJob job ) {
        Name jobName = job.getName();
        // The same hashed name is used for the container and the pod.
        String podName = getPodName( jobName );

        //
        // validate
        //
        if ( job.getImageName().isEmpty() ) {
            notifyListener( new Status( jobName, Status.Result.ERROR )
                .setMessage( Localise.format( "Container image undefined" ) ) );
            return;
        }

        Property namespaceProperty = job.getProperty( RESOURCE_NAMESPACE );
        if ( namespaceProperty == null ) {
            notifyListener( new Status( jobName, Status.Result.ERROR )
                .setMessage( Localise.format( "Missing %s resource", RESOURCE_NAMESPACE ) ) );
            return;
        }

        String namespace = namespaceProperty.getValue();
        if ( namespace.isEmpty() ) {
            notifyListener( new Status( jobName, Status.Result.ERROR )
                .setMessage( Localise.format( "Empty %s resource", RESOURCE_NAMESPACE ) ) );
            return;
        }

        //
        // build command
        //
        V1Container container = new V1Container()
            .name( podName )
            .image( job.getImageName() );

        // resources
        V1ResourceRequirements resources = new V1ResourceRequirements();
        // Each resource property is mapped and added as a request, for example "cpus"=2 gives a
        // cpu request of 2. An unknown name such as "gpu" stops the whole start with an error, so
        // no pod is created.
        for( Property property : job.getProperties( Property.Type.RESOURCE ) ) {
            String name = resourceNames.get( property.getName() );
            if ( name == null ) {
                notifyListener( new Status( jobName, Status.Result.ERROR )
                    .setMessage( Localise.format( "Unsupported resource: %s", property.getName() ) ) );
                return;
            }

            // filter already handled
            if ( name.equals( RESOURCE_NAMESPACE ) ) {
                continue;
            }

            // convert mem value to bytes
            String value = property.getValue();
            if ( name.equals( RESOURCE_MEMORY ) ) {
                try {
                    // In MiB unless the value names a unit, sent as whole bytes: "64" becomes "67108864".
                    value = Long.toString( (long)SizeUtils.Unit.B.getSize( value, SizeUtils.Unit.MiB ) );
                } catch( NumberFormatException e ) {
                    notifyListener( new Status( jobName, Status.Result.ERROR )
                        .setMessage( Localise.format( "Invalid %s resource value: %s", property.getName(), value ) ) );
                    return;
                }
            }

            try {
                // name is already canonical and canonical names map to themselves, so this lookup
                // returns name; the Quantity constructor rejects text it cannot parse, such as
                // "abc".
                resources.putRequestsItem( resourceNames.get( name ), new Quantity( value ) );
            } catch ( Exception e ) {
                notifyListener( new Status( jobName, Status.Result.ERROR )
                    .setMessage( Localise.format( "Invalid %s resource value: %s", property.getName(), value ) ) );
                return;
            }
        }

        // Requests stay null when no cpu or memory property was given, and the container is then
        // left without resource requirements.
        if ( resources.getRequests() != null ) {
            container.setResources( resources );
        }

        // environment
        for( Property property : job.getProperties( Property.Type.ENVIRONMENT ) ) {
            V1EnvVar envVar = new V1EnvVar()
                .name( property.getName() )
                .value( property.getValue() );
            container.addEnvItem( envVar );
        }

        // The job command is split into arguments and set as the container command list.
        for( String arg : StringUtils.split( job.getCommand().getCommand() ) ) {
            container.addCommandItem( arg );
        }

        V1PodSpec podSpec = new V1PodSpec()
            .overhead( null )
            .addContainersItem( container )
            .restartPolicy( KUBERNETES_PARAMETER_NEVER );

        // The label ties the pod to this cluster for the watcher, and the annotation ties it back
        // to the job.
        V1ObjectMeta metaData = new V1ObjectMeta()
            .name( podName )
            .putLabelsItem( KUBERNETES_LABEL_CLUSTER_NAME, clusterName )
            .putAnnotationsItem( KUBERNETES_ANNOTATION_JOB_NAME, jobName.toString() );

        V1Pod pod = new V1Pod()
            .metadata( metaData )
            .spec( podSpec );

        try {
            logger.debug( "starting {} - {}", jobName.toString(), container.toString() );
            commandApi.createNamespacedPod( namespace, pod )
                .pretty( KUBERNETES_PARAMETER_TRUE )
                .execute();

            // Tracking is recorded only after a successful create, so a failed create leaves the
            // job untracked.
            jobNamespace.put( jobName, namespace );
        } catch ( ApiException e ) {
            // Kubernetes error responses carry a JSON body with "reason" and "message" fields,
            // which decide the status sent.
            String responseBody = e.getResponseBody();
            if ( responseBody != null ) {
                JSONObject response = new JSONObject( responseBody );
                // A second start of the same job maps to the same pod name, so the existing pod is
                // left alone and reported as RUNNING with an error.
                if ( response.getString( "reason" ).equals( "AlreadyExists" ) ) {
                    notifyListener( new Status( jobName, Status.State.RUNNING, Status.Result.ERROR )
                        .setMessage( Localise.format( "Already running" ) ) );
                } else {
                    logger.debug( "exception starting {} - {}", jobName.toString(), e.getResponseBody() );
                    // deletePod only calls the API when the job still has a jobNamespace entry.
                    deletePod( jobName );
                    notifyListener( new Status( jobName, Status.Result.ERROR ).setMessage( response.getString( "message" ) ) );
                }
            } else {
                // Without a response body the request failed before any API reply, so the status
                // is EXCEPTION rather than ERROR.
                logger.debug( "exception starting {} - {}", jobName.toString(), e.getMessage() );
                notifyListener( new Status( jobName, Status.Result.EXCEPTION ).setMessage( e.getMessage() ) );
            }
        }
    }

    // kill job
    private void killJob( Name jobName ) {
        // An untracked job, such as one already finished or never started, is reported KILLED at
        // once with no output.
        Status status = new Status( jobName, Status.Result.KILLED );
        if ( !jobNamespace.containsKey( jobName ) ) {
            notifyListener( status );
            return;
        }

        // before deleting pod and logs, gather run output
        status.setOutput( getPodOutput( jobName ) );
        // A KILLED status is sent only when the delete succeeds; on failure the job stays tracked
        // and nothing is sent.
        if ( deletePod( jobName ) ) {
            notifyListener( status );
        }
    }

    // delete pod and remove job tracking
    private boolean deletePod( Name jobName ) {
        String podName = getPodName( jobName );

        // no tracking, return
        String namespace = jobNamespace.remove( jobName );
        if ( namespace == null ) {
            return false;
        }

        try {
            commandApi.deleteNamespacedPod( podName, namespace )
                .pretty( KUBERNETES_PARAMETER_TRUE )
                .execute();
            return true;
        } catch ( ApiException e ) {
            // re-instate namespace
            jobNamespace.put( jobName, namespace );
            logger.error( "could not stop {} - {}", jobName.toString(), e.getResponseBody(), e );
        } catch ( JsonSyntaxException e ) {
            // client may return a json object where a string is expected, treat as deleted
            if ( e.getMessage().contains( "Expected a string but was BEGIN_OBJECT" ) ) {
                logger.debug( "expected json exception" );
                return true;
            }

            // re-instate namespace
            jobNamespace.put( jobName, namespace );
            logger.error( "could not stop {} - {}", jobName.toString(), e.getMessage(), e );
        }

        return false;
    }

    /**
     * Returns null for an untracked job; otherwise the whole pod log as one Output, which is still
     * returned, possibly empty, when the log read fails and a ServiceException goes to the
     * listener.
     */
    private Output getPodOutput( Name jobName ) {
        String namespace = jobNamespace.get( jobName );
        if ( namespace == null ) {
            return null;
        }

        String podName = getPodName( jobName );
        Output.Builder output = new Output.Builder();
        try {
            output.addConcatenatedLines( commandApi.readNamespacedPodLog( podName, namespace ).execute() );
        } catch ( ApiException e ) {
            notifyListener( new ServiceException( e ) );
        }

        return output.build();
    }

    public static String getPodName( Name name ) {
        // Pod names are derived from a hash of the cluster name plus the job name, so one job
        // always maps to the same pod and a second start hits AlreadyExists. %x prints the int
        // hash as hex, and a negative hash prints as its two's complement (-1 gives
        // "melrelix-ffffffff"). Distinct jobs can share a hash and so a pod name. Until init
        // sets clusterName, the prefix is "null".
        return String.format( KUBERNETES_POD_NAME_FORMAT, (clusterName + name ).hashCode() );
    }

    /**
     * Runs the subclass on one background thread; start does nothing while that thread is alive,
     * and stop sets stopping before interrupting so run can tell a requested stop from an
     * unexpected interrupt.
     */
    private abstract class Threaded implements Runnable {
        private Thread thread = null;

        /**
         * Volatile so the worker thread sees a stop set from another thread.
         */
        protected volatile boolean stopping = false;

        public void start() {
            if ( !isRunning() ) {
                stopping = false;
                thread = ThreadUtils.getThread( this );
                thread.start();
            }
        }

        public void stop() {
            if ( isRunning() ) {
                stopping = true;
                thread.interrupt();
            }

            // Cleared even when the thread has already died, so the next start always creates a
            // new thread.
            thread = null;
        }

        public boolean isRunning() {
            return ( thread != null ) && thread.isAlive();
        }

        /**
         * Reports an interrupt that did not come from stop.
         */
        protected void interrupted() {
            logger.error( Localise.format( "%s unexpected interrupt", Thread.currentThread().getName() ) );
            notifyListener( new ServiceException( Localise.format( "unexpected interrupt" ) ) );
        }
    }

    /**
     * Keeps one watch open on this cluster's pods and turns pod events into statuses for the
     * queue, reopening the watch whenever it ends or fails.
     */
    private class PodListener extends Threaded {
        @Override
        public void run() {
            Watch<V1Pod> watcher;

            // retry delay after a failed watch
            Sleep delay = new Sleep( 1, 300 );
            while ( !stopping ) {
                watcher = null;
                // Blocks until no other holder has a watch open; the lock is held for the whole
                // watch and released in finally.
                podListenerLock.lock();
                try {
                    // Watches every namespace, but the selector, for example
                    // "MelreLix=<clusterName>", limits events to pods created by this cluster.
                    watcher = Watch.createWatch( watcherApi.getApiClient(), watcherApi.listPodForAllNamespaces()
                        .labelSelector( String.format( "%s=%s", KUBERNETES_LABEL_CLUSTER_NAME, clusterName) )
                        .watch( true ).buildCall( null ), new TypeToken<Watch.Response<V1Pod>>() {}.getType()
                    );

                    // A watch that opens successfully resets the retry delay, so only consecutive
                    // failures wait longer.
                    delay.reset();
                    // hasNext blocks on the stream; when the server ends the watch, the loop exits
                    // and the outer loop opens a new one.
                    while ( watcher.hasNext() ) {
                        Watch.Response<V1Pod> item = watcher.next();

                        // ignore
                        if ( ( item.type == null ) || item.type.equals( "DELETED" ) ) {
                            continue;
                        }

                        V1Pod pod = item.object;
                        Name jobName = null;
                        Map<String, String> annotations = pod.getMetadata().getAnnotations();
                        jobName = (annotations != null) ? Name.parse( annotations.get( KUBERNETES_ANNOTATION_JOB_NAME ) ) : null;

                        // pod not managed by melrelix
                        if ( jobName == null ) {
                            continue;
                        }

                        List<V1PodCondition> conditions = pod.getStatus().getConditions();
                        if ( ( conditions == null ) || conditions.isEmpty() ) {
                            continue;
                        }

                        // Only the first condition is checked, and its Unschedulable reason is
                        // reported as an error for the job.
                        V1PodCondition condition = conditions.get( 0 );
                        if ( "Unschedulable".equals( condition.getReason() ) ) {
                            statusQueue.put( new Status( jobName, Status.Result.ERROR )
                                .setMessage( condition.getMessage() ) );
                            continue;
                        }

                        List<V1ContainerStatus> statuses = pod.getStatus().getContainerStatuses();
                        if ( ( statuses == null ) || statuses.isEmpty() ) {
                            continue;
                        }

                        // Only the first container is read, matching the single container startPod
                        // puts in each pod.
                        V1ContainerState state = statuses.get( 0 ).getState();
                        V1ContainerStateTerminated terminated = state.getTerminated();
                        V1ContainerStateRunning running = state.getRunning();
                        V1ContainerStateWaiting waiting = state.getWaiting();
                        Status status = null;
                        // A terminated state wins over running, and running over waiting.
                        if ( terminated != null ) {
                            status = stateTerminated( jobName, terminated );
                        } else if ( running != null ) {
                            status = stateRunning( jobName, running );
                        } else if ( waiting != null ) {
                            // only interested in image pull errors
                            status = stateWaiting( jobName, waiting );
                        }

                        if ( status != null ) {
                            statusQueue.put( status );
                        }
                    }
                }
                catch ( Exception e ) {
                    // stop interrupts this thread, and the exception that follows ends the loop
                    // instead of being logged and retried.
                    if ( stopping ) {
                        break;
                    }
                    logger.error( "unexpected exception - {}", e.getMessage(), e );
                    delay.sleep();
                }
                finally {
                    // Runs on every pass, so the watch is closed and the lock released between
                    // retries and another member can take the lock meanwhile.
                    if ( watcher != null ) {
                        try {
                            watcher.close();
                        } catch ( IOException e ) {
                            logger.debug( "exception closing watch - {}", e.getMessage() );
                        }
                    }
                    podListenerLock.unlock();
                }
            }
        }

        /**
         * The RUNNING status takes its timestamp from the container start time in epoch
         * milliseconds.
         */
        private Status stateRunning( Name name, V1ContainerStateRunning state ) {
            return new Status( name, Status.State.RUNNING )
                .setTimestamp( state.getStartedAt().toInstant().toEpochMilli(), true );
        }

        /**
         * Untracked jobs give null, so a pod already removed by killJob, whose entry deletePod
         * dropped first, produces no second final status.
         */
        private Status stateTerminated( Name name, V1ContainerStateTerminated state ) {
            // job not tracked, return
            if ( !jobNamespace.containsKey( name ) ) {
                return null;
            }

            // work out type
            Status.Result result;
            String message;
            // A signal means KILLED; otherwise reason "Completed" with exit code 0 is SUCCESS and
            // with exit code 1 is ERROR, and any other reason is ERROR with the reason in its
            // message.
            if ( state.getSignal() != null ) {
                result = Status.Result.KILLED;
                message = getMessage( state.getReason(), state.getMessage() );
            } else {
                if ( state.getReason().equals( "Completed" ) ) {
                    result = ( state.getExitCode().intValue() == 0 ) ? Status.Result.SUCCESS : Status.Result.ERROR;
                    message = state.getMessage();
                } else {
                    result = Status.Result.ERROR;
                    message = getMessage( state.getReason(), state.getMessage() );
                }
            }

            return new Status( name, result )
                .setTimestamp( state.getFinishedAt().toInstant().toEpochMilli(), true )
                .setExitValue( state.getExitCode() )
                .setMessage( message );
        }

        /**
         * Of the waiting reasons only ImagePullBackOff gives a status, an ERROR such as
         * "ImagePullBackOff: <message>"; the rest return null and are not queued.
         */
        private Status stateWaiting( Name name, V1ContainerStateWaiting state ) {
            if ( state.getReason().equals( "ImagePullBackOff" ) ) {
                return new Status( name, Status.Result.ERROR )
                    .setMessage( String.format( "%s: %s", state.getReason(), state.getMessage() ) );
            } else {
                return null;
            }
        }

        /**
         * Joins reason and message, for example "Error" and "x" give "Error: x"; a null message
         * gives the reason alone.
         */
        private String getMessage( String reason, String message ) {
            return ( message != null ) ? String.format( "%s: %s", reason, message ) : reason;
        }
    }

    /**
     * Takes queued statuses one at a time; for an inactive status it gathers the pod log before
     * deletePod removes the tracking and the pod, so the output travels with the final status.
     */
    private class StatusListener extends Threaded {
        @Override
        public void run() {
            try {
                while ( true ) {
                    Status status = statusQueue.take();
                    if ( status.isInactive() ) {
                        Name name = status.getName();
                        status.setOutput( getPodOutput( name ) );
                        deletePod( name );
                    }

                    notifyListener( status );
                }
            }
            catch( TargetDisconnectedException e ) {
                // Losing the Hazelcast connection ends this thread, and nothing here starts it
                // again.
                Localise.logWarn( logger, "disconnected from cluster");
            }
            catch ( InterruptedException e ) {
                // An interrupt caused by stop ends the thread quietly; any other is reported
                // through interrupted.
                if ( !stopping ) {
                    interrupted();
                }
            }
        }
    }
}
