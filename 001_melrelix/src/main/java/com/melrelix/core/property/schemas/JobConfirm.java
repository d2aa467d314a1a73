/*
 * Defines the job confirmation property. It is a system property that applies in every scope,
 * accepts only 'enabled' or 'disabled' in any letter case, and may be unset.
 */
package com.melrelix.core.property.schemas;

import com.melrelix.core.Localise;
import com.melrelix.core.Property;
import com.melrelix.core.property.Schema;

/**
 * A Property schema for the job confirmation property
 *
 * @see com.melrelix.core.property.Schema
 */
public class JobConfirm extends Schema {
    public static final String NAME     = ":job-confirm";

    public static final String ENABLED  = "enabled";
    public static final String DISABLED = "disabled";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Property.Type getType() {
        return Property.Type.SYSTEM;
    }

    @Override
    public Scope getScope() {
        return Scope.ALL;
    }

    @Override
    public boolean isValid(String value) {
        // A null value becomes the empty string, which matches neither constant, so null is
        // rejected without throwing; 'Enabled' passes once lowercased.
        String v = value != null ? value.toLowerCase() : "";
        return v.equals(DISABLED) || v.equals(ENABLED);
    }

    @Override
    public String getValueMessage() {
        return Localise.format("Value cannot be empty");
    }

    @Override
    public boolean canUnset() {
        return true;
    }

}
