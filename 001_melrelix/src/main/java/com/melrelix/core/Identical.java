/*
 * Generic contract: one boolean method testing this object against another T.
 */
package com.melrelix.core;

public interface Identical<T>
{
	public boolean identical(T that);
}
