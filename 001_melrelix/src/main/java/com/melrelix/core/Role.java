package com.melrelix.core;

import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoRole;
import com.google.protobuf.InvalidProtocolBufferException;

import org.json.JSONObject;

/**
 * Defines a role, without any associations with permission or users.
 */
public class Role implements Cloneable, Comparable<Role>, Message<Role>, JSON<Role> {
  private static final String MESSAGE_TAG = "role";

  public static final String
    JSON_NAME = "name",
    JSON_DESCRIPTION = "description";

  /** The name of the administrators' role. */
  @StringConfig.Annotation(defaultValue = "admin", regex = ".+")
  public static final String CONFIG_ADMIN_NAME = "melrelix.admin.role.name";

  /** The description of the administrators' role. */
  @StringConfig.Annotation(defaultValue = "Administrators")
  public static final String CONFIG_ADMIN_DESCRIPTION = "melrelix.admin.role.description";

  /** The name of the role every user has. */
  @StringConfig.Annotation(defaultValue = "everyone", regex = ".+")
  public static final String CONFIG_EVERYONE_NAME = "melrelix.everyone.role.name";

  /** The description of the role every user has. */
  @StringConfig.Annotation(defaultValue = "Every user")
  public static final String CONFIG_EVERYONE_DESCRIPTION = "melrelix.everyone.role.description";

  /**
   * The standard role names and descriptions come from configuration when the class is loaded.
   */
  public static final String
    ADMIN_NAME = (String) Configs.get("melrelix.admin.role.name");

  public static final Role
    ADMIN = new Role(ADMIN_NAME, (String) Configs.get("melrelix.admin.role.description"));

  public static final String
    EVERYONE_NAME = (String) Configs.get("melrelix.everyone.role.name");

  public static final Role
    EVERYONE = new Role(EVERYONE_NAME, (String) Configs.get("melrelix.everyone.role.description"));

  // Sets the read-only state of the standard roles.
  static {
    // The admin role stays editable, while the everyone role is marked read-only.
    ADMIN.setReadOnly(false);
    EVERYONE.setReadOnly(true);
  }

  private String
    name,
    description = "";
  private boolean
    readOnly = false;
  private final java.util.Map<String, String> properties = new java.util.HashMap<>();


/**
 * Construct an empty role, used by serialisers.
 */
public Role() {
}


/**
 * Constructs a role with the given name, and no permissions.
 *
 * @param name The name of the role.
 */
public Role(String name) {
  this(name, "");
}


/**
 * Constructs a role with the given name, and no permissions.
 *
 * @param name The name of the role.
 * @param description The description for the role.
 */
public Role(String name, String description) {
  // A role built through this constructor always has a non-empty name. The no-argument
  // constructor, fromJSON and fromProto do not check this.
  if (StringUtils.isNullOrEmpty(name)) {
    throw new IllegalArgumentException("empty/null user name");
  }
  this.name = name;
  setDescription(description);
}


/**
 * Construct the role from an existing role.
 *
 * @param role The role to copy.
 */
public Role(Role role) {
  name = role.name;
  description = role.description;
  readOnly = role.readOnly;
}


/**
 * This is overridden to allow for cloning in users.
 *
 * @return The newly created role.
 */
@Override
public Role clone() {
  // This goes through the validating constructor, so the name must be non-empty here.
  Role r = new Role(name);
  r.description = description;
  r.readOnly = readOnly;
  return r;
}


/**
 * Gets the role name.
 *
 * @return The name.
 */
public String getName() {
  return name;
}


/**
 * Sets the description for the role.
 *
 * @param description The description for the role.
 */
public void setDescription(String description) {
  // The description is never null. A null becomes an empty string, and runs of spaces are reduced
  // by stripDuplicateSpaces.
  this.description = description != null ? StringUtils.stripDuplicateSpaces(description) : "";
}


/**
 * Returns the role description.
 *
 * @return The description.
 */
public String getDescription() {
  return description;
}


/**
 * Returns whether this role should be displayed as always read-only.
 *
 * @return Whether the role is read-only or not.
 */
public boolean isReadOnly() {
  return readOnly;
}


/**
 * Sets whether this role is read-only or not.
 *
 * @param readOnly If the role is read-only.
 */
public void setReadOnly(boolean readOnly) {
  this.readOnly = readOnly;
}


/**
 * Sets a property of the role, e.g. "roleType", the name of the user service it comes from.
 */
public Role setProperty(String name, String value) {
  properties.put(name, value);
  return this;
}


/** @see Object#toString() */
@Override public String toString() {
  return name + " " + description;
}


/**
 * Serialises the role into a JSON object.
 *
 * @see JSON#toJSON()
 */
@Override
public JSONObject toJSON() {
  JSONObject result = new JSONObject();
  result.put(JSON_NAME, name);
  // An empty description is left out, and fromJSON reads the missing key back as an empty string.
  if (!StringUtils.isNullOrEmpty(description)) {
    result.put(JSON_DESCRIPTION, description);
  }
  return result;
}


/**
 * Unserialises the role from a JSON object.
 *
 * @see JSON#fromJSON(JSONObject)
 */
@Override
public Role fromJSON(JSONObject json) {
  // Only name and description are read, so readOnly keeps its current value. getString throws a
  // JSONException when the name is missing.
  name = json.getString(JSON_NAME);
  description = json.optString(JSON_DESCRIPTION);
  return this;
}


/** @see Message#getMessageTag() */
@Override
public String getMessageTag() {
  return MESSAGE_TAG;
}


/** @see Message#toProto() */
@Override
public ProtoRole.Role.Builder toProto() {
  ProtoRole.Role.Builder proto = ProtoRole.Role.newBuilder();
  proto.setName(name);
  // An empty description and a false read-only flag are omitted. fromProto restores them as an
  // empty string and false.
  if (description != null && description.length() > 0) {
    proto.setDescription(description);
  }
  if (readOnly) {
    proto.setReadOnly(true);
  }
  return proto;
}


/** @see Message#fromProto(byte[]) */
@Override
public Role fromProto(byte[] bytes) throws InvalidProtocolBufferException {
  ProtoRole.Role proto = ProtoRole.Role.parseFrom(bytes);
  name = proto.getName();
  description = proto.hasDescription() ? proto.getDescription() : "";
  readOnly = proto.getReadOnly();
  return this;
}


/** @see Object#equals(Object) */
@Override
public boolean equals(Object o) {
  if (this == o) {
    return true;
  } else if (!(o instanceof Role)) {
    return false;
  }
  // Roles are equal when their names match. Description and read-only flag are ignored.
  return compareTo((Role) o) == 0;
}


/** @see Object#hashCode() */
@Override
public int hashCode() {
  return java.util.Objects.hashCode(name);
}


/**
 * Compares this role with another role by name.
 *
 * @return A negative value if this role is less than {@code that}, zero if they are equal, and a positive number if it is
 * greater.
 *
 * @see Comparable#compareTo(Object)
 */
@Override public int compareTo(Role that) {
  // Orders case-sensitively by name. The name must be non-null on both sides.
  return name.compareTo(that.name);
}

}
