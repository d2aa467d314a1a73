package com.melrelix.core;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implemented by types that can be written to and read from a JSONObject. T is the concrete
 * type, so fromJSON can return it.
 */
public interface JSON<T>
{
	public JSONObject toJSON();

	/**
	 * Reads this object from json and returns it.
	 */
	public T fromJSON(JSONObject json);

	/**
	 * Builds an array of the values as strings, as Diff.diff does, e.g. [before, after]. A null
	 * value becomes JSON null.
	 */
	public static JSONArray array(Object... values)
	{
		JSONArray array = new JSONArray();
		for (Object value : values)
			array.put((value != null) ? value.toString() : JSONObject.NULL);
		return array;
	}

	/**
	 * The array of the elements of a collection, e.g. the lines of a list.
	 */
	public static JSONArray array(Collection<?> values)
	{
		return array(values.toArray());
	}
}
