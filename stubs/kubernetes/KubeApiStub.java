// Stand-in for a Kubernetes API server (no cluster can be had here), for MelreLix's KubernetesAgentService
// (012_kubernetes). It serves only the calls that service makes: GET /api/v1 (API resources), create and delete of a
// namespaced pod, the pod log, and the watch of pod events of all namespaces with a label selector. It pulls no image:
// each pod's command runs as a local process with the pod's environment (plus PATH and HOSTNAME), and its output is the
// pod log. The watch reports the container waiting (for a second), running, then terminated (exit code; an exit value
// above 128, as a shell gives for death by a signal, is reported as that signal). Deleting a pod kills its process tree.
// Resource requests are not enforced; each pod's start and end are logged on standard output. No authentication.
// Start: java stubs/kubernetes/KubeApiStub.java [port]   (port 5842 by default; 127.0.0.1 only), with a kubeconfig whose
// cluster server is http://127.0.0.1:<port> (stubs/kubernetes/kubeconfig.yaml is one for 5842).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class KubeApiStub {
    static final Pattern POD = Pattern.compile("/api/v1/namespaces/([^/]+)/pods(?:/([^/]+)(/log)?)?");
    static final Map<String, Pod> pods = new LinkedHashMap<>();
    static final List<Watcher> watchers = new CopyOnWriteArrayList<>();
    static final AtomicLong version = new AtomicLong();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5842;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", KubeApiStub::handle);
        server.start();
        System.out.println("Kubernetes API stand-in listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Matcher m = POD.matcher(path);
        try {
            if (method.equals("GET") && (path.equals("/api/v1") || path.equals("/api/v1/"))) {
                send(ex, 200, apiResources());
            } else if (method.equals("GET") && path.equals("/api/v1/pods") && "true".equals(query.get("watch"))) {
                // Query parameters other than watch and labelSelector, such as resourceVersion and
                // timeoutSeconds, are ignored here. Each watch begins with ADDED for the current
                // matching pods and never times out, whereas the real API, given a
                // resourceVersion, sends only later changes.
                watch(ex, query.get("labelSelector"));
            } else if (m.matches() && m.group(2) == null && method.equals("POST")) {
                create(ex, m.group(1), (Map<String, Object>) Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (m.matches() && m.group(2) != null && m.group(3) == null && method.equals("DELETE")) {
                delete(ex, m.group(1), m.group(2));
            } else if (m.matches() && m.group(3) != null && method.equals("GET")) {
                Pod pod = pod(m.group(1), m.group(2));
                if (pod == null) {
                    send(ex, 404, status(404, "NotFound", "pods \"" + m.group(2) + "\" not found"));
                } else {
                    byte[] log = pod.log.toString().getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "text/plain");
                    ex.sendResponseHeaders(200, log.length == 0 ? -1 : log.length);
                    ex.getResponseBody().write(log);
                }
            } else {
                System.out.println("not served: " + method + " " + ex.getRequestURI());
                send(ex, 404, status(404, "NotFound", "the server could not find the requested resource"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, status(400, "BadRequest", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    static Map<String, Object> apiResources() {
        Map<String, Object> pods = map("name", "pods", "singularName", "pod", "namespaced", true, "kind", "Pod",
            "verbs", List.of("create", "delete", "get", "list", "watch"));
        Map<String, Object> log = map("name", "pods/log", "singularName", "", "namespaced", true, "kind", "Pod",
            "verbs", List.of("get"));
        return map("kind", "APIResourceList", "apiVersion", "v1", "groupVersion", "v1", "resources", List.of(pods, log));
    }

    static void create(HttpExchange ex, String namespace, Map<String, Object> object) throws IOException {
        Map<String, Object> meta = (Map<String, Object>) object.get("metadata");
        String name = (String) meta.get("name");
        Pod pod;
        synchronized (pods) {
            if (pods.containsKey(namespace + "/" + name)) {
                send(ex, 409, status(409, "AlreadyExists", "pods \"" + name + "\" already exists"));
                return;
            }
            pod = new Pod(namespace, object);
            pods.put(namespace + "/" + name, pod);
        }
        meta.put("namespace", namespace);
        meta.put("uid", UUID.randomUUID().toString());
        meta.put("creationTimestamp", now());
        send(ex, 201, pod.json());
        pod.event("ADDED");
        Thread thread = new Thread(pod::run, "pod-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    static void delete(HttpExchange ex, String namespace, String name) throws IOException {
        Pod pod;
        synchronized (pods) {
            // The pod goes at once and its process is killed forcibly. A real API server first
            // marks the pod with a deletionTimestamp and gives it a grace period, 30 s by default,
            // to stop.
            pod = pods.remove(namespace + "/" + name);
        }
        if (pod == null) {
            send(ex, 404, status(404, "NotFound", "pods \"" + name + "\" not found"));
            return;
        }
        System.out.println("pod " + namespace + "/" + name + " deleted");
        pod.kill();
        send(ex, 200, pod.json());
        pod.event("DELETED");
    }

    static Pod pod(String namespace, String name) {
        synchronized (pods) {
            return pods.get(namespace + "/" + name);
        }
    }

    /** A chunked stream of one JSON event a line, from the pods' current state on, until the client goes. */
    static void watch(HttpExchange ex, String selector) throws IOException {
        Watcher watcher = new Watcher(selector);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        synchronized (pods) {
            for (Pod pod : pods.values()) {
                watcher.offer("ADDED", pod);
            }
            watchers.add(watcher);
        }
        System.out.println("watch of pods opened: labelSelector " + selector);
        OutputStream out = ex.getResponseBody();
        try {
            while (true) {
                out.write(watcher.events.take().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // client gone
        } finally {
            watchers.remove(watcher);
        }
    }

    static class Watcher {
        final Map<String, String> labels = new LinkedHashMap<>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        Watcher(String selector) {
            for (String term : selector == null ? new String[0] : selector.split(",")) {
                // Only key, key=value and key==value terms are understood. The real API also
                // accepts !=, in, notin and !key.
                String[] kv = term.split("==?", 2);
                labels.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : null);
            }
        }

        void offer(String type, Pod pod) {
            Map<String, Object> podLabels = (Map<String, Object>) ((Map<String, Object>) pod.object.get("metadata")).get("labels");
            for (Map.Entry<String, String> label : labels.entrySet()) {
                Object value = podLabels == null ? null : podLabels.get(label.getKey());
                if (value == null || (label.getValue() != null && !label.getValue().equals(value))) {
                    return;
                }
            }
            events.add(Json.write(map("type", type, "object", pod.json())) + "\n");
        }
    }

    static class Pod {
        final String namespace;
        final Map<String, Object> object;
        final StringBuffer log = new StringBuffer();
        volatile Map<String, Object> state = map("waiting", map("reason", "ContainerCreating"));
        volatile Process process;
        volatile boolean deleted;

        Pod(String namespace, Map<String, Object> object) {
            this.namespace = namespace;
            this.object = object;
        }

        /**
         * Only the first container is run and reported; a real pod runs all of its containers.
         */
        Map<String, Object> container() {
            return (Map<String, Object>) ((List<Object>) ((Map<String, Object>) object.get("spec")).get("containers")).get(0);
        }

        synchronized Map<String, Object> json() {
            Map<String, Object> meta = (Map<String, Object>) object.get("metadata");
            // The version goes up on every serialisation, reads included, whereas the real server
            // changes resourceVersion only when the object is written.
            meta.put("resourceVersion", Long.toString(version.incrementAndGet()));
            Map<String, Object> container = container();
            boolean running = state.containsKey("running");
            String phase = running ? "Running" : state.containsKey("waiting") ? "Pending"
                : ((Number) ((Map<String, Object>) state.get("terminated")).get("exitCode")).intValue() == 0 ? "Succeeded" : "Failed";
            Map<String, Object> status = map("phase", phase,
                "conditions", List.of(map("type", "PodScheduled", "status", "True"),
                                      map("type", "Ready", "status", running ? "True" : "False")),
                "containerStatuses", List.of(map("name", container.get("name"), "image", container.get("image"),
                    "imageID", "", "ready", running, "restartCount", 0, "started", !state.containsKey("waiting"),
                    "state", state)));
            Map<String, Object> json = new LinkedHashMap<>(object);
            json.put("apiVersion", "v1");
            json.put("kind", "Pod");
            json.put("status", status);
            return json;
        }

        void event(String type) {
            synchronized (pods) {
                for (Watcher watcher : watchers) {
                    watcher.offer(type, this);
                }
            }
        }

        void run() {
            Map<String, Object> container = container();
            List<String> command = new ArrayList<>();
            for (Object arg : (List<Object>) container.getOrDefault("command", List.of())) {
                command.add((String) arg);
            }
            for (Object arg : (List<Object>) container.getOrDefault("args", List.of())) {
                command.add((String) arg);
            }
            try {
                // as on a cluster, the pod waits a moment to be scheduled and its container created
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            String started = now();
            int exit;
            String reason = null, message = null;
            try {
                // workingDir is ignored, so the command runs in this process's directory.
                ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
                Map<String, String> env = builder.environment();
                String path = env.get("PATH");
                env.clear();
                env.put("PATH", path);
                env.put("HOSTNAME", (String) container.get("name"));
                for (Object var : (List<Object>) container.getOrDefault("env", List.of())) {
                    Map<String, Object> v = (Map<String, Object>) var;
                    // Only literal values are used; valueFrom is not resolved and gives an empty
                    // value, unlike on a real cluster.
                    env.put((String) v.get("name"), String.valueOf(v.getOrDefault("value", "")));
                }
                synchronized (this) {
                    if (deleted) {
                        return;
                    }
                    process = builder.start();
                    state = map("running", map("startedAt", started));
                }
                System.out.println("pod " + namespace + "/" + container.get("name") + " started: image " + container.get("image")
                    + ", command " + command + ", requests " + Json.write(new TreeMap<>((Map<String, Object>) ((Map<String, Object>)
                    container.getOrDefault("resources", Map.of())).getOrDefault("requests", Map.of()))));
                event("MODIFIED");
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        log.append(line).append('\n');
                    }
                } catch (IOException e) {
                    // killed
                }
                // The command runs once whatever the pod's restartPolicy, so restartCount stays 0.
                // A real kubelet restarts the container under Always or OnFailure.
                exit = process.waitFor();
            } catch (IOException e) {
                // as a container whose command cannot be run
                exit = 128;
                reason = "StartError";
                message = e.getMessage();
            } catch (InterruptedException e) {
                return;
            }
            Map<String, Object> terminated = map("exitCode", exit, "reason", reason != null ? reason : exit == 0 ? "Completed" : "Error",
                "startedAt", started, "finishedAt", now());
            if (message != null) {
                terminated.put("message", message);
            } else if (exit > 128) {
                terminated.put("signal", exit - 128);
            }
            synchronized (this) {
                state = map("terminated", terminated);
            }
            System.out.println("pod " + namespace + "/" + container.get("name") + " terminated: " + Json.write(terminated));
            if (!deleted) {
                event("MODIFIED");
            }
        }

        synchronized void kill() {
            deleted = true;
            if (process != null) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        }
    }

    static Map<String, Object> status(int code, String reason, String message) {
        return map("kind", "Status", "apiVersion", "v1", "metadata", map(), "status", "Failure", "message", message,
            "reason", reason, "code", code);
    }

    static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] body = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static Map<String, Object> map(Object... kvs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kvs.length; i += 2) {
            map.put((String) kvs[i], kvs[i + 1]);
        }
        return map;
    }

    /** Just enough JSON: objects as ordered maps, arrays as lists, numbers as Long or Double. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw new IllegalArgumentException("trailing characters at " + json.i);
            }
            return value;
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("expected } at " + (i - 1));
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("expected ] at " + (i - 1));
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("unexpected character at " + i);
            }
            i = m.end();
            return m.group(1) == null && m.group(2) == null ? (Object) Long.valueOf(m.group()) : (Object) Double.valueOf(m.group());
        }

        void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
            }
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(c);
                    }
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        static void write(StringBuilder b, Object value) {
            if (value instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                String sep = "";
                for (Object v : (List<?>) value) {
                    b.append(sep);
                    write(b, v);
                    sep = ",";
                }
                b.append(']');
            } else if (value instanceof String) {
                b.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(value);
            }
        }
    }
}
