/*
 * Static network helpers: host-name lookup and caching, parsing of host:port strings and URIs,
 * query-string building and parsing, URL encoding, local-address detection, and reachability
 * checks by an external ping command or a TCP connect. The default host and port live in mutable
 * static fields read by parseInetSocketAddress. The ping command and timeout are read from
 * configuration once when the class loads, while the reachable port and timeout are read on every
 * call. Many failures are logged and turned into null, empty or false results; the URI and address
 * parsers throw IllegalArgumentException instead.
 */
package com.melrelix.core;

import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.logging.log4j.Logger;

public class NetUtils
{
	static final Logger logger = LogUtils.getLogger(NetUtils.class);

	public static final String CHARSET = "UTF-8";
	public static final String ECHO_HOST = "example.com";

	public static final String ECHO_DOMAIN = ".example.com";
	public static final String SCHEME_FILE = "file";

	/**
	 * The command that pings an address, given as its only argument. It is run without a shell.
	 */
	@StringConfig.Annotation(defaultValue = "ping -c 1 %s", startup = true)
	public static final String CONFIG_PING_COMMAND = "MELRELIX_PING_COMMAND";

	/**
	 * How long a ping may take before the address counts as unreachable.
	 */
	@PeriodConfig.Annotation(defaultValue = "5 seconds", startup = true)
	public static final String CONFIG_PING_TIMEOUT = "MELRELIX_PING_TIMEOUT";

	/**
	 * The TCP port a host must accept connections on to be reachable, by default ssh's.
	 */
	@IntegerConfig.Annotation(defaultValue = 22, minValue = 1, maxValue = 65535)
	public static final String CONFIG_HOST_REACHABLE_PORT = "melrelix.host.reachable.port";

	/**
	 * How long the connection to a host may take before it counts as unreachable.
	 */
	@PeriodConfig.Annotation(defaultValue = "5 seconds", minUnit = Period.Unit.MILLISECOND)
	public static final String CONFIG_HOST_REACHABLE_TIMEOUT = "melrelix.host.reachable.timeout";

	private static String defaultHostName = "localhost";
	private static int defaultPort = 0;

	static final java.util.regex.Pattern regexHostName = java.util.regex.Pattern.compile(".+//(.+?)[:/].*");
	/**
	 * Host and port are both optional: "h:80" sets both, ":80" keeps the default host, "h" keeps
	 * the default port, and "" keeps both defaults.
	 */
	static final java.util.regex.Pattern regexInetSocketAddress = java.util.regex.Pattern
			.compile("([^:]+)?(:([0-9]+))?");

	/**
	 * Read once at class load, so later configuration changes do not reach ping.
	 */
	private static final String pingCommand = (String) Configs.get("MELRELIX_PING_COMMAND");
	private static final Period pingTimeout = (Period) Configs.get("MELRELIX_PING_TIMEOUT");

	/**
	 * Filled lazily by getLocalAddresses and never rebuilt afterwards.
	 */
	private static Set<InetAddress> localAddresses = null;

	/**
	 * Cached by getHostName, including the "unknown" fallback, so a failed lookup is not retried.
	 */
	private static String hostName = null;

	public static String getHostName()
	{
		if (NetUtils.hostName == null)
			try
			{
				NetUtils.hostName = InetAddress.getLocalHost().getHostName().toLowerCase();
			}
			catch (UnknownHostException e)
			{
				Localise.logError(Localise.logger, e, "could not get host name", new Object[0]);
				NetUtils.hostName = "unknown";
			}
		return NetUtils.hostName;
	}

	public static String getUnqualifiedHostName()
	{
		return getUnqualifiedHostName(getHostName());
	}

	/**
	 * "build.corp.lan" gives "build"; a name without a dot is returned as is, and on Mac OS X a
	 * name ending in ".local" is kept whole.
	 */
	public static String getUnqualifiedHostName(String hostName)
	{
		int i = hostName.indexOf('.');
		if (i < 0)
			return hostName;
		if ((Program.getOs() == Program.OS.MACOSX) && (hostName.endsWith(".local")))
			return hostName;

		return hostName.substring(0, i);
	}

