/*
 * Expands placeholders of the form {{ name options }} in strings. The instance expand first looks
 * the name up among the held properties and expands property values recursively, up to a fixed
 * depth. Otherwise it falls back to built-in values taken from the job, the triggering status, the
 * clock time and the time zone. The static expand fills names from a plain string map, but leaves
 * built-in runtime names and unknown names as their original placeholder text, so a later instance
 * expansion can resolve them. insert places a new placeholder into text without splitting an
 * existing one.
 */
package com.melrelix.core.job;

import com.melrelix.core.FileUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class VariableFormatter
{	
	final static Logger logger = LogUtils.getLogger(VariableFormatter.class);
	
	/**
	 * offsetPattern matches a leading signed amount and unit such as "+2d " or "-30m", capturing
	 * trailing whitespace in group 4 so formatTimestamp can tell whether the offset stands alone.
	 * randomPattern accepts one number (the maximum) or two numbers separated by whitespace
	 * (minimum and maximum).
	 */
	private static final Pattern offsetPattern = Pattern.compile("^([-+])(\\d+)([smhdMy])(\\s*)"),
		randomPattern = Pattern.compile("(\\d+)(\\s+(\\d+))?");
		
	/**
	 * Group 1 is the name, matched lazily so it stops before the options or the braces; group 3
	 * holds the options. For "{{ time +1d yyyy }}" the name is "time" and the options are "+1d
	 * yyyy".
	 */
	public static final Pattern variablePattern = Pattern.compile("\\{\\{\\s*(\\S+?)(\\s+(.*?))?\\s*\\}\\}");
	
	/**
	 * Names the instance expand resolves from runtime state; the static expand never substitutes
	 * them from its map.
	 */
	private static final Set<String> runtimeVariables;
	
	public static final String
		FORMAT_EPOCH = "epoch";

	/**
	 * Caps nested property expansion, so properties that refer to each other in a cycle stop after
	 * 10 levels instead of recursing without end.
	 */
	private static final int
		maxDepth = 10;

	/**
	 * job and trigger stay null when the formatter is built from a property map; job and trigger
	 * variables then expand to empty text.
	 */
	private Job job = null;
	private Status trigger = null;
	private TimeZone timeZone;
	private long time;
	private Map<String, Property> properties = new HashMap<>();
	
	static {
		runtimeVariables = new HashSet<>();
		
		runtimeVariables.add("dir.tmp");
		
		runtimeVariables.add("job.description");
		runtimeVariables.add("job.host");
		runtimeVariables.add("job.user");
		runtimeVariables.add("job.name");
		
		runtimeVariables.add("random");
		
		runtimeVariables.add("trigger.message");
		runtimeVariables.add("trigger.name");
		runtimeVariables.add("trigger.result");
		runtimeVariables.add("trigger.value");
		runtimeVariables.add("trigger.time");
		runtimeVariables.add("trigger.time.next");
		
		runtimeVariables.add("time");
	}
	
	/**
	 * Copies the entries into this formatter's own map, so later changes to the caller's map are
	 * not seen.
	 */
	public <T extends Property> VariableFormatter(Map<String, T> properties, TimeZone timeZone, long time)
	{
		this.properties.putAll(properties);
		this.timeZone = timeZone;
		this.time = time;
	}
	
	public VariableFormatter(Job job)
	{
		this(job, null, System.currentTimeMillis());
	}
	
	public VariableFormatter(Job job, Status trigger, long time)
	{
		this.job = job;
		this.trigger = trigger;
		this.timeZone = job.getTimeZone();
		this.time = time;
		// Properties are keyed by name, so a later property with the same name replaces an earlier
		// one.
		for (Property property : job.getProperties()) {
			properties.put(property.getName(), property);
		}
	}
	
	public static boolean containsVariable(String value)
	{
		return variablePattern.matcher(value).find();
	}
	
	public long getTime()
	{
		return time;
	}
	
	public String expand(String format)
	{
		return expand(format, 0);
	}
	
	/**
	 * Copies the literal text between matches and appends a replacement for each match. A property
	 * with the same name as a built-in wins only when no options are given: "{{ time }}" uses the
	 * property, while "{{ time yyyy }}" uses the built-in. An unknown name logs a warning and adds
	 * nothing.
	 */
	private String expand(String format, int depth)
	{
		if (StringUtils.isNullOrEmpty(format))
			return format;
		
		StringBuilder sb = new StringBuilder();
		
		int start = 0;
		Matcher m = variablePattern.matcher(format);
		while (m.find(start)) {
			sb.append(format, start, m.start());
			start = m.end();
			
			String
				name = m.group(1),
				options = m.group(3);
			
			// A space before the closing braces makes the optional group match empty text, so "{{
			// time }}" yields options "". That must count as no options.
			if (options != null && options.isEmpty())
				options = null;
			
			Property property = properties.get(name);
			if (property != null && options == null) {
				// At maxDepth the raw value is appended without further expansion, which ends any
				// cycle.
				if (depth < maxDepth)
					sb.append(expand(property.getValue(), depth + 1));
				else
					sb.append(property.getValue());
				// Skips the built-in switch once a property has supplied the value.
				continue;
			}
			
			switch (name) {
				case "dir.tmp":
					sb.append(FileUtils.temporaryDirectory);
					break;
					
				case "job.description":
					if (job != null)
						sb.append(job.getDescription());
					break;
				
				case "job.host":
					if (job != null && job instanceof CommandJob)
						sb.append(((CommandJob)job).getHostName());
					break;
					
				case "job.name":
					if (job != null)
						sb.append(formatName(job.getName(), options));
					break;
					
				case "job.user":
					if (job != null && job instanceof CommandJob)
						sb.append(((CommandJob)job).getUserName());
					break;
					
				case "random":
					sb.append(formatRandom(options));
					break;
					
				case "trigger.message":
					String s = trigger != null ? trigger.getMessage() : null;
					
					if (s != null)
						sb.append(s);
					break;
				
				case "trigger.name":
					if (trigger != null)
						sb.append(formatName(trigger.getName(), options));
					break;
					
				case "trigger.result":
					if (trigger != null)
						sb.append(trigger.getResult().getLabel());
					break;
					
				case "trigger.value":
					if (trigger != null)
						sb.append(trigger.getExitValue());
					break;
				
				case "trigger.time":
					if (trigger != null)
						sb.append(formatTimestamp(trigger.getTimestamp(), timeZone, options != null ? options : TimeUtils.dateTimeFormat, TimeUtils.dateTimeFormat, false));
					break;
					
				case "trigger.time.next":
					if (trigger != null) {
						long l = trigger.getNextExecution();
						// A negative next-execution value writes nothing.
						if (l >= 0)
							sb.append(formatTimestamp(l, timeZone, options != null ? options : TimeUtils.dateTimeFormat, TimeUtils.dateTimeFormat, false));
					}
					break;
					
				case "time":
					// Only the formatter's own time accepts a leading offset such as "+1d
					// yyyy-MM-dd".
					sb.append(formatTimestamp(time, timeZone, (options != null ? options : TimeUtils.dateTimeFormat), TimeUtils.dateTimeFormat, true));
					break;
					
				default:
					Localise.logWarn(logger, "Unsupported variable - %1$s", name);
			}
		}
		sb.append(format.substring(start));
		
		return sb.toString();
	}
	
	/**
	 * Each match is replaced by its map value. Runtime names, and names missing from the map, are
	 * kept as the full matched text, e.g. "{{ time }}" stays unchanged.
	 */
	public static String expand(String format, Map<String, String> variables)
	{
		if (StringUtils.isNullOrEmpty(format))
			return format;
		
		StringBuilder sb = new StringBuilder();
		
		int start = 0;
		Matcher m = variablePattern.matcher(format);
		while (m.find(start)) {
			sb.append(format, start, m.start());
			start = m.end();
			
			String
				name = m.group(1),
				value = !runtimeVariables.contains(name) ? variables.get(name) : null;
			
			if (value != null)
				sb.append(value);
			else
				sb.append(m.group(0));
		}
		sb.append(format.substring(start));
		
		return sb.toString();
	}

	/**
	 * Options are lowercased and split on whitespace. "short" picks Name.getName() over
	 * toString(), "encode" turns on character replacement, and any other word is ignored.
	 */
	private String formatName(Name name, String options)
	{
		if (name == null)
			return "";
		
		if (options == null)
			return name.toString();
		
		List<String> opts = Arrays.asList(options.toLowerCase().split("\\s+"));
		
		return formatName(name, opts.contains("short"), opts.contains("encode"));
	}
	
	public static String formatName(Name name, boolean nameOnly, boolean encode)
	{
		String value = nameOnly ? name.getName() : name.toString();
		
		// Removes one leading slash unless the value is only "/", then turns each '/', '@' and ':'
		// into '_'; for example "/a/b@h" becomes "a_b_h".
		if (encode) {
			if (value.startsWith("/") && value.length() > 1)
				value = value.substring(1);
				
			value = value.replaceAll("[/@:]", "_");
		}
		
		return value;
	}
	
	private String formatRandom(String options)
	{
		// With no options the result is 0 or 1.
		long
			min = 0,
			max = 1;
		
		if (!StringUtils.isNullOrEmpty(options)) {
			Matcher m = randomPattern.matcher(options);
			// One number N gives 0..N and two numbers give min..max, both inclusive. Options that
			// do not fit the pattern keep the defaults.
			if (m.matches()) {
				if (m.group(3) != null) {
					min = Long.parseLong(m.group(1));
					max = Long.parseLong(m.group(3));
				} else {
					max = Long.parseLong(m.group(1));
				}
			}
			// Reversed bounds are swapped, so "5 2" draws from 2..5.
			if (min > max) {
				long l = min;
				min = max;
				max = l;
			}
		}
		
		return Long.toString(ThreadLocalRandom.current().nextLong(min, max + 1));	
	}

	private String formatTimestamp(long time, TimeZone timeZone, String format, String defaultFormat, boolean canOffset)
	{
		// Converts the epoch milliseconds to a date-time in the given zone before any offset or
		// formatting.
		ZonedDateTime dateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), timeZone.toZoneId());
		
		if (canOffset) {
			Matcher m = offsetPattern.matcher(format);
			// The offset is applied only if whitespace follows it or it ends the format. "+1d" and
			// "+1d yyyy" shift by one day, but in "+1dd" the match ends before the last 'd', so
			// the whole string is left as the format.
			if (m.find() && (m.group(4).length() > 0 || m.end() == format.length())) {
				int offset = Integer.parseInt(m.group(2)) * (m.group(1).equals("+") ? 1 : -1);
				
				switch (m.group(3)) {
					case "s":
						dateTime = dateTime.plusSeconds(offset);
						break;
					case "m":
						dateTime = dateTime.plusMinutes(offset);
						break;
					case "h":
						dateTime = dateTime.plusHours(offset);
						break;
					case "d":
						dateTime = dateTime.plusDays(offset);
						break;
					case "M":
						dateTime = dateTime.plusMonths(offset);
						break;
					case "y":
						dateTime = dateTime.plusYears(offset);
						break;
				}
				
				// The text after the offset becomes the format; if nothing remains, the default
				// format is used.
				format = format.substring(m.end());
				
				if (format.isEmpty())
					format = defaultFormat;
			}
		}

		// The format "epoch" returns epoch milliseconds, including any offset, instead of
		// formatted text.
		if (format.equals(FORMAT_EPOCH))
			return Long.toString(dateTime.toInstant().toEpochMilli());
		else
			return TimeUtils.formatDateTime(dateTime, format, defaultFormat);
	}

	/* Utility function for inserting a new variable into string format
	 * in order to expand that variable, leaving the rest of the string
	 * untouched. The function ensures that the variable is not inserted
	 * inside an existing variable declaration.
	 */
	public static String insert(String format, String variable, int start, int end) {
		// An empty or null format yields just the new placeholder.
		if (StringUtils.isNullOrEmpty(format)) {
			return "{{ " + variable + " }}";
		}
		
		// start and end are clamped to 0..length, and end is kept from falling before start.
		int len = format.length();
		if (start < 0) {
			start = 0;
		} else if (start > len) {
			start = len;
		}
		
		if (end < start) {
			end = start;
		} else if (end > len) {
			end = len;
		}
		
		// Ensure we are not inside an existing variable declaration
		String left = format.substring(0, start);
		// If the last "{{" before start comes after the last "}}", start is inside a placeholder,
		// so it moves back to that placeholder's opening braces.
		int s1 = left.lastIndexOf("{{");
		int e1 = left.lastIndexOf("}}");
		if (s1 > e1) start = s1;
		
		left = format.substring(end);
		s1 = left.indexOf("{{");
		e1 = left.indexOf("}}");
		// Likewise, a "}}" after end with no earlier "{{" means end is inside a placeholder, so
		// end moves past its closing braces. For "a{{ x }}b" with start=end=4, start becomes 1 and
		// end becomes 8, so the whole "{{ x }}" is replaced.
		if (e1 > -1 && (s1 < 0 || e1 < s1)) end += e1 + 2;
		
		// Insert the variable
		return String.format("%1$s{{ %2$s }}%3$s", format.substring(0, start),
				variable, format.substring(end));
	}
}
