/*
 * Helpers over Name paths. Display forms drop a trailing ":suffix" from each segment, and
 * canonical forms collapse repeated slashes and resolve "." and ".." segments as text before the
 * path is parsed again.
 */
package com.melrelix.core;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class NameUtils
{
	public static boolean hasDisplayName(Name name)
	{
		return hasDisplayName(name.toString());
	}

	public static boolean hasDisplayName(String name)
	{
		return name.contains(":");
	}

	public static String getDisplayName(Name name)
	{
		StringBuilder sb = new StringBuilder();
		// Splitting starts after the first character, so "/a:1/b" yields the segments "a:1" and
		// "b" and the result "/a/b".
		for (String s : name.toString().substring(1).split("\\/"))
			sb.append('/').append(getDisplayName(s));
		return sb.toString();
	}

	public static String getDisplayName(String name)
	{
		String value = name;
		int i;
		// Cuts at the last colon only when text follows it: "x:y:z" gives "x:y", while "abc:" and
		// "abc" come back unchanged.
		return (i = value.lastIndexOf(":") + 1) > 0 && i < value.length() ? value.substring(0, (i - 1))
				: value;
	}

	public static Name getCanonicalName(Name name)
	{
		try
		{
			return new Name(getCanonicalPath(name.getPath()));
		}
		catch (URISyntaxException e)
		{
		}
		return name;
	}

	public static String getCanonicalPath(String path)
	{
		if (path.contains("//"))
			path = path.replaceAll("//+", "/");
		// Tokens are rebuilt only when a dot segment is present; ".." pops the previous token and
		// is dropped at the top, so "/a/./b/../c" gives "/a/c" and "/.." gives "/".
		if ((path.contains("/./")) || (path.endsWith("/.")) || (path.contains("/../")) || (path.endsWith("/..")))
		{
			List<String> tokens = new ArrayList();
			for (String token : path.split("/"))
				if ((token.length() != 0) && (!token.equals(".")))
					if (token.equals(".."))
					{
						int i = tokens.size() - 1;
						if (i >= 0)
							tokens.remove(i);
					}
					else
					{
						tokens.add(token);
					}
			path = "/" + StringUtils.join("/", tokens);
		}

		return path;
	}
}
