/*
 * Models one access-control entry: a resource Name, one user-or-role string and a set of
 * permissions packed as bit flags in a single int. Permissions are added, removed and tested with
 * bitwise operations, and the bit set is expanded back into enum values or display labels when
 * needed. Entries order and compare by name, then user role, then the raw permission value. The
 * same fields can be written to JSON, where permissions appear as enum names, and to protobuf,
 * where the raw int is stored.
 */
package com.melrelix.core.security;

import com.melrelix.core.JSON;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Access control list with name:user/role permissions.
 */
public class ACL implements Comparable<ACL>, NamedMessage<ACL>, PersistMessage<ACL>, JSON<ACL> {

	public static final String MESSAGE_TAG = "acl";
	private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.security.ACL".hashCode();

	public static final String JSON_NAME = "name";
	public static final String JSON_USER_ROLE = "userRole";
	public static final String JSON_PERMISSIONS = "permissions";

    /**
     * Each constant carries one bit of the packed permission int, except NONE, which is 0, and
     * ANY, which is all five bits (31); label is the display text.
     */
    public enum Permission {
    	NONE(PERMISSION_NONE,"None"), READ(PERMISSION_READ_VALUE,"Read"), EXECUTE(PERMISSION_EXECUTE_VALUE,"Execute"), ENABLE(PERMISSION_ENABLE_VALUE,"Enable"), WRITE(PERMISSION_WRITE_VALUE,"Write"), ADMIN(PERMISSION_ADMIN_VALUE,"Admin"), ANY(PERMISSION_ANY,"All");

    	private final int value;
    	private final String label;

    	Permission(int value, String label) {
    		this.value = value;
    		this.label = label;
    	}

    	public int getValue() {
    		return value;
    	}

    	public String getLabel() {
    		return label;
    	}
    }

    private static final int PERMISSION_NONE = 0;
    private static final int PERMISSION_READ_VALUE = 1;
    private static final int PERMISSION_EXECUTE_VALUE = 2;
    private static final int PERMISSION_ENABLE_VALUE = 4;
    private static final int PERMISSION_WRITE_VALUE = 8;
    private static final int PERMISSION_ADMIN_VALUE = 16;
    private static final int PERMISSION_ANY = 31;
	
    /**
     * Bit set of granted permissions; values of 1, 2, 4, 8 and 16 map to READ, EXECUTE, ENABLE,
     * WRITE and ADMIN.
     */
    private Name name;
    private String userRole;
    private int perms;

	/**
	 * For de-serialising.
	 */
	public ACL() {
		perms = 0;
	}

	/**
	 * Create an ACL and add the supplied permissions.
	 * @param name
	 * @param userRole
	 * @param permissions
	 */
	public ACL(Name name, String userRole, Permission... permissions) {
		perms = 0;
		this.name = name;
		this.userRole = userRole;
		for (Permission permission : permissions) {
			perms |= permission.getValue();
		}
	}

	public Name getName() {
		return this.name;
	}

	/**
	 * Unlike getName, this key is built from the name together with the user role.
	 */
	public Name getPersistName() {
		return Name.parse(name, userRole);
	}

	public String getUserRole() {
		return this.userRole;
	}

	/**
	 * Expands the bit set into enums in ascending bit order, sized by the number of set bits; for
	 * example, perms 10 (8 + 2) gives [EXECUTE, WRITE], and perms 0 gives the single-element
	 * [NONE].
	 */
	public Permission[] getPermissions() {
		int i = 0;
		Permission[] permissions = new Permission[perms != 0 ? Integer.bitCount(perms) : 1];
		if (perms > 0) {
			if ((perms & PERMISSION_READ_VALUE) != 0) {
				permissions[i++] = Permission.READ;
			}
			if ((perms & PERMISSION_EXECUTE_VALUE) != 0) {
				permissions[i++] = Permission.EXECUTE;
			}
			if ((perms & PERMISSION_ENABLE_VALUE) != 0) {
				permissions[i++] = Permission.ENABLE;
			}
			if ((perms & PERMISSION_WRITE_VALUE) != 0) {
				permissions[i++] = Permission.WRITE;
			}
			if ((perms & PERMISSION_ADMIN_VALUE) != 0) {
				permissions[i] = Permission.ADMIN;
			}
		} else {
			permissions[0] = Permission.NONE;
		}
		return permissions;
	}

