/*
 * Gathers the properties a named item inherits from its parent group so that template values can
 * be looked up and expanded. The constructor fills a name-keyed map once. It wraps each property
 * with whether the user holds WRITE permission on that property's group, then gives the map and a
 * timestamp to a VariableFormatter. getTemplateValue reads only TEMPLATE entries from that map.
 */
package com.melrelix.core;

import com.melrelix.core.job.VariableFormatter;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.UserACLValidator;
import com.melrelix.messaging.CommandConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class PropertyDefaults {

    private UserACLValidator aclValidator;

    private PropertyValidator propertyValidator;

    private Name name;

    private TimeZone timeZone;

    private Map<String, Property> properties;

    private VariableFormatter formatter;


    /**
     * Copy of a property that also records whether its secret value may be shown to the current
     * user.
     */
    public static class Property extends com.melrelix.core.Property {

        private boolean showSecrets;

        public Property() {
        }

        public Property(Property property) {
            this(property, property.showSecrets);
        }

        public Property(com.melrelix.core.Property property, boolean showSecrets) {
            super(property);
            this.showSecrets = showSecrets;
        }

        public boolean showSecrets() {
            return this.showSecrets;
        }

        /**
         * Uses the hash of the runtime class name rather than the base MESSAGE_TYPE, so the
         * wrapper is tagged by its own class.
         */
        @Override
        public int getMessageType() {
            return getClass().getName().hashCode();
        }
    }


    public PropertyDefaults(CommandConnection connection, TimeZone timeZone, Name name) {
        this.name = name;
        this.timeZone = timeZone;

        this.aclValidator = connection.getACLValidator();
        this.propertyValidator = PropertyValidator.getInstance(connection.getHazelcast());
        this.properties = new HashMap<>();

        // The root has no parent and gets an empty map. A top-level item reads from Name.ROOT, and
        // anything deeper reads from its own group.
        if (!name.equals(Name.ROOT)) {
            Name group = name.isRootGroup() ? Name.ROOT : name.getGroup();
            for (com.melrelix.core.Property property : this.propertyValidator.getProperties(group, true)) {
                // UNSET entries are dropped, and a later property with the same name replaces an
                // earlier one.
                if (property.getType() != com.melrelix.core.Property.Type.UNSET) {
                    this.properties.put(property.getName(),
                                        new Property(property,
                                                     this.aclValidator.hasPermission(property.getGroup(),
                                                                                     ACL.Permission.WRITE)));
                }
            }
        }

        // The formatter receives this map and a timestamp taken once here rather than on each
        // expansion.
        this.formatter = new VariableFormatter(this.properties, timeZone, System.currentTimeMillis());
    }

    public Name getName() {
        return this.name;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public Map<String, Property> getProperties() {
        return this.properties;
    }

    public boolean hasTemplateValue(String name) {
        return getTemplateValue(name, null, false) != null;
    }

    public String getTemplateValue(String name) {
        return getTemplateValue(name, null, true);
    }

    public String getTemplateValue(String name, boolean expand) {
        return getTemplateValue(name, null, expand);
    }

    public String getTemplateValue(String name, String defaultValue) {
        return getTemplateValue(name, defaultValue, true);
    }

    /**
     * Only TEMPLATE entries count; a missing name or another type returns defaultValue.
     * hasTemplateValue relies on this by passing null and skipping expansion.
     */
    public String getTemplateValue(String name, String defaultValue, boolean expand) {
        Property property = this.properties.get(name);
        if (property != null && property.getType() == com.melrelix.core.Property.Type.TEMPLATE) {
            return expand ? this.formatter.expand(property.getValue()) : property.getValue();
        }
        return defaultValue;
    }
}
