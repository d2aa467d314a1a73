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

public class VariableFormatter {
	static final Logger logger = LogUtils.getLogger(VariableFormatter.class);

	private static final Pattern offsetPattern = Pattern.compile("^([-+])(\\d+)([smhdMy])(\\s*)");
	private static final Pattern randomPattern = Pattern.compile("(\\d+)(\\s+(\\d+))?");
	/**
	 * Group 1 is the name, the first non-blank run; group 3 is the rest, with the trailing blanks
	 * trimmed. For example, "{{ time +1d yyyy }}" gives the name "time" and the options "+1d
	 * yyyy".
	 */
	public static final Pattern variablePattern = Pattern.compile("\\{\\{\\s*(\\S+?)(\\s+(.*?))?\\s*\\}\\}"); 
	private static final Set<String> runtimeVariables = new HashSet<String>();
	static {
		runtimeVariables.add("dir.tmp");
		runtimeVariables.add("job.description");
		runtimeVariables.add("job.host");
		runtimeVariables.add("job.user");
		runtimeVariables.add("job.name");
		runtimeVariables.add("random");
		runtimeVariables.add("trigger.name");
		runtimeVariables.add("trigger.result");
		runtimeVariables.add("trigger.value");
		runtimeVariables.add("trigger.message");
		runtimeVariables.add("trigger.output");
		runtimeVariables.add("trigger.time");
		runtimeVariables.add("trigger.time.next");
		runtimeVariables.add("time");
	}

	public static final String FORMAT_EPOCH = "epoch";
	
	private static final int maxDepth = 10;
	private Job job = null;
	private Trigger trigger = null;
	private Status triggerStatus = null;
	private TimeZone timeZone;
	private long time;
	private Map<String, Property> properties = new HashMap<String, Property>();

	/**
	 * Constructor for a formatter that will apply a map of properties.
	 * @param properties (required) The properties
	 * @param timeZone (required) The time zone for parsing time variables
	 * @param time The time to apply
	 * @param <T> - The Property class or a derivative thereof.
	 */
	public <T extends Property> VariableFormatter(Map<String, T> properties, TimeZone timeZone, long time) {
		// The entries are copied into this formatter's own map, so later changes to the caller's
		// map do not affect it.
		this.properties.putAll(properties);
		this.timeZone = timeZone;
		this.time = time;
	}
	
	/**
	 * Constructor for a formatter that will only apply a job's properties.
	 * @param job (required) The job whose properties will be applied
	 */
	public VariableFormatter(Job job) {
		this(job, null, null, System.currentTimeMillis());
	}
	
	/**
	 * Constructor for a formatter that will apply a job's properties and trigger status.
	 * @param job (required) The job whose properties will be applied
	 * @param trigger (optional) The trigger whose status will be applied
	 * @param triggerStatus (optional) The status of the trigger currently firing the event
	 * @param time The creation time for the formatter
	 */
	public VariableFormatter(Job job, Trigger trigger, Status triggerStatus, long time) {
		this.job = job;
		this.trigger = trigger;
		this.triggerStatus = triggerStatus;
		// Times are always rendered in the job's time zone.
		this.timeZone = job.getTimeZone();
		this.time = time;
		for (Property property : job.getProperties()) {
			properties.put(property.getName(), property);
		}
	}

	/*
	 * Checks whether the supplied String contains a variable
	 */
	public static boolean containsVariable(String value) {
		return variablePattern.matcher(value).find();
	}
	
	/**
	 * Gets the creation time of the VariableFormatter
	 * 
	 * @return the creation time in ms 
	 */
	public long getTime() {
		return time;
	}
	
	/**
	 * Expands the given value replacing variables with corresponding values
	 * @param format (required) The format containing variables to be expanded
	 * @return The formatted string
	 */
	public String expand(String format) {
		return expand(format, 0);
	}
	