	/**
	 * The four cumulative sets collapse to a single "X+" label, so 31 gives "Admin+" and 15 gives
	 * "Write+"; any other mix lists each label, so 5 gives ["Read", "Enable"].
	 */
	public String[] getPermissionLabels() {
		String[] labels;

		switch (perms) {
		case PERMISSION_ANY:
			labels = new String[] { Permission.ADMIN.getLabel() + "+" };
			break;
		case PERMISSION_WRITE_VALUE | PERMISSION_ENABLE_VALUE | PERMISSION_EXECUTE_VALUE | PERMISSION_READ_VALUE:
			labels = new String[] { Permission.WRITE.getLabel() + "+" };
			break;
			case PERMISSION_ENABLE_VALUE | PERMISSION_EXECUTE_VALUE | PERMISSION_READ_VALUE:
				labels = new String[] { Permission.ENABLE.getLabel() + "+" };
				break;
		case PERMISSION_EXECUTE_VALUE | PERMISSION_READ_VALUE:
				labels = new String[] { Permission.EXECUTE.getLabel() + "+" };
				break;
			default:
				Permission[] permissions = getPermissions();
				labels = new String[permissions.length];
				int i = 0;
				for (Permission permission : permissions) {
					labels[i++] = permission.getLabel();
				}
				break;
		}
		return labels;
	}

	public ACL addPermission(Permission permission) {
		return addPermissions(permission.getValue());
	}

	/**
	 * ORs raw bits into the current set, so existing permissions are kept and repeated bits change
	 * nothing.
	 */
	public ACL addPermissions(int perms) {
		this.perms |= perms;
		return this;
	}

	public ACL removePermission(Permission permission) {
		int value = permission.getValue();
		if ((perms & value) != 0) {
			perms &= ~value;
		}
	    return this;
	}

	public ACL setPermissions(int value) {
		perms = value;
		return this;
	}

	/**
	 * NONE has no bit to test, so it matches only when no permissions are set at all; testing ANY
	 * is true if any bit is set.
	 */
	public boolean hasPermission(Permission permission) {
		if (permission == Permission.NONE) {
			return perms == 0;
		} else {
			return (perms & permission.getValue()) != 0;
		}
	}

	/**
	 * True if at least one of the given permissions is held, not all of them; for example, perms 8
	 * with (READ, WRITE) gives true, and no arguments gives false.
	 */
	public boolean hasPermission(Permission... perms) {
		int value = 0;
		for (Permission permission : perms) {
			value |= permission.getValue();
		}
		return (this.perms & value) != 0;
	}

	/**
	 * Needs the permission bit and also needs this entry to apply to the user: either it is for
	 * everyone, or the user holds a role named userRole, or the user's name equals userRole.
	 */
	public boolean hasPermission(Permission permission, User user) {
	    return ((perms & permission.getValue()) != 0 && (userRole.equals(Role.EVERYONE_NAME) || user.hasRole(userRole) || user.getName().equals(userRole)));
	}

	public int getValue() {
		return perms;
	}

	@Override
	public int hashCode() {
		return userRole.hashCode() + perms;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof ACL)) return false;
		return compareTo((ACL)obj) == 0;
   }

	@Override
	public int compareTo(ACL that) {
		int i = this.name.compareTo(that.name);
		if (i != 0) {
			return i;
		}
		i = this.userRole.compareTo(that.userRole);
		if (i != 0) {
			return i;
		}
		if (perms == that.perms) {
			return 0;
		}
		return perms < that.perms ? -1 : 1;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(JSON_NAME, this.name.toString());
		json.put(JSON_USER_ROLE, this.userRole);
		JSONArray array = new JSONArray();
		for (Permission permission : getPermissions()) {
			array.put(permission.toString());
		}
		json.put(JSON_PERMISSIONS, array);
		return json;
	}

	@Override
	public ACL fromJSON(JSONObject json) throws JSONException {
		this.name = Name.parse(json.getString(JSON_NAME));
		this.userRole = json.getString(JSON_USER_ROLE);
		JSONArray array = json.getJSONArray(JSON_PERMISSIONS);
		for (int i = 0; i < array.length(); i++) {
			addPermission(Permission.valueOf(array.getString(i).toUpperCase()));
		}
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
	public ProtoACL.ACL.Builder toProto() {
    	ProtoACL.ACL.Builder builder = ProtoACL.ACL.newBuilder();
    	builder.setName(name.toProto());
    	builder.setUserRole(userRole);
    	builder.setPerms(perms);
    	return builder;
	}

	@Override
	public ACL fromProto(byte[] msg) throws InvalidProtocolBufferException {
    	ProtoACL.ACL proto = ProtoACL.ACL.parseFrom(msg);
    	this.name = new Name(proto.getName());
    	this.userRole = proto.getUserRole();
    	this.perms = proto.getPerms();
    	return this;
	}

    @Override
	public String toString() {
    	List<String> l = new ArrayList<String>();
    	l.add(name != null ? name.toString() : "null");
    	l.add(userRole != null ? userRole : "null");
    	for (Permission permission : getPermissions()) {
    		l.add(permission.toString());
    	}
		return StringUtils.join(" ", l);
	}
}
