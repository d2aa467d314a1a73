/*
 * Generic contract whose single method returns a duplicate of type T.
 */
package com.melrelix.core;

public interface Duplicatable<T>
{
	public T duplicate();
}