	/*
	 * Expands the given value replacing variables with corresponding values
	 * @param format (required) The format containing variables to be expanded
	 * @param depth (required) The current depth in the expansion stack of any nested properties
	 * @return The formatted string
	 */
	private String expand(String format, int depth) {
		if (StringUtils.isNullOrEmpty(format)) return format;
		StringBuilder sb = new StringBuilder();
		int start = 0;
	
		// Identify each variable within the string and resolve 
		Matcher m = variablePattern.matcher(format);
		while (m.find(start)) {
			// Literal text between matches is copied as it is.
			sb.append(format, start, m.start());
			start = m.end();
		
			String name = m.group(1);
			String options = m.group(3);
			// "{{ time  }}" can yield empty options; treat that as no options so a property lookup
			// still applies.
			if (options != null && options.isEmpty()) options = null;

			// Attempt to resolve variable as a job property for which there are no options specified
			// (properties are permitted to seamlessly override special built-in variables, with some variables, like
			// "time", supporting options - which simply don't apply if a user property with that name exists)  
			Property property = properties.get(name);
			// A job property overrides a built-in variable only when no options are given. "{{
			// time }}" can be a property, but "{{ time +1h }}" always uses the built-in.
			if (property != null && options == null) {
				// Property values are expanded again, nested to a limited depth. At the limit the
				// raw value is appended, so self-referencing properties cannot recurse without
				// end.
				if (depth < maxDepth) {
					sb.append(expand(property.getValue(), depth + 1));
				} else {
					sb.append(property.getValue());
				}
				continue;  
			}

			// Attempt to resolve variable as a special case
			switch (name) {
				case "dir.tmp":
					sb.append(FileUtils.temporaryDirectory);
					break;
				case "job.description":
					if (job != null) sb.append(job.getDescription());
					break;
				case "job.host":
					// Only a CommandJob has a host or user; for other jobs nothing is appended.
					if (job != null && job instanceof CommandJob) sb.append(((CommandJob)job).getHostName());
					break;
				case "job.user":
					if (job != null && job instanceof CommandJob) sb.append(((CommandJob)job).getUserName());
					break;
				case "job.name":
					if (job != null) sb.append(formatName(job.getName(), options));
					break;
				case "random":
					sb.append(formatRandom(options));
					break;
				case "trigger.name":
				case "event.name":
					if (trigger != null) {
						// Job triggers are named by the job name, which honours the name options;
						// other triggers use their text verbatim.
						if (trigger.getType() == Trigger.Type.JOB) {
							sb.append(formatName(trigger.getJobName(), options));
						} else {
							sb.append(trigger.getText());
						}
					}
					break;
				case "trigger.value":
				case "event.value":
					if (triggerStatus != null) {
						sb.append(triggerStatus.getExitValue());
					}
					break;
				case "trigger.message":
				case "event.message":
					String message = triggerStatus != null ? triggerStatus.getMessage() : null;
					if (message != null) sb.append(message);
					break;
				case "trigger.result":
				case "event.result":
					if (triggerStatus != null) sb.append(triggerStatus.getResult().getLabel());
					break;
				case "trigger.output":
				case "event.output":
					if (triggerStatus != null) sb.append(formatTriggerOutput(triggerStatus.getOutput(), options));
					break;
				case "trigger.time":
				case "event.time":
					if (triggerStatus != null) {
						sb.append(formatTimestamp(triggerStatus.getTimestamp(), timeZone, options != null ? options : TimeUtils.dateTimeFormat, TimeUtils.dateTimeFormat, false));
					}
					break;
				case "trigger.time.next":
					if (triggerStatus != null) {
						long ts = triggerStatus.getNextExecution();
						// A negative next-execution time means there is none, so nothing is
						// appended.
						if (ts >= 0) {
							sb.append(formatTimestamp(ts, timeZone, options != null ? options : TimeUtils.dateTimeFormat, TimeUtils.dateTimeFormat, false));
						}
					}
					break;
				case "time":
					// Only "time" accepts offsets; the trigger times are formatted as they are.
					sb.append(formatTimestamp(time, timeZone, options != null ? options : TimeUtils.dateTimeFormat, TimeUtils.dateTimeFormat, true));
					break;
				default:
					// Variable not recognised 
					Localise.logWarn(logger, "Unsupported variable - %1$s", name); 
					break;
			}				
		}
		
		// The text after the last variable is appended.
		sb.append(format.substring(start));
		return sb.toString();
	}