	static String getDefaultHostName()
	{
		return defaultHostName;
	}

	public static void setDefaultHostName(String hostName)
	{
		defaultHostName = hostName;
	}

	static int getDefaultPort()
	{
		return defaultPort;
	}

	public static void setDefaultPort(int port)
	{
		defaultPort = port;
	}

	/**
	 * The pattern admits only digits after the colon, so a parse failure here means the number
	 * overflows an int, e.g. "h:99999999999"; that case is rethrown as IllegalArgumentException.
	 */
	public static InetSocketAddress parseInetSocketAddress(String value)
	{
		String hostname = defaultHostName;
		int port = defaultPort;
		Matcher m = regexInetSocketAddress.matcher(value);
		if (!m.matches())
			throw new IllegalArgumentException(Localise.format("%s is not a valid address", new Object[]
			{ value }));
		if (m.group(1) != null)
			hostname = m.group(1);
		if (m.group(3) != null)
			try
			{
				port = Integer.parseInt(m.group(3));
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException(Localise.format("%s in %s is not a valid port", new Object[]
				{ m.group(3), value }));
			}
		return new InetSocketAddress(hostname, port);
	}

	public static URI parseURI(String value)
	{
		try
		{
			return new URI(value);
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A value with no scheme gets one prepended: "/tmp/x" with default "file" becomes
	 * "file:/tmp/x".
	 */
	public static URI parseURI(String value, String defaultScheme)
	{
		try
		{
			URI uri = new URI(value);
			if (uri.getScheme() == null)
				uri = new URI(defaultScheme + ":" + value);
			return uri;
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The old scheme must be followed by a colon, so "old:/a" becomes "new:/a" while "older:/a" is
	 * parsed unchanged.
	 */
	public static URI parseURI(String value, String oldScheme, String newScheme)
	{
		// only the leading scheme is replaced
		return value.startsWith(oldScheme + ":") ? parseURI(newScheme + value.substring(oldScheme.length()))
				: parseURI(value);
	}

	/**
	 * When URI leaves the host null, it is taken from the text with regexHostName; if that pattern
	 * also fails, null is returned.
	 */
	public static String getHost(URI url)
	{
		String host = url.getHost();
		if (host == null)
		{
			Matcher m = regexHostName.matcher(url.toString());
			if (m.matches())
				host = m.group(1);
		}
		return host;
	}

	public static String getHost(URL url)
	{
		return url.getHost();
	}

	/**
	 * The part after the first "@" is checked as a host; a missing "@" or a null address gives
	 * false.
	 */
	public static boolean isEchoEmail(String email)
	{
		if (email == null)
			return false;
		int i;
		return ((i = email.indexOf("@")) + 1 > 0) && (isEchoHost(email.substring(i + 1)));
	}

	/**
	 * Matching ignores case and needs an exact host or a dot before the suffix, so
	 * "Mail.Example.com" matches and "notexample.com" does not; a null host is treated as empty
	 * and gives false.
	 */
	public static boolean isEchoHost(String host)
	{
		String normalized = host != null ? host.toLowerCase() : "";
		return (normalized.equals("example.com")) || (normalized.endsWith(".example.com"));
	}

	public static boolean isEchoHost(URI url)
	{
		return isEchoHost(getHost(url));
	}

	public static boolean isEchoHost(URL url)
	{
		return isEchoHost(getHost(url));
	}

	/**
	 * Keys and values are URL-encoded and pairs joined by "&" in the map's iteration order, so the
	 * order depends on the map implementation passed in.
	 */
	public static String getParameterString(Map<String, String> values)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String name : values.keySet())
		{
			if (++i > 1)
				sb.append('&');
			sb.append(encode(name)).append('=').append(encode(values.get(name)));
		}
		return sb.toString();
	}

	/**
	 * Each pair splits at its first "=", so "a=b=c" maps "a" to "b=c"; a bare key maps to "", a
	 * repeated key keeps its last value, and a null or empty query gives an empty map.
	 */
	public static Map<String, String> parseQuery(String query)
	{
		Map params = new HashMap();
		if (!StringUtils.isNullOrEmpty(query))
			for (String param : query.split("&"))
			{
				int i = param.indexOf('=');
				if (i < 0)
					params.put(decode(param), "");
				else
					params.put(decode(param.substring(0, i)), decode(param.substring(i + 1)));
			}
		return params;
	}

	public static Map<String, String> parseQuery(URI url)
	{
		return parseQuery(getQuery(url));
	}

	public static Map<String, String> parseQuery(URL url)
	{
		return parseQuery(getQuery(url));
	}

	/**
	 * Removes "?" plus the query text from the string form; if the result no longer parses, the
	 * error is logged and the original URI is returned.
	 */
	public static URI stripQuery(URI url)
	{
		String query = getQuery(url);
		if (query != null)
			try
			{
				return new URI(url.toString().replace("?" + query, ""));
			}
			catch (URISyntaxException e)
			{
				Localise.logError(logger, "could not strip query from - %s - %s", new Object[]
				{ url.toString(), e.getMessage() });
				return url;
			}
		return url;
	}

	public static URL stripQuery(URL url)
	{
		String query = getQuery(url);
		if (query != null)
			try
			{
				return new URL(url.toString().replace("?" + query, ""));
			}
			catch (MalformedURLException e)
			{
				Localise.logError(logger, "could not strip query from - %s - %s", new Object[]
				{ url.toString(), e.getMessage() });
				return url;
			}
		return url;
	}

	/**
	 * Works on the string form, so the query keeps its percent-encoding and ends before any "#":
	 * "h:/p?a=1#f" gives "a=1", and a URI without "?" gives null.
	 */
	public static String getQuery(URI url)
	{
		if (url != null)
		{
			String urlString = url.toString();
			int queryStart = urlString.indexOf("?") + 1;
			if (queryStart > 0)
			{
				int queryEnd = urlString.indexOf("#", queryStart);
				if (queryEnd > queryStart)
					return urlString.substring(queryStart, queryEnd);

				return urlString.substring(queryStart);
			}
		}

		return null;
	}

	public static String getQuery(URL url)
	{
		return url != null ? url.getQuery() : null;
	}

	/**
	 * The port is appended only when it is positive, and the host is lowercased.
	 */
	public static String toString(InetSocketAddress socket)
	{
		return socket.getPort() > 0 ? socket.getHostName().toLowerCase() + ":" + socket.getPort()
				: socket.getHostName().toLowerCase();
	}

	public static String decode(String value)
	{
		try
		{
			// The checked exception is required because the charset is named by a string; if it is
			// thrown, an empty string is returned.
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Localise.logError(logger, "decoding - %s - %s", new Object[]
			{ value, e.getMessage() });
			return "";
		}
	}

	public static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Localise.logError(logger, "encoding - %s - %s", new Object[]
			{ value, e.getMessage() });
			return "";
		}
	}

