/*
 * Converts between org.json objects and YAML via SnakeYAML, compares JSON by its serialised text,
 * and prunes JSON trees down to chosen property names. YAML output is made by loading the JSON
 * text as YAML and dumping it again. YAML input is loaded with SafeConstructor and turned
 * recursively from maps and lists into JSONObjects and JSONArrays. Filtering walks objects and
 * arrays together, keeps a named property with its whole value, and drops branches that end up
 * empty.
 */
package com.melrelix.core;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class JSONUtils
{
	public static String toYAML(JSONObject json)
	{
		return toYAML(json, false);
	}

	public static String toYAML(JSONObject json, boolean prettyFlow)
	{
		DumperOptions options = new DumperOptions();
		options.setPrettyFlow(prettyFlow);
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return toYAML(json, options);
	}

	public static String toYAML(JSONObject json, DumperOptions options)
	{
		Yaml yaml = new Yaml(options);
		// The indented JSON text is loaded as plain maps and lists, which are then dumped in the
		// chosen style.
		return yaml.dump(yaml.load(json.toString(2)));
	}

	public static JSONObject fromYAML(String yaml)
	{
		// An empty document yields null. A top-level list or scalar makes the cast throw
		// ClassCastException.
		return (JSONObject) parseYAML((Object) new Yaml(new SafeConstructor()).load(yaml));
	}

	public static JSONObject fromYAML(InputStream yaml)
	{
		return (JSONObject) parseYAML((Object) new Yaml(new SafeConstructor()).load(yaml));
	}

	public static boolean equals(JSON obj1, JSON obj2)
	{
		return compare(obj1, obj2)==0;
	}

	public static boolean equals(JSONObject json1, JSONObject json2)
	{
		return compare(json1, json2)==0;
	}

	public static int compare(JSON obj1, JSON obj2)
	{
		return compare(obj1.toJSON(), obj2.toJSON());
	}

	/**
	 * Two objects count as equal only when their toString output matches character for character.
	 */
	public static int compare(JSONObject json1, JSONObject json2)
	{
		return json1.toString().compareTo(json2.toString());
	}

	@SuppressWarnings("unchecked")
	private static Object parseYAML(Object obj)
	{
		if(obj instanceof Map)
			return parseYAML((Map<String, Object>) obj);
		else if(obj instanceof List)
			return parseYAML((List) obj);
		else
			return obj;
	}

	private static JSONObject parseYAML(Map<String, Object> yaml)
	{
		JSONObject json = new JSONObject();
		// Keys are turned into strings, so a YAML key 1 becomes "1".
		for(Map.Entry<?, ?> entry: ((Map<?, ?>) yaml).entrySet())
			json.put(String.valueOf(entry.getKey()), parseYAML(entry.getValue()));
		return json;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray parseYAML(List yaml)
	{
		JSONArray json = new JSONArray();
		for(Object obj: (List<Object>) yaml)
			json.put(parseYAML(obj));
		return json;
	}

	public static JSONObject filter(JSONObject json, Set<String> properties)
	{
		// An empty property set disables filtering and returns the same object, not a copy.
		if(properties.isEmpty())
			return json;
		JSONObject jsonFiltered = new JSONObject();
		for(String property: json.keySet())
		{
			Object obj = json.get(property);
			// A matching property keeps its full value, and non-matching scalars are dropped.
			// Example: {"a":{"b":1,"c":2},"d":3} filtered by {"b"} gives {"a":{"b":1}}.
			if(properties.contains(property))
				jsonFiltered.put(property, obj);
			else
				if(obj instanceof JSONObject)
				{
					JSONObject jsonObject = filter((JSONObject) obj, properties);
					if(jsonObject.length()>0)
						jsonFiltered.put(property, jsonObject);
				}
				else if(obj instanceof JSONArray)
				{
					JSONArray jsonArray = filter((JSONArray) obj, properties);
					if(jsonArray.length()>0)
						jsonFiltered.put(property, jsonArray);
				}
		}
		return jsonFiltered;
	}

	public static JSONArray filter(JSONArray json, Set<String> properties)
	{
		if(properties.isEmpty())
			return json;
		JSONArray jsonFiltered = new JSONArray();
		// Scalars inside an array are always dropped, and only non-empty filtered objects and
		// arrays remain, so element positions can shift.
		for(Object obj: json)
		{
			if(obj instanceof JSONObject)
			{
				JSONObject jsonObject = filter((JSONObject) obj, properties);
				if(jsonObject.length()>0)
					jsonFiltered.put(jsonObject);
			}
			else if(obj instanceof JSONArray)
			{
				JSONArray jsonArray = filter((JSONArray) obj, properties);
				if(jsonArray.length()>0)
					jsonFiltered.put(jsonArray);
			}
		}
		return jsonFiltered;
	}
}