	/**
	 * Expands any non-runtime variables present in the given map, leaving other variables untouched 
	 * @param format The format containing variables to be expanded
	 * @param variables The list of properties that will be used for expansion
	 * @return The formatted string
	 */
	public static String expand(String format, Map<String, String> variables) {
		if (StringUtils.isNullOrEmpty(format)) return format;
		StringBuilder sb = new StringBuilder();
		int start = 0;
	
		// Identify each variable within the string and resolve 
		Matcher m = variablePattern.matcher(format);
		while (m.find(start)) {
			sb.append(format, start, m.start());
			start = m.end();
		
			String name = m.group(1);
			
			// Attempt to resolve property (ignoring runtime variables)
			String value = !runtimeVariables.contains(name) ? variables.get(name) : null;			
			if (value != null) {
				sb.append(value);
			} else {
				// If the variable isn't present then leave variable untouched
				sb.append(m.group(0));
			}
		}
		
		sb.append(format.substring(start));
		return sb.toString();
	}
	
	/**
	 * Checks for invalid/unsupported variables in the given format
	 * @param format The format containing variables to be validated
	 * @param variables The list of properties to be validated against
	 * @return True if the format is valid otherwise false
	 */
	public static boolean isValid(String format, Map<String, String> variables) {
		int start = 0;

		// Identify each variable within the string and validate
		Matcher m = variablePattern.matcher(format);
		while (m.find(start)) {
			// Check for valid reference
			start = m.end();
			String name = m.group(1);
			// Only names in runtimeVariables or keys of the map pass. The event.* aliases that
			// expand accepts are not in that set.
			if (!runtimeVariables.contains(name) && !variables.containsKey(name)) {
				return false;
			}
		}
		return true;
	}

	private String formatName(Name name, String options) {
		if (name == null) {
			return "";
		} else if (options == null) {
			return name.toString();
		}
		// Options are case-insensitive words in any order, such as "encode short".
		List<String> opts = Arrays.asList(options.toLowerCase().split("\\s+"));
		return formatName(name, opts.contains("short"), opts.contains("encode"));
	}

	public static String formatName(Name name, boolean nameOnly, boolean encode) {
		// Present the full name if nameOnly is false
		String value = nameOnly ? name.getName() : name.toString();
		if (encode) {
			// Rationalise hierarchy for root folder
			if (value.startsWith("/") && value.length() > 1) value = value.substring(1);
			// Replace name hierarchy and elevation separators
			value = value.replaceAll("[/@:]", "_");
		}
		return value;
	}
	
	private String formatRandom(String args) {
		long min = 0, max = 1;
		if (!StringUtils.isNullOrEmpty(args)) {
			Matcher m = randomPattern.matcher(args); // check the format
			if (m.matches()) {
				if (m.group(3) != null) {
					// Two numeric arguments, min and max
					min = Long.parseLong(m.group(1));
					max = Long.parseLong(m.group(3));
				} else {
					// Single numeric argument max, with min defaulting to 0
					max = Long.parseLong(m.group(1));			
				}
			}
			// Ensure smaller value is used as minimum  
			if (min > max) {
				long tmp = min;
				min = max;
				max = tmp;			
			}			
		}
		// The bounds are inclusive: no args gives 0 or 1, "6" gives 0..6, and "10 5" is swapped to
		// 5..10. Args that do not match the pattern keep 0..1.
		return Long.toString(ThreadLocalRandom.current().nextLong(min, max + 1));
	}
	
