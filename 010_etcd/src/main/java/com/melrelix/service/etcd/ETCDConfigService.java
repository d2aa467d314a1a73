/*
 * Mirrors one directory of an etcd v2 key store into a local map of string properties, talking to
 * the server over its HTTP keys API. init reads the startup configs, normalises the endpoint list,
 * builds optional Basic credentials and checks that the directory exists, creating it on a 404. It
 * then loads the directory's child keys once into the map. getProperty and getProperties answer
 * from that map alone, while both setProperty forms PUT to the server first and then update the
 * map. Every request goes through execute, which rotates the endpoint deque on connect timeouts,
 * so the head of the deque is the endpoint in use.
 */
package com.melrelix.service.etcd;

import com.melrelix.core.ConfigService;
import com.melrelix.core.Configs;
import com.melrelix.core.IOUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Period;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class ETCDConfigService extends ConfigService {

    static Logger logger = LogUtils.getLogger(ETCDConfigService.class);

    /**
     * PUT is set on the connection explicitly, while GET relies on the default request method of
     * HttpURLConnection.
     */
    private enum Method {
        GET, PUT
    }

    public static final String SERVICE_NAME = "etcd";

    /**
     * Required: init throws a ServiceException when this resolves to null or empty.
     */
    @StringConfig.Annotation(startup = true)
    public static final String ETCD_DIR = "ETCD_DIR";
    @IntegerConfig.Annotation(defaultValue = 2379, minValue=1, startup = true)
    public static final String ETCD_PORT = "ETCD_PORT";
    @StringConfig.Annotation(defaultValue="http", startup = true)
    public static final String ETCD_PROTOCOL = "ETCD_PROTOCOL";
    @StringConfig.Annotation(startup = true)
    public static final String ETCD_ENDPOINTS = "ETCD_ENDPOINTS";
    @StringConfig.Annotation(startup = true)
    public static final String ETCD_USER_NAME = "ETCD_USER_NAME";
    @StringConfig.Annotation(secret = true, startup = true)
    public static final String ETCD_USER_PASSWORD = "ETCD_USER_PASSWORD";
    @StringConfig.Annotation(defaultValue="%1$s://localhost:%2$d/", startup = true)
    public static final String ETCD_DEFAULT_ENDPOINT = "ETCD_DEFAULT_ENDPOINT";
    /**
     * Converted to milliseconds in init and applied only as the connect timeout of each request;
     * the default of 2 seconds gives 2000.
     */
    @PeriodConfig.Annotation(defaultValue = "2 seconds", maxUnit = Period.Unit.MINUTE, startup = true)
    public static final String ETCD_CONNECT_TIMEOUT = "ETCD_CONNECT_TIMEOUT";

    static {
        // Registers the annotated config keys of this class when the class loads, before init
        // reads them through Configs.get.
        Configs.addConfigs(ETCDConfigService.class);
    }

    /**
     * Parameter names sent to etcd, either in the form body or in the query string of a
     * compare-and-set PUT.
     */
    public static final String ETCD_PARAM_DIR = "dir";
    public static final String ETCD_PARAM_PREV_EXIST = "prevExist";
    public static final String ETCD_PARAM_PREV_VALUE = "prevValue";
    public static final String ETCD_PARAM_PREV_INDEX = "prevIndex";
    public static final String ETCD_PARAM_VALUE = "value";

    /**
     * Field names read from the JSON bodies that etcd returns.
     */
    public static final String JSON_DIR = "dir";
    public static final String JSON_KEY = "key";
    public static final String JSON_NODE = "node";
    public static final String JSON_NODES = "nodes";
    public static final String JSON_VALUE = "value";
    public static final String JSON_MODIFIED_INDEX = "modifiedIndex";

    private final Pattern ENDPOINT_REGEX = Pattern.compile("((https?)://)?([a-zA-Z0-9._-]+)(:(\\d+))?/?");


    /**
     * Holds "/v2/keys/" followed by dirName, the path that is appended to an endpoint for every
     * request.
     */
    private String rootDirName;
    private String dirName;
    /**
     * Stays null when no user name is configured, and then no Authorization header is sent.
     */
    private String credentials = null;
    /**
     * Each request URL uses the head element; execute moves a timed-out head to the tail, and the
     * new order is kept for later calls.
     */
    private Deque<String> endpoints = new ArrayDeque<>();
    private int connectTimeout = 0;
    private Map<String, String> properties = new HashMap<>();
    /**
     * Zero means the map has not been loaded; once set to the load time, further initProperties
     * calls do nothing.
     */
    private long propertiesUpdated = 0;

    public ETCDConfigService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void init() throws ServiceException {
        connectTimeout = (int) ((Period) Configs.get(ETCD_CONNECT_TIMEOUT)).getMilliseconds();
        String defaultProtocol = (String) Configs.get(ETCD_PROTOCOL);
        int defaultPort = (Integer) Configs.get(ETCD_PORT);
        Set<String> tmpEndpoints = new LinkedHashSet<>();
        for (String endpoint : StringUtils.split((String) Configs.get(ETCD_ENDPOINTS))) {
            Matcher m = ENDPOINT_REGEX.matcher(endpoint);
            if (!m.matches()) {
                throw new ServiceException(Localise.format("Unsupported endpoint name - %1$s", endpoint));
            }
            tmpEndpoints.add(String.format("%s://%s:%s",
                    StringUtils.get(m.group(2), defaultProtocol),
                    m.group(3),
                    StringUtils.get(m.group(5), Integer.toString(defaultPort))
            ));
        }
        endpoints = new ArrayDeque<>(tmpEndpoints);
        if (endpoints.isEmpty()) {
            String defaultEndpoint = String.format((String) Configs.get(ETCD_DEFAULT_ENDPOINT), defaultProtocol, defaultPort);
            if (defaultEndpoint.endsWith("/")) {
                defaultEndpoint = defaultEndpoint.substring(0, defaultEndpoint.length() - 1);
            }
            endpoints.add(defaultEndpoint);
        }
        String userName = (String) Configs.get(ETCD_USER_NAME);
        // The try block below is the whole body of this if, so the password is read only when a
        // user name is set.
        if (!StringUtils.isNullOrEmpty(userName))
        try {
            // Standard HTTP Basic form: the Base64 of "user:password" after the word Basic.
            credentials = String.format("Basic %s", StringUtils.toBase64(String.format("%s:%s", userName, Configs.getPassword(ETCD_USER_PASSWORD))));
        } catch (IOException e) {
            throw new ServiceException(Localise.format("Could not read password - %1$s", e.getMessage()));
        }
        dirName = (String) Configs.get(ETCD_DIR);
        if (StringUtils.isNullOrEmpty(dirName)) {
            throw new ServiceException(Localise.format("Environment variable undefined - %1$s", ETCD_DIR));
        }
        // Only one leading and one trailing slash are removed: "/app/" becomes "app", and
        // rootDirName becomes /v2/keys/app.
        if (dirName.startsWith("/")) {
            dirName = dirName.substring(1);
        }
        if (dirName.endsWith("/")) {
            dirName = dirName.substring(0, dirName.length() - 1);
        }
        rootDirName = String.format("/v2/keys/%s", dirName);

        // try to connect to a endpoint and create root directory
        int code;
        try {
            // An empty path addresses the directory itself; 200 means it exists, 404 means it must
            // be created, and any other status fails init.
            HttpURLConnection connection = execute("", Method.GET, null);
            code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            connection.disconnect();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ServiceException(Localise.format("Could not connect to etcd - %1$s", message));
            }
        } catch (IOException e) {
            throw new ServiceException(Localise.format("Could not connect to etcd server/s at %1$s - %2$s", StringUtils.join(", ", " & ", endpoints), e.getMessage()));
        }
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            try {
                // dir=true asks etcd to create a directory rather than a key, which it reports
                // with 201 Created.
                HttpURLConnection connection = execute("", Method.PUT, StringUtils.asMap(ETCD_PARAM_DIR, "true"));
                code = connection.getResponseCode();
                String message = connection.getResponseMessage();
                connection.disconnect();
                if (code != HttpURLConnection.HTTP_CREATED) {
                    throw new ServiceException(Localise.format("Could not create %1$s%2$s - %3$s", endpoints.element(), rootDirName, message));
                }
            } catch (IOException e) {
                throw new ServiceException(Localise.format("Could not connect to etcd - %1$s", e.getMessage()));
            }
        }
        initProperties();
    }

    private void initProperties() throws ServiceException {
        // The map is cleared and filled only on the first call; a non-200 reply leaves it empty
        // without an error.
        if (propertiesUpdated == 0) {
            properties.clear();
            try {
                HttpURLConnection connection = execute("", Method.GET, null);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    JSONObject directory = getResponse(connection).getJSONObject(JSON_NODE);
                    // Only direct children are read, because the request is not recursive; a
                    // directory without a nodes array counts as empty.
                    if (directory.getBoolean(JSON_DIR) && directory.has(JSON_NODES)) {
                        String prefix = "/" + dirName + "/";
                        for (Object property : directory.getJSONArray(JSON_NODES)) {
                            JSONObject json = (JSONObject) property;
                            String name = json.getString(JSON_KEY);
                            // A child directory has no value field, so it is stored with an empty
                            // string.
                            String value = json.optString(JSON_VALUE, "");
                            // etcd returns full keys such as /app/db, so the "/app/" prefix is
                            // stripped to give "db", the same name that setProperty uses.
                            properties.put(StringUtils.stripPrefix(name, prefix), value);
                        }
                    }
                }
            } catch (IOException e) {
                throw new ServiceException(Localise.format("Could not get properties in %1$s - %2$s", rootDirName, e.getMessage()));
            }
            propertiesUpdated = System.currentTimeMillis();
        }
    }

    @Override
    public String getServiceDescription() {
        return String.format("etcd /%s on %s", dirName, StringUtils.join(" ", endpoints));
    }

    private String getPropertyPath(String name) {
        StringBuilder sb = new StringBuilder(endpoints.element());
        sb.append(rootDirName);
         if (!StringUtils.isNullOrEmpty(name)) {
            sb.append("/");
            sb.append(name);
        }
        return sb.toString();
    }

    @Override
    public Map<String,String> getProperties() {
        // Returns the field itself, so callers see later updates made by setProperty.
        return properties;
    }

    @Override
    public String getProperty(String name) {
        // No server call is made; a name that was not loaded or set gives null.
        return properties.get(name);
    }

    @Override
    public String setProperty(String name, String value) throws ServiceException {
        // Nothing is sent and null is returned when isConnected reports false.
        if (!isConnected()) {
            return null;
        }
        if (value == null) {
            throw new ServiceException(Localise.format("Value of %1$s cannot be null", name));
        }
        try {
            // 200 means an existing key was replaced and 201 means a new key was created; both
            // count as success.
            HttpURLConnection connection = execute(name, Method.PUT, StringUtils.asMap(ETCD_PARAM_VALUE, value));
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            connection.disconnect();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
                throw new ServiceException(Localise.format("Could not set %1$s to %2$s - (%3$d) %4$s", name, value, code, message));
            }
        } catch (IOException e) {
            throw new ServiceException(Localise.format("Could not set %1$s to %2$s - %3$s", name, value, e.getMessage()));
        }
        // The map changes only after the server has accepted the write.
        properties.put(name, value);
        return value;
    }

    @Override
    public String setProperty(String name, String value, String currentValue) throws ServiceException {
        if (!isConnected()) {
            return null;
        }
        String param;
        if (currentValue == null) {
            // A null currentValue means the key must not exist yet.
            param = String.format("%s=false", ETCD_PARAM_PREV_EXIST);
        } else if (currentValue.length() > 0) {
            // A non-empty currentValue must equal the stored value; NetUtils encodes it as a query
            // parameter.
            param = NetUtils.getParameterString(StringUtils.asMap(ETCD_PARAM_PREV_VALUE, currentValue));
        } else {
            // An empty currentValue cannot tell an empty key from a missing one, so the key is
            // read first; a value that is not empty has changed, so the create-only PUT is refused.
            param = String.format("%s=false", ETCD_PARAM_PREV_EXIST);
            // do a get to find out if value empty or does not exist
            try {
                HttpURLConnection connection = execute(name, Method.GET, null);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    JSONObject response = getResponse(connection).getJSONObject(JSON_NODE);
                    if (response.getString(JSON_VALUE).length() == 0) {
                        // The modification index pins the key to the state just read; an index of
                        // 42 gives "prevIndex=42".
                        param = String.format("%s=%d", ETCD_PARAM_PREV_INDEX, response.getInt(JSON_MODIFIED_INDEX));
                    }
                    System.out.println(response);
                } else {
                    param = String.format("%s=false", ETCD_PARAM_PREV_EXIST);
                }
            } catch (IOException e) {
                // An I/O error on this read leaves the prevExist=false condition in place.
                e.printStackTrace();
            }
        }
        try {
            // The condition becomes the query string of the key path, for example
            // db?prevValue=old, while the new value goes in the form body.
            HttpURLConnection connection = execute(String.format("%s?%s", name, param), Method.PUT, StringUtils.asMap(ETCD_PARAM_VALUE, value));
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            connection.disconnect();
            // 412 Precondition Failed means the condition did not hold, so it is not treated as an
            // error.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED && code != HttpURLConnection.HTTP_PRECON_FAILED) {
                throw new ServiceException(Localise.format("Could not set %1$s - (%2$d) %3$s", name, code, message));
            } else {
                if (code != HttpURLConnection.HTTP_PRECON_FAILED) {
                    properties.put(name, value);
                } else {
                    // After a failed condition the key is read again, so the map and the return
                    // value hold the server's current value rather than the requested one.
                    connection = execute(name, Method.GET, null);
                    code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new ServiceException(Localise.format("Could not get of %1$s - (%2$d) %3$s", name, code, connection.getResponseMessage()));
                    }
                    JSONObject response = getResponse(connection);
                    properties.put(name, response.getJSONObject(JSON_NODE).getString(JSON_VALUE));
                }
            }
        } catch (IOException e) {
            throw new ServiceException(Localise.format("Could not set %1$s - %2$s", name, e.getMessage()));
        }
        return properties.get(name);
    }

    /**
     * Tries each endpoint at most once. A SocketTimeoutException moves the head to the tail and
     * retries, and the timeout of the last try is rethrown. Other IOExceptions propagate at once
     * without rotation. The returned connection has already fetched its response code, and the
     * caller reads it and disconnects.
     */
    private HttpURLConnection execute(String path, Method method, Map<String, String> params) throws IOException, ServiceException {
        //theres a new endpoint for every retry
        int i = 0;
        // i is incremented in the condition, so with three endpoints the tries run with i at 1, 2
        // and 3; with an empty deque the body never runs and the ServiceException below is thrown.
        while (i++ < endpoints.size()) {
            try {
                URL url = new URL(getPropertyPath(path));
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                if (method != Method.GET) {
                    connection.setRequestMethod(method.toString());
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                }
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setDoOutput(true);
                if (!StringUtils.isNullOrEmpty(credentials))
                    connection.setRequestProperty("Authorization", credentials);
                if (logger.isDebugEnabled()) Localise.logDebug(logger, "%1$s %2$s", connection.getRequestMethod(), connection.getURL().toString());
                connection.setConnectTimeout(connectTimeout);
                if (params != null && !params.isEmpty()) {
                    String data = NetUtils.getParameterString(params);
                    if (logger.isDebugEnabled()) Localise.logDebug(logger, data);
                    // The body is UTF-8 form data such as value=x.
                    connection.getOutputStream().write(data.getBytes("UTF-8"));
                }
                // Fetching the response code sends the request here, inside the try, so a connect
                // timeout is caught below and triggers rotation.
                connection.getResponseCode();
                return connection;
            } catch (SocketTimeoutException e) {
                if (i >= endpoints.size()) {
                    throw e;
                }
                // Rotates the deque: [a, b, c] becomes [b, c, a], and getPropertyPath then builds
                // the next URL from b.
                endpoints.add(endpoints.remove());
            }
        }
        if (endpoints.size() > 0) {
            throw new IOException(Localise.format("Could not connect to an endpoint - %1$s", StringUtils.join(" ", endpoints)));
        }
        throw new ServiceException(Localise.format("No endpoints defined"));
    }

    /**
     * HttpURLConnection's getInputStream throws an IOException for error statuses, so callers read
     * the body only after a 200; try-with-resources closes the stream.
     */
    private JSONObject getResponse(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(IOUtils.read(in));
        }
    }

}
