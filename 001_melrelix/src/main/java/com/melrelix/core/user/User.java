/*
 * Holds one account's identity, salted password hash, roles, free-form properties, home, license,
 * status and flags, and converts it to and from a text table, JSON and a protobuf message.
 * setPassword draws a new random salt and stores the hash of the password with that salt appended;
 * validatePassword repeats the hash with the stored salt. JSON carries no password, salt or
 * status, while the protobuf form can carry the hash and salt. Both writers skip most fields still
 * at their defaults, and the JSON reader fills such gaps with the same defaults. Equality,
 * ordering and hashing use only the name.
 */
package com.melrelix.core.user;

import com.melrelix.core.Configs;
import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProperty;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;

public class User
    implements Cloneable, Comparable<User>,
    JSON<User>, Message<User>
{
    /**
     * One shared generator supplies every salt and every random password.
     */
    private static SecureRandom random = new SecureRandom();

    public static final String JSON_NAME = "name";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_READ_ONLY = "readOnly";
    public static final String JSON_OS_USER = "osUser";
    public static final String JSON_HOME = "home";
    public static final String JSON_LICENSE = "license";
    public static final String JSON_ROLES = "roles";
    public static final String JSON_PROPERTIES = "properties";

    public static final String PROPERTY_USER_TYPE = "userType";
    public static final String PROPERTY_FIRST_NAME = "firstName";
    public static final String PROPERTY_LAST_NAME = "lastName";
    public static final String PROPERTY_COMPANY = "company";

    public static final String USER_TYPE = "MelreLix";

    /**
     * The home of a user, given the user name, e.g. "/home/%s" gives /home/ops for user ops.
     */
    @StringConfig.Annotation(defaultValue = "/home/%s", regex = ".+")
    public static final String CONFIG_HOME = "melrelix.user.home";

    /**
     * Read once when the class is initialised, so later config changes do not reach new users'
     * homes.
     */
    private static final String HOME_FORMAT = (String)Configs.get("melrelix.user.home");

    public enum Status
    {
        ENABLED, DISABLED, UNVERIFIED, EXPIRED;

        /**
         * Two-way lookup between this enum and the protobuf status, shared by all values.
         * fromProto reads it through getA, and toProto reads it through getB.
         */
        public static EnumMap<Status, ProtoUser.User.Status> statusMap =
                    new EnumMap<Status, ProtoUser.User.Status>
                    (Status.class, ProtoUser.User.Status.class);

        public static Status fromProto(ProtoUser.User.Status status)
        {
            return statusMap.getA(status);
        }

        public ProtoUser.User.Status toProto()
        {
            return statusMap.getB(this);
        }
    }

    public static final String MESSAGE_TAG = "user";
    /**
     * String.hashCode is defined by the language, so this number is the same in every JVM that
     * exchanges these messages.
     */
    public static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.user.User".hashCode();

    private String name;
    private String password;
    private long salt;
    private String description;
    private Name home = null;
    /**
     * The TreeSet keeps role names sorted and drops duplicates. Properties keep insertion order,
     * which the table and proto output follow.
     */
    private Set<String> roles = new TreeSet<String>();
    private Map<String, String> properties = new LinkedHashMap<String, String>();
    private License license = null;
    /**
     * These defaults are the values that toProto leaves out of its output.
     */
    private Status status = Status.ENABLED;
    private boolean readOnly = false;
    private boolean osUser = true;

    /**
     * Leaves name and password null until fromJSON or fromProto fills them. compareTo, equals on
     * another instance, and the name-based methods need a name.
     */
    public User()
    {
    }

    public User(String name)
    {
        this(name, "", null);
    }

    public User(String name, String description)
    {
        this(name, description, null);
    }

    public User(String name, String description, String password)
    {
        if (name == null)
            throw new IllegalArgumentException("null user name");

        this.name = name;

        setDescription(description);

        // A null or empty password is replaced by a random one, so a new user always has a hash
        // that no caller knows. Either way the value is then salted and hashed.
        setPassword((!StringUtils.isNullOrEmpty(password)) ? password : randomPassword());

        // With the default format "/home/%s" and name "ops", this parses "/home/ops".
        home = Name.parse(String.format(HOME_FORMAT, name));
    }

    /**
     * Roles and properties are copied into this user's own collections. Home and license are
     * shared references.
     */
    public User(User user)
    {
        this.name = user.name;
        this.password = user.password;
        this.salt = user.salt;
        this.description = user.description;
        this.home = user.home;
        this.roles.addAll(user.roles);
        this.properties.putAll(user.properties);
        this.license = user.license;
        this.status = user.status;
        this.readOnly = user.readOnly;
        this.osUser = user.osUser;
    }

    public String getUserType()
    {
        String type = properties.get(PROPERTY_USER_TYPE);
        return (type != null) ? type : USER_TYPE;
    }

    public boolean isOsUser()
    {
        return osUser;
    }

    public void setOsUser(boolean osUser)
    {
        this.osUser = osUser;
    }

    public String getName()
    {
        return name;
    }

    public String getFullName()
    {
        // Missing first or last names are passed as empty strings.
        return StringUtils.join(" ", " ",
                properties.getOrDefault(PROPERTY_FIRST_NAME, ""),
                properties.getOrDefault(PROPERTY_LAST_NAME, ""));
    }

    public boolean validatePassword(String password)
    {
        // Hashes the candidate with the stored salt and compares the two hashes through
        // StringUtils.constantEquals.
        return StringUtils.constantEquals(this.password, hashPassword(password, salt));
    }

    public static String hashPassword(String password, long salt)
    {
        // The salt is appended in decimal, so password "pw" with salt -42 hashes the string
        // "pw-42".
        return StringUtils.hashString(password + salt);
    }

    public boolean hasPassword()
    {
        // Tests the stored hash, not a plain password. It is false after fromProto reads a message
        // sent with excludePassword, because the hash is then "".
        return (password != null) && (password.length() > 0);
    }

    public void setPassword(String password)
    {
        // Each call draws a new salt, so setting the same password twice stores different hashes.
        salt = random.nextLong();
        this.password = hashPassword(password, salt);
    }

    public void setPassword(User user)
    {
        // Hash and salt are copied together, since a hash only validates against the salt it was
        // made with.
        this.salt = user.salt;
        this.password = user.password;
    }

    public User setHome(Name home)
    {
        this.home = home;
        return this;
    }

    public Name getHome()
    {
        // A user without a home reports Name.ROOT instead of null.
        return (home != null) ? home : Name.ROOT;
    }

    public User addRole(Role role)
    {
        addRole(role.getName());
        return this;
    }

    public User addRole(String role)
    {
        roles.add(role);
        return this;
    }

    public User addRoles(Collection<String> roles)
    {
        this.roles.addAll(roles);
        return this;
    }

    public User clearRoles()
    {
        roles.clear();
        return this;
    }

    public User removeRole(String name)
    {
        roles.remove(name);
        return this;
    }

    public User removeRoles(Collection<String> roles)
    {
        this.roles.removeAll(roles);
        return this;
    }

    public Set<String> getRoles()
    {
        // Returns the live set, so changes by the caller alter this user's roles.
        return roles;
    }

    public boolean hasRole(Role role)
    {
        return hasRole(role.getName());
    }

    public boolean hasRole(String name)
    {
        return roles.contains(name);
    }

    public boolean hasUserRole(String name)
    {
        // Also matches the user's own name and Role.EVERYONE_NAME. Every user is therefore in the
        // everyone group and in a group named after themselves.
        return (this.name.equals(name)
            || roles.contains(name)
            || name.equals(Role.EVERYONE_NAME));
    }

    public User setDescription(String description)
    {
        this.description = (description != null) ? StringUtils.stripDuplicateSpaces(description) : "";
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public Map<String, String> getProperties()
    {
        // Read-only view; changes go through setProperty.
        return Collections.unmodifiableMap(properties);
    }

    public String getProperty(String name)
    {
        return properties.get(name);
    }

    public Set<String> getPropertyNames()
    {
        // Unlike getProperties, this key set is the map's own view.
        return properties.keySet();
    }

    public User setProperty(String name, Object value)
    {
        // A null value is stored as an empty string, so hasProperty still reports the key.
        properties.put(name, (value != null) ? value.toString() : "");
        return this;
    }

    public boolean hasProperty(String name)
    {
        return properties.containsKey(name);
    }

    public boolean hasLicense()
    {
        return license != null;
    }

    public License getLicense()
    {
        return license;
    }

    public User setLicense(License license)
    {
        this.license = license;
        return this;
    }

    public Status getStatus()
    {
        return status;
    }

    public User setStatus(Status status)
    {
        this.status = status;
        return this;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public User setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
        return this;
    }

    public static String randomPassword()
    {
        // Hash of a random long's decimal text, used where a user needs a password that nobody
        // knows.
        return StringUtils.hashString(Long.toString(random.nextLong()));
    }

    @Override
    public String toString()
    {
        return toString(false);
    }

    public String toString(boolean includePassword)
    {
        return toTable(includePassword).toString();
    }

    protected TableFormatter toTable(boolean includePassword)
    {
        TableFormatter table = new TableFormatter();
        TableFormatter cell  = new TableFormatter();

        table.addRow("Name", name);
        table.addRow("Description", description);

        if (includePassword)
        {
            // Even when included, these are the stored hash and salt, never the plain password.
            table.addRow("Password", password);
            table.addRow("Salt", salt);
        }

        table.addRow("Roles", StringUtils.join("\n", roles));
        for (String name : properties.keySet())
            cell.addRow(name, properties.get(name));
        // Properties are shown as a nested table inside a single cell.
        table.startRow().addValue("Properties").addValue(cell, false).endRow();

        table.addRow("ReadOnly", isReadOnly());
        table.startRow().addValue("License").addValue((license != null) ? license.toTable() : "", false).endRow();
        table.addRow("Status", status.toString().toLowerCase());

        return table;
    }

    @Override
    public org.json.JSONObject toJSON()
    {
        org.json.JSONObject json = new org.json.JSONObject();

        // Only non-default values are written, and password, salt and status are never written.
        // Roles are always written, even when empty, because fromJSON requires the key.
        json.put(JSON_NAME, name);
        if (!StringUtils.isNullOrEmpty(description))
            json.put(JSON_DESCRIPTION, description);
        if (readOnly)
            json.put(JSON_READ_ONLY, readOnly);
        if (!osUser)
            json.put(JSON_OS_USER, osUser);

        if (!properties.isEmpty())
            json.put(JSON_PROPERTIES, new org.json.JSONObject(properties));

        if (!StringUtils.isNullOrEmpty(home))
            json.put(JSON_HOME, home.toString());

        if (license != null)
            json.put(JSON_LICENSE, license.toJSON());

        json.put(JSON_ROLES, new org.json.JSONArray(roles));

        return json;
    }

    @Override
    public User fromJSON(org.json.JSONObject json)
    {
        name = json.getString(JSON_NAME);
        // JSON carries no password, so a random string is stored in the hash field. The salt keeps
        // its current value.
        password = randomPassword();

        description = json.optString(JSON_DESCRIPTION);
        readOnly = json.optBoolean(JSON_READ_ONLY);
        // Missing keys take the defaults that toJSON leaves out: readOnly false and osUser true.
        osUser = json.optBoolean(JSON_OS_USER, true);

        properties.clear();
        if (json.has(JSON_PROPERTIES))
        {
            org.json.JSONObject p = json.getJSONObject(JSON_PROPERTIES);
            for (String key : p.keySet())
                properties.put(key, p.getString(key));
        }

        if (json.has(JSON_HOME))
        {
            try
            {
                home = new Name(json.getString(JSON_HOME));
            }
            catch (java.net.URISyntaxException e)
            {
                // A home that is not valid URI syntax is reported as a JSONException carrying the
                // key, the value and the parse message.
                throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s",
                        JSON_HOME, json.get(JSON_HOME).toString(), e.getMessage()));
            }
        }
        else
        {
            home = null;
        }

        if (json.has(JSON_LICENSE))
            license = new License().fromJSON(json.getJSONObject(JSON_LICENSE));
        else
            license = null;

        roles.clear();
        // getJSONArray throws JSONException when the roles key is missing. Status is not read and
        // keeps its current value.
        org.json.JSONArray a = json.getJSONArray(JSON_ROLES);
        for (int i=0; i<a.length(); i++)
            roles.add(a.getString(i));

        return this;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public int getMessageType()
    {
        return MESSAGE_TYPE;
    }

    @Override
    public ProtoUser.User.Builder toProto()
    {
        return toProto(false);
    }

    public ProtoUser.User.Builder toProto(boolean excludePassword)
    {
        ProtoUser.User.Builder builder = ProtoUser.User.newBuilder();

        builder.setName(name);
        // With excludePassword, neither hash nor salt is sent, and fromProto then sets hash "" and
        // salt 0.
        if (!excludePassword)
        {
            builder.setPassword(password);
            builder.setSalt(salt);
        }
        if ((description != null) && (description.length() > 0))
            builder.setDescription(description);

        if (readOnly)
            builder.setReadOnly(true);
        if (!osUser)
            builder.setOsUser(osUser);

        if (home != null)
            builder.setHome(home.toProto());

        // Roles go out in the set's sorted order.
        builder.addAllRoles(roles);

        for (String name : properties.keySet())
        {
            builder.addProperties(ProtoProperty.Property.newBuilder()
                .setName(name)
                .setValue(properties.get(name)));
        }

        if (license != null)
            builder.setLicense(license.toProto());

        // ENABLED is left unset, and fromProto maps an absent status back to ENABLED.
        if (status != Status.ENABLED)
            builder.setStatus(status.toProto());

        return builder;
    }

    @Override
    public User fromProto(byte[] data)
        throws InvalidProtocolBufferException
    {
        ProtoUser.User proto = ProtoUser.User.parseFrom(data);

        name = proto.getName();
        password = proto.hasPassword() ? proto.getPassword() : "";
        salt = proto.hasSalt() ? proto.getSalt() : 0;
        description = proto.hasDescription() ? proto.getDescription() : "";
        readOnly = proto.getReadOnly();
        osUser = proto.getOsUser();

        // Nested home and license messages are turned back into bytes and parsed by their own
        // fromProto.
        home = proto.hasHome() ? new Name().fromProto(proto.getHome().toByteArray()) : null;

        roles.clear();
        if (proto.getRolesCount() > 0)
            roles.addAll(proto.getRolesList());

        properties.clear();
        for (ProtoProperty.Property property : proto.getPropertiesList())
            properties.put(property.getName(), property.getValue());

        license = proto.hasLicense()
            ? new License().fromProto(proto.getLicense().toByteArray()) : null;

        status = proto.hasStatus()
            ? Status.fromProto(proto.getStatus()) : Status.ENABLED;

        return this;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof User))
            return false;
        // Two users with the same name are equal whatever their other fields hold.
        return compareTo((User)obj) == 0;
    }

    @Override
    public int hashCode()
    {
        return (name != null) ? name.hashCode() : 0;
    }

    @Override
    public int compareTo(User that)
    {
        // Orders by name alone, which matches equals and hashCode. Both names must be non-null.
        return this.name.compareTo(that.name);
    }
}
