/*
 * Turns crontab text into disabled CommandJob objects, reading it line by line. A comment line is
 * remembered for the line right after it. VAR=value lines update the current timezone, calendar
 * and property set, and any other line is split into a cron expression and a command. Jobs are
 * keyed by command text plus the current properties, so a repeated line adds a schedule to the job
 * already built. Problems go into an error list that each parse call clears first; a connection,
 * if given, checks names and calendars against existing data.
 */
package com.melrelix.core.schedule.cron;

import com.melrelix.core.FileUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.data.DataValidator;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.messaging.CommandConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Import
{

	/**
	 * Matches an optional "[name : conditions]" prefix (the colon may be left out) and then the
	 * description; groups 2, 4 and 5 hold the name, the condition list and the description.
	 */
	private static Pattern descriptionPattern = Pattern.compile("^(\\[\\s*(\\S+)(\\s*:?\\s+(.+))?\\s*\\]\\s*)?(\\S.*)$");
	/**
	 * Used with matches(), so group 2 runs to the end of the line despite being lazy; "MAILTO=ops"
	 * gives "MAILTO" and "ops", while a cron line fails because its first token is not followed by
	 * '='.
	 */
	private static Pattern variablePattern    = Pattern.compile("^(\\S+?)\\s*=\\s*(.*?)");
	/**
	 * Splits "run.sh arg > /tmp/out" into "run.sh arg" and "/tmp/out"; the target must be one
	 * token with nothing after it.
	 */
	private static Pattern commandPattern     = Pattern.compile("^(\\S.+?) > (\\S+)?");

	/**
	 * Parent under which job names taken from comments or commands are parsed.
	 */
	private Name          root;
	/**
	 * When true, comments are not used for names or descriptions and cron schedules are kept
	 * unconverted.
	 */
	private boolean       raw;

	private DataValidator data;

	/**
	 * Shared across parse calls and cleared at the start of each one.
	 */
	private List<Error> errors = new ArrayList<Error>();

	public Import(Name root, boolean raw)
	{
		this(null, root, raw);
	}

	public Import(CommandConnection connection, Name root, boolean raw)
	{
		this.root = root;
		this.raw = raw;

		// Without a connection the validator is null, so every check against existing jobs and
		// calendars is skipped.
		data = connection != null ? DataValidator.getInstance(connection.getHazelcast()) : null;
	}

	private void addError(Error.Type type, int lineNumber, String message)
	{
		errors.add(new Error(type, lineNumber, message));
	}

	private void addError(Error.Type type, int lineNumber, String message, Name name)
	{
		errors.add(new Error(type, lineNumber, message, name));
	}

	public boolean hasErrors()
	{
		return !errors.isEmpty();
	}

	public List<Error> getErrors()
	{
		// Returns the live list, which the next parse call empties.
		return errors;
	}

	public Collection<CommandJob> parse(File file, String hostName, TimeZone timeZone) throws IOException
	{
		String userName = file.getName();
		// "alice.cron" gives the user "alice"; a name starting with '.' is kept whole because the
		// index must be above zero.
		if (userName.indexOf('.') > 0) userName = userName.substring(0, userName.indexOf('.'));

		InputStream stream = new FileInputStream(file);
		try
		{
			return parse(stream, hostName, userName, timeZone);
		}
		finally
		{
			// Closes the stream even when parsing throws.
			stream.close();
		}
	}

	/**
	 * Parses a crontab file contents.
	 */
	public Collection<CommandJob> parse(InputStream stream, String hostName, String userName, TimeZone defaultTimeZone)
		throws IOException
	{
		// Timezone and calendar start from their defaults on each call and change only as variable
		// lines are read.
		TimeZone timezone = defaultTimeZone;
		Name calendar = null;

		// InputStreamReader uses the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));

		errors.clear();

		Map<String, CommandJob> jobs = new LinkedHashMap<String, CommandJob>();

		Set<Name> jobNames = new HashSet<Name>();
		Set<Name> jobConditions = new HashSet<Name>();

		Set<Property> properties = new LinkedHashSet<Property>();

		int lineNumber = 0;

		String commentLine = "";
		// -1 never equals lineNumber - 1 (at least 0), so no comment applies until one is read.
		int commentLineNumber = -1;
		String line;

		while ((line = in.readLine()) != null)
		{
			lineNumber++;

			line = line.trim();

			// Lines are trimmed first, so an indented '#' also counts as a comment.
			if (line.startsWith("#"))
			{
				// comment lines can contain a crontab comment with the job's name
				// example: "# My test job"
				commentLine = line.substring(1).trim();
				commentLineNumber = lineNumber;
			}
			else if (line.isEmpty())
			{
				// empty lines are ignored
			}
			else
			{
				Matcher matcher = variablePattern.matcher(line);

				if (matcher.matches())
				{
					String name = matcher.group(1);
					String value = matcher.group(2);

					// An empty CRON_TZ goes back to the default; an unknown zone records an error
					// and also falls back.
					if (name.equals("CRON_TZ"))
					{
						if (!StringUtils.isNullOrEmpty(value))
						{
							timezone = TimeUtils.getTimeZone(value);
							if (timezone == null)
							{
								addError(Error.Type.UNKNOWN_TIMEZONE, lineNumber, value);
								timezone = defaultTimeZone;
							}
						}
						else
						{
							timezone = defaultTimeZone;
						}

						// the timezone isn't kept as a property
						continue;
					}
					else if (name.equals("MELRELIX_CALENDAR"))
					{
						// An illegal or unknown calendar leaves the previous calendar in effect,
						// while an empty value clears it.
						if (!StringUtils.isNullOrEmpty(value))
						{
							Name n = Name.parse(value);

							if (n == null)
							{
								addError(Error.Type.ILLEGAL_NAME, lineNumber, value);
							}
							else if (data != null && !data.isCalendar(n))
							{
								addError(Error.Type.UNKNOWN_CALENDAR, lineNumber, value, n);
							}
							else
							{
								calendar = n;
							}
						}
						else
						{
							calendar = null;
						}
					}

					// Unlike CRON_TZ, MELRELIX_CALENDAR and every other variable are stored as
					// properties and go to every job created after this line.
					properties.add(new Property(StringUtils.unquote(matcher.group(1)),
												StringUtils.unquote(matcher.group(2))));
				}
				else
				{
					String[] tokens = line.split("\\s+");
					String expression;
					Command command;

					// five, six or seven crontab fields have to be the time/date specification
					if (tokens.length > 7 && CronSchedule.isValidExpression(StringUtils.join(" ", 0, 7, tokens)))
					{
						// second minute hour dayOfMonth month dayOfWeek year command
						expression = StringUtils.join(" ", 0, 7, tokens);
						command = new Command(StringUtils.join(" ", StringUtils.range(7, tokens.length, tokens)));
					}
					else if (tokens.length > 6 && CronSchedule.isValidExpression(StringUtils.join(" ", 0, 6, tokens)))
					{
						// second minute hour dayOfMonth month dayOfWeek command
						expression = StringUtils.join(" ", 0, 6, tokens);
						command = new Command(StringUtils.join(" ", StringUtils.range(6, tokens.length, tokens)));
					}
					else
					{
						// by default use second as 0
						// minute hour dayOfMonth month dayOfWeek command
						expression = "0 " + StringUtils.join(" ", 0, 5, tokens);
						command = new Command(StringUtils.join(" ", StringUtils.range(5, tokens.length, tokens)));
					}

					// include the properties so each job is unique
					String jobId = getCommandId(command, properties);

					// parse the cron expression to obtain a time/date specification
					CronSchedule schedule = null;

					// A later line with the same command and properties reuses the job, so its
					// comment is ignored and it can only add a schedule.
					CommandJob job = jobs.get(jobId);

					if (job == null)
					{
						URL outputFile = null;

						// An absolute redirect target becomes the output URL and is removed from
						// the command; a relative target or any exception leaves the command
						// unchanged. The job id was computed before this, so it still includes the
						// redirect.
						Matcher m = commandPattern.matcher(command.getCommand());

						if (m.matches())
						{
							try
							{
								Command.validate(m.group(2));

								File f = new File(m.group(2));
								if (FileUtils.isAbsolute(f))
								{
									outputFile = f.toURI().toURL();
									command = new Command(m.group(1));
								}
							}
							catch (Exception e)
							{
								outputFile = null;
							}
						}

						// validate the command
						try
						{
							command.validate();
						}
						catch (IllegalArgumentException e)
						{
							// A command that fails validation is still accepted if it can be
							// turned into a script; only an IllegalStateException from that skips
							// the line.
							try
							{
								command.toScript();
							}
							catch (IllegalStateException e2)
							{
								addError(Error.Type.ILLEGAL_STATE, lineNumber, e2.getMessage());
								continue;
							}
						}

						Name name = null;
						String description = null;
						List<Condition> conditions = new ArrayList<Condition>();

						// if not parsing a raw crontab file, use the comment for the job name and description
						if (!raw && lineNumber - 1 == commentLineNumber)
						{
							m = descriptionPattern.matcher(commentLine);

							if (m.matches())
							{
								// the comment contains a job name, this should be the simple name without a path
								if (!StringUtils.isNullOrEmpty(m.group(2)))
								{
									name = Name.parse(root, m.group(2));
									if (name == null)
									{
										addError(Error.Type.ILLEGAL_NAME, lineNumber, m.group(2));
										// An illegal name skips the whole line, but existing or
										// duplicate names below only record an error and the job
										// is still created.
										continue;
									}

									// check the name isn't already used
									if (data != null && data.exists(name))
									{
										addError(Error.Type.EXISTING_NAME, lineNumber, null, name);
									}
									else if (jobNames.contains(name))
									{
										addError(Error.Type.DUPLICATE_NAME, lineNumber, null, name);
									}
								}

								// description
								description = m.group(5);

								// conditions
								if (!StringUtils.isNullOrEmpty(m.group(4)))
								{
									for (String s : StringUtils.split(m.group(4).trim()))
									{
										Name n = Name.parse(root, s);
										if (n != null)
										{
											// Each condition waits for a successful result of the
											// named job; the names are collected for the
											// unknown-condition check at the end.
											Condition condition =
												new Condition(Condition.Type.ALL, n, null, Status.Result.SUCCESS, null);
											conditions.add(condition);
											jobConditions.add(condition.getJob());
										}
										else
										{
											addError(Error.Type.ILLEGAL_NAME, lineNumber, s);
										}
									}
								}
							}
							else
							{
								// Only an empty comment fails the pattern, giving an empty
								// description that is not set.
								description = commentLine.trim();
							}
						}

						if (name == null)
						{
							// Falls back to the file name of the command's first word, so
							// "/usr/bin/backup.sh --full" gives backup.sh.
							name = Name.parse(root, getCommandName(command));
							if (name == null)
							{
								addError(Error.Type.ILLEGAL_NAME, lineNumber, getCommandName(command));
								continue;
							}

							int i = 1;
							String s = name.toString();

							// Appends a counter to the full name until it is free: backup.sh.1,
							// backup.sh.2 and so on.
							while (jobNames.contains(name) || (data != null && data.exists(name)))
							{
								// increment if job with the same name already exists
								name = Name.parse(String.format("%s.%d", s, i++));
							}
						}

						job = new CommandJob(name);
						jobs.put(jobId, job);

						jobNames.add(name);

						if (!StringUtils.isNullOrEmpty(description)) job.setDescription(description);

						// Timezone, calendar and properties are taken from the variable lines read
						// so far.
						job.setTimeZone(timezone);

						if (calendar != null) job.setCalendar(calendar);

						job.setHostName(hostName);
						job.setUserName(userName);
						job.setCommand(command);

						job.setProperties(properties);

						if (outputFile != null) job.setOutput(outputFile);

						// add any conditions
						if (!conditions.isEmpty()) job.addConditions(conditions);
					}

					// add a schedule if job isn't using conditions
					if (!job.hasCondition())
					{
						try
						{
							schedule = new CronSchedule(expression);

							// when not using conditions, add real crontab schedules by default
							if (!raw && schedule.canConvertSchedule())
							{
								job.addSchedules(schedule.convertSchedule());
							}
							else
							{
								job.addSchedule(schedule);
							}
						}
						catch (ParseException e)
						{
							// A bad expression records the whole line, but the job created for it
							// stays in the result without this schedule.
							addError(Error.Type.CRON, lineNumber, line);
						}
					}

					// start jobs in disabled mode
					job.setMode(Job.Mode.DISABLED);
				}
			}
		}

		// report conditions that match neither jobs within the crontab file nor existing jobs
		for (Name name : jobConditions)
		{
			// Runs only with a connection; with no line to point to, the error uses -1.
			if (!jobNames.contains(name) && data != null && !data.exists(name))
			{
				addError(Error.Type.UNKNOWN_CONDITION, -1, "", name);
			}
		}

		// Jobs come out in the order their first line appeared, because the map keeps insertion
		// order.
		return jobs.values();
	}

	/**
	 * Gets a unique Id for a command including any properties. This allows the same command to be used multiple times
	 * within a crontab with different property settings.
	 */
	private String getCommandId(Command command, Set<Property> properties)
	{
		// Property text is added in set order, so the same command under different variable
		// settings gives a different key.
		StringBuilder sb = new StringBuilder(command.getCommand());
		for (Property property : properties)
			sb.append(property.toString());
		return sb.toString();
	}

	private String getCommandName(Command command)
	{
		String s = command.getCommand();

		int i = s.indexOf(' ');
		// Cuts at the first space only if it is not at position 0.
		if (i > 0) s = s.substring(0, i);

		return new File(s).getName();
	}

	/**
	 * Holds one parse problem; name is set for the EXISTING_NAME, DUPLICATE_NAME, UNKNOWN_CALENDAR
	 * and UNKNOWN_CONDITION types, which toString reads through name, and message is set for the
	 * others.
	 */
	public static class Error
	{
		public enum Type
		{
			CRON, ILLEGAL_NAME, EXISTING_NAME, DUPLICATE_NAME, UNKNOWN_CALENDAR, UNKNOWN_CONDITION, ILLEGAL_STATE, UNKNOWN_TIMEZONE
		}

		private Type   type;
		private int    lineNumber;
		private String message;
		private Name   name;

		private Error(Type type, int lineNumber, String message)
		{
			this(type, lineNumber, message, null);
		}

		private Error(Type type, int lineNumber, String message, Name name)
		{
			this.type = type;
			this.lineNumber = lineNumber;
			this.message = message;
			this.name = name;
		}

		public Type getType()
		{
			return type;
		}

		public int getLineNumber()
		{
			return lineNumber;
		}

		public String getMessage()
		{
			return message;
		}

		public Name getName()
		{
			return name;
		}

		@Override
		public String toString()
		{
			switch (type)
			{
			case CRON:
				return Localise.format("invalid cron message at line %d - %s", lineNumber, message);
			case ILLEGAL_NAME:
				return Localise.format("illegal name %d - %s", lineNumber, message);
			case EXISTING_NAME:
				return Localise.format("job already exists at line %d - %s", lineNumber, name.toString());
			case DUPLICATE_NAME:
				return Localise.format("duplicate job at line %d - %s", lineNumber, name.toString());
			case UNKNOWN_CALENDAR:
				return Localise.format("unknown calendar at line %d - %s", lineNumber, name.toString());
			case UNKNOWN_CONDITION:
				return Localise.format("unknown condition job - %s", name.toString());
			case ILLEGAL_STATE:
				return Localise.format("illegal state at line %d - %s", lineNumber, message);
			case UNKNOWN_TIMEZONE:
				return Localise.format("unknown timezone at line %d - %s", lineNumber, message);
			default:
				return "";
			}
		}
	}
}
