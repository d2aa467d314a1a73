/*
 * Abstract description of a property definition, identified by name and type. By default a
 * definition accepts any value unchanged, allows unsetting and applies in every scope, and
 * subclasses override these as needed.
 */
package com.melrelix.core.property;

import com.melrelix.core.Property;
import com.melrelix.core.Property.Type;

public abstract class Schema
{
	public enum Scope
	{
		GROUP,
		JOB,
		ALL
		;
		
		public boolean inScope(Scope that) {
			// ALL on either side matches anything; otherwise the scopes must be equal, so GROUP
			// against JOB is false.
			return (this == ALL || that == ALL)
				? true
				: this == that;
		}
	}
	
	public abstract String getName();
	public abstract Type getType();
	
	public final String getKey() {
		return getKey(getType(), getName());
	}
	
	public final static String getKey(String name) {
		return getKey(Type.DEFAULT, name);
	}
	
	public final static String getKey(Property property) {
		return getKey(property.getType(), property.getName());
	}
	
	public final static String getKey(Type type, String name) {
		// Builds the key as "tag name"; a null type uses the DEFAULT tag, matching the
		// one-argument form.
		return String.format("%s %s", (type != null ? type.getTag() : Type.DEFAULT.getTag()), name);
	}
	
	public Scope getScope() {
		return Scope.ALL;
	}
	
	public String getValueMessage() {
		return null;
	}
	
	public boolean inScope(Scope scope) {
		return getScope().inScope(scope);
	}
	
	public boolean isValid(String value) {
		return true;
	}
	
	public String normalise(String value) {
		return value;
	}
	
	public boolean canUnset() {
		return true;
	}
}
