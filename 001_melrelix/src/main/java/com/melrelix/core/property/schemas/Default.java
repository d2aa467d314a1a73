/*
 * Describes a property schema whose name is the empty string and whose type is DEFAULT.
 */
package com.melrelix.core.property.schemas;

import com.melrelix.core.Property;
import com.melrelix.core.property.Schema;

public class Default extends Schema {
    @Override public String        getName()     { return ""; }
    @Override public Property.Type getType()     { return Property.Type.DEFAULT; }
}
