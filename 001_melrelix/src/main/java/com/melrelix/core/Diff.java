/*
 * Contract for describing the differences between two objects of one type as JSON, plus a helper
 * that compares one pair of values.
 */
package com.melrelix.core;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Diff<T extends Diff<T>>
{
	public JSONObject diff(T that);

	public static JSONArray diff(Object thisValue, Object thatValue)
	{
		JSONArray diff = new JSONArray();
		// The result is empty when both values are null or equal. Otherwise it holds [this, that]
		// as strings, with "" for a null side: (3, null) gives ["3", ""].
		if(thisValue!=null)
			if(thatValue!=null)
			{
				if(!thisValue.equals(thatValue))
				{
					diff.put(thisValue.toString());
					diff.put(thatValue.toString());
				}
			}
			else
			{
				diff.put(thisValue.toString());
				diff.put("");
			}
		else
			if(thatValue!=null)
			{
				diff.put("");
				diff.put(thatValue.toString());
			}
		return diff;
	}
}
