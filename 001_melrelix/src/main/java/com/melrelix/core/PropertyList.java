/*
 * Merges properties from a working group and the groups it inherits from into one name-sorted
 * list, keeping the most specific definition of each name. It then filters them by type and
 * renders them as a table. The default type starts as VARIABLE and the supported types as every
 * type; both shape what getProperties and asTable return.
 */
package com.melrelix.core;

import com.melrelix.core.security.ACL;
import com.melrelix.core.security.UserACLValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PropertyList {

    private UserACLValidator aclValidator;

    private Name workingName;

    /**
     * A TreeMap keyed by property name, so listings and table rows come out in name order.
     */
    private Map<String, Property> properties;

    /**
     * Set once any inherited property is stored; asTable adds a Group column only then.
     */
    private boolean containsInherited;

    private Property.Type defaultType;

    private Set<Property.Type> supportedTypes;


    public PropertyList(Name workingName, UserACLValidator aclValidator) {
        this.properties = new TreeMap<>();
        this.containsInherited = false;
        this.defaultType = Property.Type.VARIABLE;
        this.supportedTypes = new HashSet<>();
        this.workingName = workingName;
        this.aclValidator = aclValidator;

        // Support all types by default, these can be removed using the setSupportedTypes method
        Collections.addAll(this.supportedTypes, Property.Type.values());
    }


    public PropertyList setDefaultType(Property.Type type) {
        this.defaultType = type;
        return this;
    }

    public PropertyList setSupportedTypes(Collection<Property.Type> types) {
        this.supportedTypes.clear();
        this.supportedTypes.addAll(types);
        return this;
    }

    public PropertyList addSupportedType(Property.Type type) {
        this.supportedTypes.add(type);
        return this;
    }

    public PropertyList addProperties(Collection<Property> properties) {
        for (Property property : properties) {
            addProperty(property);
        }
        return this;
    }

    /**
     * A property with no group or with the working name is local and always replaces an existing
     * entry. An inherited one is skipped when the existing entry has no group, has the same group,
     * or has a group the new one contains.
     */
    public PropertyList addProperty(Property property) {
        String name = property.getName();
        Name group = property.getGroup();
        boolean inherited = (group != null && !group.equals(this.workingName));

        if (inherited) {
            // Skip adding property if it already exists with a group that is related to (and perhaps more specific than)
            // the group associated with this property - properties are always added with more specific groups taking
            // precedence over less specific groups.
            Property existing = this.properties.get(name);
            if (existing != null) {
                Name existingGroup = existing.getGroup();

                if (existingGroup == null || existingGroup.equals(group) || group.contains(existingGroup)) {
                    return this;
                }
            }
        }

        this.properties.put(name, property);
        if (inherited) {
            this.containsInherited = true;
        }

        return this;
    }

    /**
     * Each type is resolved through defaultType first, so a DEFAULT property counts as VARIABLE
     * unless that was changed. A supported UNSET property is listed only when it has no group. A
     * new list is built on every call.
     */
    public Collection<Property> getProperties() {
        List<Property> list = new ArrayList<>();

        for (Property property : this.properties.values()) {
            Property.Type propertyType = property.getType(this.defaultType);

            if (this.supportedTypes.contains(propertyType)) {
                if (propertyType != Property.Type.UNSET || property.getGroup() == null) {
                    list.add(property);
                }

            } else if (propertyType == Property.Type.SYSTEM && property.getGroup() == null) {
                // Unsupported system properties are still included when they have no group
                list.add(property);
            }
        }

        return list;
    }

    /**
     * Unlike getProperties, this and getProperty read the raw map, so they also see entries whose
     * type is filtered out of the listing.
     */
    public boolean hasProperty(String name) {
        return this.properties.containsKey(name);
    }

    public boolean isEmpty() {
        return this.properties.isEmpty();
    }

    public Property getProperty(String name) {
        return this.properties.get(name);
    }

    public TableFormatter asTable() {
        return asTable(true);
    }

    /**
     * A secret value is shown only when the user has WRITE on the property's group, or on the
     * working name for ungrouped ones; otherwise the mask appears. The group cell is filled only
     * for groups other than the working name.
     */
    public TableFormatter asTable(boolean includeGroup) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("Type"), Localise.format("Name"), Localise.format("Value"));
        table.alignColumn(0, TableFormatter.Column.Align.RIGHT);

        if (this.containsInherited && includeGroup) {
            table.addColumn(Localise.format("Group"));
        }

        for (Property property : getProperties()) {
            table.startRow();

            Name group = property.getGroup();
            Property.Type type = property.getType(this.defaultType);

            boolean showSecrets = false;

            if (property.isSecret()) {
                table.addValue(Localise.format("secret %s", type.getLabel()));
                showSecrets =
                    this.aclValidator.hasPermission((group != null ? group : this.workingName), ACL.Permission.WRITE);
            } else {
                table.addValue(type.getLabel());
            }

            String name = property.getName();
            table.addValue(name);

            table.addValue(property.getValue(showSecrets));

            if (includeGroup && group != null && !group.equals(this.workingName)) {
                table.addValue(group);
            }
        }

        return table;
    }
}
