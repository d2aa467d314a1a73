/*
 * Builds the registration handshake a connection sends and the reply that says whether it was
 * authenticated. The full constructor stores the connection, password and authenticate flag, then
 * takes a cluster password from configuration and appends the cluster name to it. toProto sends
 * the password only when authenticate is set, and the cluster password only when it is non-empty.
 * fromProto mirrors this: it keeps the old password when authenticate is false and stores an empty
 * cluster password when none arrived. The Response pairs a Result with an authenticated flag and a
 * property map sorted by name.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConnection;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class ConnectionRegister implements Message<ConnectionRegister> {
    static final Logger logger = LogUtils.getLogger(ConnectionRegister.class);

    private static final String MESSAGE_TAG = "command";

    /**
     * Only the three-argument constructor and fromProto fill these. After the no-argument
     * constructor, connection and clusterPassword are null until fromProto runs, and toProto needs
     * connection set.
     */
    private Connection connection;
    private boolean authenticate = true;
    private String password;
    private String clusterPassword;

    public ConnectionRegister() {

    }

    public ConnectionRegister(Connection connection, String password) {
        // Always asks for authentication with the given password.
        this(connection, password, true);
    }

    public ConnectionRegister(Connection connection, boolean authenticate) {
        // Uses a password from User.randomPassword, so a caller that needs no particular password
        // still sends one when authenticate is true.
        this(connection, User.randomPassword(), authenticate);
    }

    public ConnectionRegister(Connection connection, String password, boolean authenticate) {
        this.connection = connection;
        this.password = password;
        this.authenticate = authenticate;
        // When reading the configured cluster password throws IOException, the configured default
        // is used instead and the failure is logged as fatal; construction still succeeds.
        try {
            this.clusterPassword = Configs.getPassword("MELRELIX_CLUSTER_PASSWORD");
        } catch(IOException e) {
            this.clusterPassword = (String)Configs.getDefault("MELRELIX_CLUSTER_PASSWORD");
            Localise.logFatal(logger, "Could not get cluster password %1$s using default - %2$s", Configs.get("MELRELIX_CLUSTER_PASSWORD"), e.getMessage());
        }
        // The cluster name is appended to whichever password was chosen, so a password of abc and
        // a cluster name of east give abceast.
        this.clusterPassword += Configs.get("MELRELIX_CLUSTER_NAME");
    }

    public Connection getConnection() {
        return connection;
    }

    public String getPassword() {
        return password;
    }

    public String getClusterPassword() {
        return clusterPassword;
    }

    public boolean isAuthenticate() {
        return authenticate;
    }

    @Override
    public String toString() {
        return connection.toString() + "\n" + password;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoConnection.Register.Builder toProto() {
        final ProtoConnection.Register.Builder builder = ProtoConnection.Register.newBuilder();
        builder.setConnection(connection.toProto());
        builder.setAuthenticate(authenticate);
        if(authenticate) {
            builder.setPassword(password);
        }
        if(!StringUtils.isNullOrEmpty(clusterPassword)) {
            builder.setClusterPassword(clusterPassword);
        }
        return builder;
    }

    @Override
    public ConnectionRegister fromProto(byte[] data) throws InvalidProtocolBufferException {
        final ProtoConnection.Register proto = ProtoConnection.Register.parseFrom(data);
        connection = new Connection().fromProto(proto.getConnection().toByteArray());
        authenticate = proto.getAuthenticate();
        // When authenticate is false, the password field is not read, and password keeps whatever
        // it held before, which is null on a fresh instance.
        if(authenticate) {
            password = proto.getPassword();
        }
        // An absent cluster password becomes an empty string, which toProto then leaves out again.
        clusterPassword = proto.hasClusterPassword() ? proto.getClusterPassword() : "";
        return this;
    }

    static public class Response implements Message<Response>, ResultMessage{
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        private boolean authenticated = false;
        /**
         * A TreeMap keeps properties sorted by name, so toString and toProto list them in name
         * order, and adding a name twice keeps only the last value.
         */
        private Map<String, String> properties = new TreeMap<>();

        public Response() {
        }

        public Response(Result result, boolean authenticated) {
            this.result = result;
            this.authenticated = authenticated;
        }

        @Override
        public Result getResult() { return result; }

        public Response setResult(Result result) {
            this.result = result;
            return this;
        }

        public boolean isAuthenticated() {
            return authenticated;
        }

        public Response setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
            return this;
        }

        public Response addProperty(String name, String value) {
            properties.put(name, value);
            return this;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        @Override
        public String getMessageTag() {
            return MESSAGE_TAG;
        }

        @Override
        public String toString() {
            List<String> values = new ArrayList<>();

            values.add("Result: " + result.toString());
            // The Properties heading appears only when at least one property exists, so an empty
            // map prints just the result line.
            if(properties.size() > 0) {
                values.add("Properties:");
                for (String key : properties.keySet()) {
                    values.add("  " + key + " = " + properties.get(key));
                }
            }

            return StringUtils.join("\n", values);
        }

        @Override
        public ProtoConnection.RegisterResponse.Builder toProto() {
            final ProtoConnection.RegisterResponse.Builder builder = ProtoConnection.RegisterResponse.newBuilder();
            builder.setResult(result.toProto());
            builder.setAuthenticated(authenticated);
            for (String name : properties.keySet()) {
                final ProtoProperty.Property.Builder property = ProtoProperty.Property.newBuilder();
                String value = properties.get(name);
                property.setName(name);
                // A null or empty value is sent as a property with only a name, and fromProto
                // reads such a property back as null, so an empty string does not survive the
                // round trip.
                if(value != null && value.length() > 0) {
                    property.setValue(value);
                }
                builder.addProperty(property);
            }
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            final ProtoConnection.RegisterResponse proto = ProtoConnection.RegisterResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            authenticated = proto.getAuthenticated();
            // Clearing first makes fromProto replace the properties of a reused Response rather
            // than merge into them.
            properties.clear();
            for(final ProtoProperty.Property property : proto.getPropertyList()) {
                properties.put(property.getName(), property.hasValue() ? property.getValue() : null);
            }
            return this;
        }
    }
}
