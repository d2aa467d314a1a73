/*
 * Defines the group-scoped job mode property. A value is valid when it names a Job.Mode constant
 * other than ENABLED. It is stored lowercased and cannot be unset.
 */
package com.melrelix.core.property.schemas;

import com.melrelix.core.Localise;
import com.melrelix.core.Property;
import com.melrelix.core.job.Job;
import com.melrelix.core.property.Schema;

/**
 * A Property schema for the job mode property and its possible values
 *
 * @see com.melrelix.core.property.Schema
 */
public class JobMode extends Schema {
    public static String NAME = ":job-mode";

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
        return Scope.GROUP;
    }

    @Override
    public boolean isValid(String value) {
        try
        {
            // valueOf needs the exact upper-case constant name, so the input is upper-cased first;
            // an unknown name throws IllegalArgumentException, which counts as invalid.
            return Job.Mode.valueOf(value.toUpperCase()) != Job.Mode.ENABLED;
        }
        catch (IllegalArgumentException ex)
        {
            return false;
        }
    }

    @Override
    public String getValueMessage() {
        return Localise.format("Value must be 'bypass' or 'disabled'");
    }

    @Override
    public String normalise(String value) {
        return value.toLowerCase();
    }

    @Override
    public boolean canUnset() {
        return false;
    }
}
