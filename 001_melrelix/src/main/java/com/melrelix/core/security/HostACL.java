package com.melrelix.core.security;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an Access Control List (ACL) used to define privileges for a
 * particular user role (i.e. group or individual user name) in a specific
 * context (a role or user) and pattern matched with a user-host combination.
 */
public class HostACL implements Comparable<HostACL>, Message<HostACL>, NamedMessage<HostACL>,
    PersistMessage<HostACL>, JSON<HostACL> {

    private static final String MESSAGE_TAG = "acl";

    /**
     * String.hashCode is defined by the language, so this type number is the same on every JVM
     * that exchanges these messages.
     */
    private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.security.HostACL".hashCode();

    public static final String JSON_USER_ROLE = "userRole";
    public static final String JSON_USER_GLOB = "userGlob";
    public static final String JSON_USER_REGEX = "userRegex";
    public static final String JSON_HOST_GLOB = "hostGlob";
    public static final String JSON_HOST_REGEX = "hostRegex";

    private static final Pattern REGEX_USER_HOST = Pattern.compile(
            "^(((((?i:glob|regex)):)?([^@ ]+))@)?((((?i:glob|regex)):)?([^@ ]+))$");

    private int hashCode;

    private String userRole;

    private com.melrelix.core.Pattern userPattern = null;

    private com.melrelix.core.Pattern hostPattern = null;

    /**
     * Empty Constructor to allow message.
     */
    public HostACL() {
        // nothing to do
    }

    /**
     * Create an ACL as a type of role or user.
     *
     * @param userRole the user role for which the ACL has permission, also
     * used as the user pattern.
     */
    public HostACL(String userRole) {
        // The role name doubles as the user pattern, and the host pattern is null.
        this(userRole, userRole, null);
    }

    /**
     * Create an ACL as a type of role or host access.
     *
     * @param userRole the user for which the ACL has permission.
     * @param userHostPattern combined user host pattern pattern.
     */
    public HostACL(String userRole, String userHostPattern) {
        this.userRole = userRole;
        // Type prefixes are matched without regard to case, so they are recognised in any case,
        // while the pattern text keeps its case. A null pattern throws NullPointerException here.
        Matcher m = REGEX_USER_HOST.matcher(userHostPattern);
        if (!m.matches()) {
            throw new IllegalArgumentException(Localise.format("invalid user host pattern - %s", userHostPattern));
        }

        // The user text is passed with its lower-cased prefix, so the Pattern parser sees any explicit type.
        if (m.group(2) != null) {
            try {
                this.userPattern = new com.melrelix.core.Pattern(
                        m.group(3) == null ? m.group(5) : m.group(3).toLowerCase() + m.group(5));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException(Localise.format("invalid user %s - %s", m.group(4), m.group(5)));
            }
        } else {
            // With no user part, this is the same default pattern that fromJSON and fromProto use
            // when no user pattern was stored.
            this.userPattern = new com.melrelix.core.Pattern();
        }

        if (m.group(8) != null) {
            try {
                // An explicit host type is kept, so the lower-cased prefix is passed along with
                // group 9.
                this.hostPattern = new com.melrelix.core.Pattern(m.group(7).toLowerCase() + m.group(9));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException(Localise.format("invalid host %s - %s", m.group(8), m.group(9)));
            }
        } else  {
            // without an explicit host type the host uses the user pattern type
            try {
                // This mirrors getPattern, which writes a host prefix only when the host type
                // differs from the user type.
                this.hostPattern = new com.melrelix.core.Pattern(userPattern.getType(), m.group(9));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException(
                        Localise.format("invalid host %s - %s", userPattern.getType().getLabel(), m.group(9)));
            }
        }
        // This must run after both patterns are set, because the hash is taken from toString.
        initHashCode();
    }

    /**
     * Create an ACL as a type of role or host access.
     *
     * @param userRole the user role for which the ACL has being assigned.
     * @param userPattern a valid regex pattern to match user names that are
     * applicable for this ACL.
     * @param hostPattern a valid regex pattern to match host names that are
     * applicable for this ACL.
     */
    public HostACL(String userRole, String userPattern, String hostPattern) {
        this.userRole = userRole;
        this.userPattern = new com.melrelix.core.Pattern(userPattern);
        this.hostPattern = new com.melrelix.core.Pattern(hostPattern);
        initHashCode();
    }

    // generate a hash code for the class to be used for uniqueness in context
    private void initHashCode() {
        // The mask keeps 28 bits, so the value is never negative and is at most 7 hex digits in
        // getPersistName. A string hash of -1 gives 0xFFFFFFF, "fffffff".
        this.hashCode = this.toString().hashCode() & 0xFFFFFFF;
    }

    /**
     * User role to which this ACL has permissions as a user.
     *
     * @return the user role.
     */
    public String getUserRole() {
        return userRole;
    }

    /**
     * Combined user and host pattern in the form user@host, with type
     * prefixes where needed.
     *
     * @return the combined pattern.
     */
    public String getPattern() {
        // A GLOB user type is written bare, and the host type only when it differs from the user
        // type. A GLOB user "bob" with a GLOB host "h*" gives "bob@h*".
        StringBuilder sb = new StringBuilder();
        com.melrelix.core.Pattern.Type userType = userPattern.getType();
        if (userType != com.melrelix.core.Pattern.Type.GLOB) {
            sb.append(userType.getLabel()).append(':');
        }
        sb.append(userPattern.getPattern());
        sb.append('@');
        com.melrelix.core.Pattern.Type hostType = hostPattern.getType();
        if (hostType != userType) {
            sb.append(hostType.getLabel()).append(':');
        }
        sb.append(this.hostPattern.getPattern());
        return sb.toString();
    }

    /**
     * Pattern used to match the host in combination with the user pattern to
     * determine applicability.
     *
     * @return the host pattern.
     */
    public String getHostPattern() {
        return hostPattern.getPattern();
    }

    /**
     * Set the host pattern.
     *
     * @param pattern the new host pattern.
     */
    public void setHostPattern(String pattern) {
        // This changes hashCode, compareTo order and the persist name, so an instance held in a
        // hashed or sorted collection has to be removed before the change.
        this.hostPattern = new com.melrelix.core.Pattern(pattern);
        initHashCode();
    }

    /**
     * User pattern to which this ACL has permissions in the context of the
     * role.
     *
     * @return the user pattern.
     */
    public String getUserPattern() {
        return this.userPattern.getPattern();
    }

    /**
     * Set the user pattern.
     *
     * @param pattern the new user pattern.
     */
    public void setUserPattern(String pattern) {
        // This changes hashCode, compareTo order and the persist name, just as setHostPattern
        // does.
        this.userPattern = new com.melrelix.core.Pattern(pattern);
        initHashCode();
    }

    /**
     * Type of host pattern.
     *
     * @return the host pattern type, e.g. GLOB or REGEX.
     */
    public com.melrelix.core.Pattern.Type getHostType() {
        return this.hostPattern.getType();
    }

    /**
     * Type of user pattern.
     *
     * @return the user pattern type, e.g. GLOB or REGEX.
     */
    public com.melrelix.core.Pattern.Type getUserType() {
        return this.userPattern.getType();
    }

    /**
     * Is this a "wildcard" match for users and their hosts.
     *
     * @return true if this ACL matches all users and hosts or false if there is
     * a specific user and/or host pattern.
     */
    public boolean matchesAll() {
        return userPattern.matchesAll() && hostPattern.matchesAll();
    }

    /**
     * Does this user match the host for this ACL.
     *
     * @param userName the user name to match.
     * @param hostName the host name to match.
     * @return true if this ACL allows the user to be accepted on the host.
     */
    public boolean matches(String userName, String hostName) {
        return userPattern.matches(userName) && hostPattern.matches(hostName);
    }

    /**
     * Does this host name match the host pattern for this ACL.
     *
     * @param hostName the host to be matched.
     * @return true if this ACL matches the host name.
     */
    public boolean matchesHostName(String hostName) {
        return this.hostPattern.matches(hostName);
    }

    /**
     * Does this user name match this ACL.
     *
     * @param userName the user name to match.
     * @return true if this ACL allows the user.
     */
    public boolean matchesUserName(String userName) {
        return this.userPattern.matches(userName);
    }

    @Override
    public Name getName() {
        // Every ACL of one role shares this name; getPersistName adds the hash to tell them apart.
        return Name.parse(BlissUtils.ACL_DIR_HOST_ACLS, this.userRole);
    }

    @Override
    public Name getPersistName() {
        // For example, role "ops" with hash 0x1a2b3c4 persists as "ops.1a2b3c4".
        return Name.parse(BlissUtils.ACL_DIR_HOST_ACLS, this.userRole + "." + Integer.toHexString(this.hashCode));
    }

    @Override
    public String toString() {
        return String.format("%s %s", this.userRole, getPattern());
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HostACL)) {
            return false;
        }

        // Equality follows compareTo, so two ACLs are equal when role, host pattern and user
        // pattern all compare equal.
        return this.compareTo((HostACL) obj) == 0;
    }

    @Override
    public int compareTo(HostACL that) {
        // The order is role, then host pattern, then user pattern. A null role throws
        // NullPointerException.
        int i = userRole.compareTo(that.userRole);
        if (i != 0) {
            return i;
        }

        i = hostPattern.compareTo(that.hostPattern);
        if (i != 0) {
            return i;
        }

        return userPattern.compareTo(that.userPattern);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        json.put(JSON_USER_ROLE, this.userRole);

        // Match-all patterns are left out, and fromJSON restores the default pattern for any
        // missing key.
        if (!this.userPattern.matchesAll()) {
            if (this.userPattern.getType() == com.melrelix.core.Pattern.Type.GLOB) {
                json.put(JSON_USER_GLOB, this.userPattern.getPattern());
            } else {
                json.put(JSON_USER_REGEX, this.userPattern.getPattern());
            }
        }

        if (!hostPattern.matchesAll()) {
            if (this.hostPattern.getType() == com.melrelix.core.Pattern.Type.GLOB) {
                json.put(JSON_HOST_GLOB, this.hostPattern.getPattern());
            } else {
                json.put(JSON_HOST_REGEX, this.hostPattern.getPattern());
            }
        }

        return json;
    }

    @Override
    public HostACL fromJSON(JSONObject json) throws JSONException {
        this.userRole = json.getString(JSON_USER_ROLE);

        // The GLOB key is checked first, so it wins if both the glob and regex keys are present.
        if (json.has(JSON_HOST_GLOB)) {
            this.hostPattern = new com.melrelix.core.Pattern(com.melrelix.core.Pattern.Type.GLOB,
                    json.getString(JSON_HOST_GLOB));
        } else if (json.has(JSON_HOST_REGEX)) {
            this.hostPattern = new com.melrelix.core.Pattern(com.melrelix.core.Pattern.Type.REGEX,
                    json.getString(JSON_HOST_REGEX));
        } else {
            this.hostPattern = new com.melrelix.core.Pattern();
        }

        if (json.has(JSON_USER_GLOB)) {
            this.userPattern = new com.melrelix.core.Pattern(com.melrelix.core.Pattern.Type.GLOB,
                    json.getString(JSON_USER_GLOB));
        } else if (json.has(JSON_USER_REGEX)) {
            this.userPattern = new com.melrelix.core.Pattern(com.melrelix.core.Pattern.Type.REGEX,
                    json.getString(JSON_USER_REGEX));
        } else {
            this.userPattern = new com.melrelix.core.Pattern();
        }

        // The hash is recomputed because role and patterns were all replaced.
        initHashCode();

        return this;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    @Override
    public ProtoHostACL.ACL.Builder toProto() {
        ProtoHostACL.ACL.Builder builder = ProtoHostACL.ACL.newBuilder();

        builder.setUserRole(this.userRole);

        // As in toJSON, match-all patterns are left out, and fromProto supplies the default
        // pattern when a field is absent.
        if (!this.hostPattern.matchesAll()) {
            builder.setHostPattern(this.hostPattern.toProto());
        }

        if (!this.userPattern.matchesAll()) {
            builder.setUserPattern(this.userPattern.toProto());
        }

        return builder;
    }

    @Override
    public HostACL fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoHostACL.ACL proto = ProtoHostACL.ACL.parseFrom(data);
        this.userRole = proto.getUserRole();

        this.hostPattern = proto.hasHostPattern() ?
                new com.melrelix.core.Pattern().fromProto(proto.getHostPattern().toByteArray())
                : new com.melrelix.core.Pattern();

        this.userPattern = proto.hasUserPattern() ?
                new com.melrelix.core.Pattern().fromProto(proto.getUserPattern().toByteArray())
                : new com.melrelix.core.Pattern();

        initHashCode();

        return this;
    }

}