	/*
	 * Formats a specified timestamp (in ms) according to the format provided.
	 * Standard date-time is used if no format is provided, or when invalid.
	 * "epoch" represents Unix time in ms
	 * Offsets are applicable when formatting user specified times, e.g.
	 *   "+4M" adds 4 months to the time, "-1d" subtracts one day from the time
	 */
	private String formatTimestamp(long time, TimeZone timeZone, String format, String defaultFormat, boolean applyOffset) {
		ZonedDateTime dateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), timeZone.toZoneId());
		
		// Parse and apply any time offsets if applicable
		if (applyOffset) {
			Matcher m = offsetPattern.matcher(format);			
			// A sign, digits and unit count as an offset only when followed by whitespace or the
			// end of the format. So "+4M yyyy" adds four months, while "+4Mx" is left as a format.
			// The digits must fit in an int, or parseInt throws.
			if (m.find() && (m.group(4).length() > 0 || m.end() == format.length())) {
				int offset = Integer.parseInt(m.group(2)) * (m.group(1).equals("+") ? 1 : -1);
				switch (m.group(3)) {
					case "s": dateTime = dateTime.plusSeconds(offset); break;
					case "m": dateTime = dateTime.plusMinutes(offset); break;
					case "h": dateTime = dateTime.plusHours(offset); break;
					case "d": dateTime = dateTime.plusDays(offset); break;
					case "M": dateTime = dateTime.plusMonths(offset); break;
					case "y": dateTime = dateTime.plusYears(offset); break;
				}
				// After an offset, any remaining text is the format; an offset alone, such as
				// "-1d", falls back to the default format.
				format = format.substring(m.end());
				if (format.isEmpty()) format = defaultFormat;
			}
		}
		
		// The check for "epoch" comes after the offset is stripped, so "+1h epoch" gives the
		// shifted Unix time in ms.
		return format.equals(FORMAT_EPOCH) ? Long.toString(dateTime.toInstant().toEpochMilli()) : 
			TimeUtils.formatDateTime(dateTime, format, defaultFormat);		
	}
	
	private String formatTriggerOutput(Output triggerOutput, String option) {
		String envValue = "";
	    if (triggerOutput != null && !triggerOutput.isEmpty()) {
			if (option != null) {
				// "first" wins over "last". Any other option logs a warning and yields the whole
				// output.
				List<String> opts = Arrays.asList(option.toLowerCase().split("\\s"));
				if (opts.contains("first")) {
					envValue = triggerOutput.getFirstLine();
				} else if (opts.contains("last")) {
					envValue = triggerOutput.getLastLine();
				} else {
					// Trigger output option not recognised 
					Localise.logWarn(logger, "Unsupported trigger output option/s - %1$s", option); 					
					envValue = triggerOutput.toString();
				}
			} else {
				envValue = triggerOutput.toString();
			}
	    }
	    return envValue;
	}
	
	/* Utility function for inserting a new variable into string format
	 * in order to expand that variable, leaving the rest of the string
	 * untouched. The function ensures that the variable is not inserted
	 * inside an existing variable declaration.
	 */
	public static String insert(String format, String variable, int start, int end) {
		if (StringUtils.isNullOrEmpty(format)) {
			// With no format, the result is just the new variable.
			return "{{ " + variable + " }}";
		}
		
		// Out-of-range positions are clamped into 0..len, and end is never before start.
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
		// If start falls inside an open "{{", it moves back to that "{{" so no variable is split.
		int s1 = left.lastIndexOf("{{");
		int e1 = left.lastIndexOf("}}");
		if (s1 > e1) start = s1;
		
		left = format.substring(end);
		s1 = left.indexOf("{{");
		e1 = left.indexOf("}}");
		// If a "}}" comes before any "{{" after end, end moves past it. For "a {{ x }} b" with
		// start=end=4, start becomes 2 and end 4+3+2=9, so the whole variable is replaced.
		if (e1 > -1 && (s1 < 0 || e1 < s1)) end += e1 + 2;
		
		// Insert the variable
		return String.format("%1$s{{ %2$s }}%3$s", format.substring(0, start),
				variable, format.substring(end));
	}
}