	public static String decodeBraces(String value)
	{
		// Only braces and spaces are handled, so "{x} y" encodes to "%7Bx%7D%20y"; null becomes
		// the empty string in both directions.
		return value != null ? value.replace("%7B", "{").replace("%7D", "}").replace("%20", " ") : "";
	}

	public static String encodeBraces(String value)
	{
		return value != null ? value.replace("{", "%7B").replace("}", "%7D").replace(" ", "%20") : "";
	}

	public static String appendPath(URI uri, String path)
	{
		String result = uri.toString();
		int i;
		if ((i = result.indexOf('?')) >= 0)
			result = result.substring(0, i);
		if ((i = result.indexOf('#')) >= 0)
			result = result.substring(0, i);
		if ((result.endsWith("/")) && (path.startsWith("/")))
			result = result + path.substring(1);
		else
			result = result + path;
		return result;
	}

	/**
	 * Built on first call and cached even if interface enumeration fails part-way; the cached set
	 * itself is returned, not a copy.
	 */
	public static Set<InetAddress> getLocalAddresses()
	{
		if (localAddresses == null)
		{
			localAddresses = new HashSet();
			try
			{
				Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements())
				{
					Enumeration addresses = ((NetworkInterface) interfaces.nextElement()).getInetAddresses();
					while (addresses.hasMoreElements())
					{
						localAddresses.add((InetAddress) addresses.nextElement());
					}
				}
			}
			catch (SocketException e)
			{
				Localise.logError(logger, "unexpected error getting network interfaces - %s",
						new Object[]
						{ e.getMessage() });
			}
		}

