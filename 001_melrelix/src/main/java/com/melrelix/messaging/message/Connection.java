/*
 * Describes one client connection: its id, last update time and authentication flag, the client's
 * identity and address, and the operating system and Java runtime it runs on. The full constructor
 * fills most fields from Program, the configured host name and JVM system properties, and stamps
 * the current time; the address arrives later through setSocketAddress. toJSON nests the details
 * into client, os and java sections. toProto and fromProto move the fields to and from
 * ProtoConnection.Connection, mapping the enums through typeMap and stateMap. Connections sort by
 * host name, then by id.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Configs;
import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection 
		implements Comparable<Connection>, JSON<Connection>, Message<Connection> {
	private static final String MESSAGE_TAG = "connection";

	/**
	 * Keys for toJSON; user, name and version are reused inside more than one section.
	 */
	public static final String JSON_ADDRESS = "address";
	public static final String JSON_ARCH = "arch";
	public static final String JSON_AUTHENTICATED = "authenticated";
	public static final String JSON_CLIENT = "client";
	public static final String JSON_HOST = "host";
	public static final String JSON_ID = "id";
	public static final String JSON_JAVA = "java";
	public static final String JSON_NAME = "name";
	public static final String JSON_OS = "os";
	public static final String JSON_STATE = "state";
	public static final String JSON_UPDATE_TIME = "updateTime";
	public static final String JSON_TYPE = "type";
	public static final String JSON_USER = "user";
	public static final String JSON_VENDOR = "vendor";
	public static final String JSON_VERSION = "version";

	/**
	 * The host name a client connects from, the local host name by default.
	 */
	@StringConfig.Annotation(initValue = "com.melrelix.core.NetUtils.getHostName()", regex = ".+", startup = true)
	public static final String CONFIG_HOST_NAME = "MELRELIX_HOST_NAME";

	/**
	 * Labels are display text; JSON and toString use the constant names, such as AGENT_SSH,
	 * instead.
	 */
	public enum Type {
		UNKNOWN("Unknown"),
		AGENT("Agent"),
		AGENT_SSH("SSH agent"),
		COMMAND("Command"),
		SERVER("Server"),
		WEB("Web");

		private String label;

		Type(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
		
		/**
		 * Both directions of the proto conversion go through this one map.
		 */
		public static EnumMap<Type, ProtoConnection.Connection.Type> typeMap = 
				new EnumMap<>(Type.class, ProtoConnection.Connection.Type.class);
		
		public static Type fromProto(ProtoConnection.Connection.Type type) {
			return typeMap.getA(type);
		}
		
		public ProtoConnection.Connection.Type toProto() {
			return typeMap.getB(this);
		}
	}

	public enum State {
		OFFLINE, ONLINE;
		
		/**
		 * Plays the same role for State that typeMap plays for Type.
		 */
		public static EnumMap<State, ProtoConnection.Connection.State> stateMap =
				new EnumMap<>(State.class, ProtoConnection.Connection.State.class);

		public static State fromProto(ProtoConnection.Connection.State state) {
			return stateMap.getA(state);
		}
		
		public ProtoConnection.Connection.State toProto() {
			return stateMap.getB(this);
		}
	}

	private String id;
	/**
	 * Milliseconds since the epoch, set by the full constructor, by each setClientState call and
	 * by fromProto.
	 */
	private long updateTime;
	private boolean authenticated = false;
	private String clientUserName;
	private String clientHostName;
	private String clientAddress;
	/**
	 * Descriptive strings start null, and fromProto turns absent ones into "", so a decoded
	 * connection holds "" where a constructed one may hold null.
	 */
	private String clientName = null;
	private String clientVersion = null;
	private Type clientType = Type.UNKNOWN;
	/**
	 * Starts ONLINE, so isConnected is true for a new instance.
	 */
	private State clientState = State.ONLINE;
	private String osUserName = null;
	private String osName = null;
	private String osArch = null;
	private String osVersion = null;
	private String javaVersion = null;
	private String javaVendor = null;

	/**
	 * Leaves id, host, user and address null; fill the instance with fromProto before calling
	 * compareTo or toProto.
	 */
	public Connection() {
	}

	/**
	 * Type.valueOf needs the exact constant name: "AGENT_SSH" works, while "agent" throws
	 * IllegalArgumentException.
	 */
	public Connection(String id, String clientType) {
		this(id, Type.valueOf(clientType), Program.getUserName());
	}

	public Connection(String id, String clientType, String clientUserName) {
		this(id, Type.valueOf(clientType), clientUserName);
	}

	public Connection(String id, Type clientType) {
		this(id, clientType, Program.getUserName());
	}

	/**
	 * Collects the local details at construction time; clientAddress stays null until
	 * setSocketAddress is called.
	 */
	public Connection(String id, Type clientType, String clientUserName) {
		this.id = id;
		this.updateTime = System.currentTimeMillis();
		this.clientUserName = clientUserName;
		this.clientName = Program.getName();
		this.clientVersion = Program.getVersion().toString();
		this.clientType = clientType;
		// Reads the same key as CONFIG_HOST_NAME and lower-cases it, as setClientHostName does, so
		// host names compare without regard to case as long as they are set through these paths.
		this.clientHostName = ((String) Configs.get("MELRELIX_HOST_NAME")).toLowerCase();
		this.osUserName = System.getProperty("user.name");
		this.osName = System.getProperty("os.name");
		this.osArch = System.getProperty("os.arch");
		this.osVersion = System.getProperty("os.version");
		this.javaVersion = System.getProperty("java.version");
		this.javaVendor = System.getProperty("java.vendor");
	}

	public boolean isConnected() {
		return clientState.equals(State.ONLINE);
	}
	
	public Connection setConnected(boolean connected) {
		// Calls setClientState only on a real change, so updateTime moves only when the state
		// flips; calling setClientState directly always stamps the time.
		if (connected != isConnected()) {
			setClientState(connected ? State.ONLINE : State.OFFLINE);
		}
		return this;
	}
	
	public boolean isAuthenticated() {
		return authenticated;
	}

	public Connection setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
		return this;
	}
	
	public String getId() {
		return this.id;
	}
	
	public long getUpdateTime() {
		return this.updateTime;
	}

	public String getClientUserName() {
		return this.clientUserName;
	}

	public Connection setClientUserName(String userName) {
		this.clientUserName = userName;
		return this;
	}

	public String getClientHostName() {
		return this.clientHostName;
	}

	public Connection setClientHostName(String hostName) {
		// hostName must not be null, since it is lower-cased here.
		this.clientHostName = hostName.toLowerCase();
		return this;
	}
	
	public String getClientAddress() {
		return this.clientAddress;
	}
	
	/**
	 * Splits clientAddress at its first colon: "db1:5432" gives host "db1" and port 5432. A value
	 * with no colon makes substring throw, and a port part that is not a decimal number makes
	 * parseInt throw NumberFormatException.
	 */
	public InetSocketAddress getSocketAddress() {
		int index = clientAddress.indexOf(':');
		return new InetSocketAddress(clientAddress.substring(0, index), 
				Integer.parseInt(clientAddress.substring(index + 1)));
	}

	public Connection setSocketAddress(
			com.melrelix.core.InetSocketAddress address) {
		// Stores the address's toString, which getSocketAddress later parses as host:port.
		this.clientAddress = address.toString();
		return this;
	}
	
	/**
	 * String concatenation prints unset parts as "null", so a default instance gives "null null".
	 */
	public String getClient() {
		return this.clientName + " " + this.clientVersion;
	}

	public String getClientName() {
		return this.clientName;
	}

	public String getClientVersion() {
		return this.clientVersion;
	}

	public Type getClientType() {
		return this.clientType;
	}

	public State getClientState() {
		return this.clientState;
	}

	public Connection setClientState(State state) {
		this.clientState = state;
		this.updateTime = System.currentTimeMillis();
		return this;
	}

	public String getOsUserName() {
		return this.osUserName;
	}

	public String getOS() {
		return this.osName + " " + this.osArch + " " + this.osVersion;
	}

	public String getOsName() {
		return this.osName;
	}

	public String getOsArch() {
		return this.osArch;
	}

	public String getOsVersion() {
		return this.osVersion;
	}

	public String getJava() {
		return this.javaVersion + " " + this.javaVendor;
	}

	public String getJavaVersion() {
		return this.javaVersion;
	}

	public String getJavaVendor() {
		return this.javaVendor;
	}

	@Override
	public int compareTo(Connection that) {
		// Host name decides first and id breaks ties: (host "a", id "9") sorts before (host "b",
		// id "1"). Both fields must be non-null on both sides.
		int result = this.clientHostName.compareTo(that.clientHostName);
		if (result != 0) {
			return result;
		}
		return this.id.compareTo(that.id);
	}

	@Override
	public Connection fromJSON(JSONObject data) throws JSONException {
		return null;
	}

	@Override
	public JSONObject toJSON() {
		// Top-level keys hold id, updateTime and authenticated; the client, os and java
		// sub-objects hold the rest.
		JSONObject json = new JSONObject();
		json.put(JSON_ID, this.id);
		json.put(JSON_UPDATE_TIME, this.updateTime);
		json.put(JSON_AUTHENTICATED, this.authenticated);

		JSONObject section = new JSONObject();
		// user, host and address are put as they are, and org.json drops a key whose value is
		// null, so an unset address leaves no address key.
		section.put(JSON_USER, this.clientUserName);
		section.put(JSON_HOST, this.clientHostName);
		section.put(JSON_ADDRESS, this.clientAddress);
		// State and type are written by constant name, for example "ONLINE" and "AGENT_SSH".
		section.put(JSON_STATE, this.clientState.toString());
		section.put(JSON_TYPE, this.clientType.toString());
		section.put(JSON_NAME, StringUtils.get(this.clientName));
		section.put(JSON_VERSION, StringUtils.get(this.clientVersion));
		json.put(JSON_CLIENT, section);

		section = new JSONObject();
		section.put(JSON_USER, StringUtils.get(this.osUserName));
		section.put(JSON_NAME, StringUtils.get(this.osName));
		section.put(JSON_ARCH, StringUtils.get(this.osArch));
		section.put(JSON_VERSION, StringUtils.get(this.osVersion));
		section.put(JSON_USER, StringUtils.get(this.osUserName));
		section.put(JSON_USER, StringUtils.get(this.osUserName));
		json.put(JSON_OS, section);

		section = new JSONObject();
		section.put(JSON_VERSION, StringUtils.get(this.javaVersion));
		section.put(JSON_VENDOR, StringUtils.get(this.javaVendor));
		json.put(JSON_JAVA, section);

		return json;
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoConnection.Connection.Builder toProto() {
		ProtoConnection.Connection.Builder builder = 
				ProtoConnection.Connection.newBuilder();
		builder.setId(id);
		builder.setUpdateTime(updateTime);
		// authenticated is written only when true; a missing field decodes through
		// getAuthenticated.
		if (authenticated) {
			builder.setAuthenticated(authenticated);
		}
		// These three values must be non-null, since protobuf builder setters throw
		// NullPointerException on null; a connection from the full constructor needs
		// setSocketAddress first.
		builder.setClientUserName(clientUserName);
		builder.setClientHostName(clientHostName);
		builder.setClientAddress(clientAddress);
		builder.setClientState(clientState.toProto());
		builder.setClientType(clientType.toProto());
		// Optional strings are sent only when non-empty, so null and "" both arrive as an absent
		// field and decode to "".
		if (!StringUtils.isNullOrEmpty(clientName)) {
			builder.setClientName(clientName);
		}
		if (!StringUtils.isNullOrEmpty(clientVersion)) {
			builder.setClientVersion(clientVersion);
		}
		if (!StringUtils.isNullOrEmpty(osUserName)) {
			builder.setOsUser(osUserName);
		}
		if (!StringUtils.isNullOrEmpty(osName)) {
			builder.setOsName(osName);
		}
		if (!StringUtils.isNullOrEmpty(osArch)) {
			builder.setOsArch(osArch);
		}
		if (!StringUtils.isNullOrEmpty(osVersion)) {
			builder.setOsVersion(osVersion);
		}
		if (!StringUtils.isNullOrEmpty(javaVersion)) {
			builder.setJavaVersion(javaVersion);
		}
		if (!StringUtils.isNullOrEmpty(javaVendor)) {
			builder.setJavaVendor(javaVendor);
		}
		return builder;
	}

	@Override
	public Connection fromProto(byte[] bytes) throws InvalidProtocolBufferException {
		ProtoConnection.Connection proto = ProtoConnection.Connection.parseFrom(bytes);
		id = proto.getId();
		updateTime = proto.getUpdateTime();
		authenticated = proto.getAuthenticated();
		clientUserName = proto.getClientUserName();
		clientHostName = proto.getClientHostName();
		clientAddress = proto.getClientAddress();
		// State and type are mapped back through stateMap and typeMap.
		clientState = State.fromProto(proto.getClientState());
		clientName = proto.hasClientName() ? proto.getClientName() : "";
		clientVersion = proto.hasClientVersion() ? proto.getClientVersion() : "";
		clientType = Type.fromProto(proto.getClientType());
		osUserName = proto.hasOsUser() ? proto.getOsUser() : "";
		osName = proto.hasOsName() ? proto.getOsName() : "";
		osArch = proto.hasOsArch() ? proto.getOsArch() : "";
		osVersion = proto.hasOsVersion() ? proto.getOsVersion() : "";
		javaVersion = proto.hasJavaVersion() ? proto.getJavaVersion() : "";
		javaVendor = proto.hasJavaVendor() ? proto.getJavaVendor() : "";
		return this;
	}

	@Override
	public String toString() {
		// Builds one "label: value" line per entry, joined with newlines.
		List<String> values = new ArrayList<String>();
		values.add("time: " + id);
		values.add("updated: " + new Date(updateTime));
		values.add("authenticated:" + authenticated);
		values.add("client: " + clientName);
		values.add("client type: " + clientType);
		values.add("client state: " + clientState);
		values.add("client version: " + clientVersion);
		values.add("client user: " + clientUserName);
		values.add("client host: " + clientHostName);
		values.add("client address: " + clientAddress);
		values.add("OS: " + osName);
		values.add("OS arch: " + osArch);
		values.add("OS version: " + osVersion);
		values.add("OS user: " + osUserName);
		return StringUtils.join("\n", values);
	}
}