		return localAddresses;
	}

	/**
	 * A loopback address counts as local even when it is not among the enumerated interface
	 * addresses; an unresolvable name throws.
	 */
	public static boolean isLocalHost(String hostName) throws UnknownHostException
	{
		InetAddress address = InetAddress.getByName(hostName);
		return (getLocalAddresses().contains(address)) || (address.isLoopbackAddress());
	}

	/**
	 * A URI without a host gives false; a NullPointerException during the check is swallowed
	 * quietly, and other exceptions are logged before false is returned.
	 */
	public static boolean isLoopbackAddress(URI uri)
	{
		String hostName = uri.getHost();
		if (hostName != null)
			try
			{
				return new InetSocketAddress(hostName, 0).getAddress().isLoopbackAddress();
			}
			catch (NullPointerException e)
			{
			}
			catch (Exception e)
			{
				Localise.logError(logger,
						"unexpected exception confirming if %s is a loopback address - %s", new Object[]
						{ uri.getHost(), e.getMessage() });
			}
		return false;
	}

	public static boolean ping(InetAddress address)
	{
		return ping(address, pingTimeout);
	}

	public static boolean ping(InetAddress address, Period timeout)
	{
		// The host address fills the format's placeholder and the command is split into arguments,
		// so no shell parses it.
		String command = String.format(pingCommand, new Object[]
		{ address.getHostAddress() });
		try
		{
			Process ping = new ProcessBuilder(StringUtils.split(command)).start();
			// Exit status 0 means reachable; if the process outlives the timeout it is destroyed
			// and false is returned, as it is when the command cannot start or the wait is
			// interrupted.
			if (ping.waitFor(timeout.getMilliseconds(), TimeUnit.MILLISECONDS))
				return ping.exitValue() == 0;
			ping.destroy();
		}
		catch (IOException e)
		{
			Localise.logError(logger, e, "unexpected error executing command - %1$s",
					new Object[]
					{ command });
		}
		catch (InterruptedException e)
		{
			Localise.logWarn(logger, "unexpectedly interrupted executing command - %1$s",
					new Object[]
					{ command });
		}return false;
	}

	private static int getReachablePort()
	{
		return ((Integer) Configs.get("melrelix.host.reachable.port")).intValue();
	}

	private static int getReachableTimeout()
	{
		// The configured period in milliseconds is narrowed to an int, the type Socket.connect
		// takes for its timeout.
		return (int) ((Period) Configs.get("melrelix.host.reachable.timeout")).getMilliseconds();
	}

	/**
	 * A host name that cannot be resolved is logged as a warning and counts as unreachable.
	 */
	public static boolean isReachable(String hostName)
	{
		try
		{
			return isReachable(InetAddress.getByName(hostName), getReachablePort(),
					getReachableTimeout());
		}
		catch (UnknownHostException e)
		{
			Localise.logWarn(logger,
					"unexpected exception in isReachable(%1$s) - %2$s", new Object[]
							{ hostName, e.getMessage() });
		}return false;
	}

	public static boolean isReachable(InetAddress address)
	{
		return isReachable(address, getReachablePort(), getReachableTimeout());
	}

	/**
	 * Reachable means a TCP connect to the port finishes within the timeout; any IOException,
	 * including a timeout or a refusal, gives false, and try-with-resources closes the socket in
	 * every case.
	 */
	public static boolean isReachable(InetAddress address, int port, int timeout)
	{
		try
		{
			try (Socket soc = new Socket())
			{
				soc.connect(new InetSocketAddress(address, port), timeout);
				return true;
			}
		}
		catch (IOException ex)
		{
		}
		return false;
	}
}
