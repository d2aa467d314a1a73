package com.melrelix.agent.service;

import com.melrelix.agent.ProcessManager;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Property;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.agent.AgentService;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.message.JobExecute;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * A JDBC client.
 */
public class SQLService extends AgentService {
	static Logger logger = LogUtils.getLogger(SQLService.class);
	public static final String SERVICE_NAME = "SQL";
	public static final String CSV_SUFFIX = ".csv";
	/**
	 * Read once when the class loads, so a changed config value only takes effect when the class
	 * is loaded again.
	 */
	public static final int OUTPUT_LINES = Configs.get("melrelix.output.lines.head");

	// All running SQLProcesses.
	private Map<Name,SQLProcess> processes = new ConcurrentHashMap<Name,SQLProcess>();

	/**
	 * Creates a new SQLService.
	 */
	public SQLService() {
		super(SERVICE_NAME);
	}

	/**
	 * Initializes this service.
	 */
	protected void init() {
	}

	/**
	 * Returns {@link com.melrelix.core.job.Job.Type#SQL}.
	 *
	 * @return {@link com.melrelix.core.job.Job.Type#SQL}.
	 */
	@Override
	public Job.Type getJobType() {
		return Job.Type.SQL;
	}

	/**
	 * Closes this service.
	 */
	public void close() {
	}

	/**
	 * Execute a JobExecute command.
	 *
	 * @param command The JobExecute command.
	 *
	 * @exception ServiceException If action is not supported.
	 */
	@Override
	public void execute(JobExecute command) throws ServiceException {
		// The process submits itself from its constructor, so the new object need not be kept; a
		// later KILL command builds its own SQLProcess, which finds the running one through
		// processes.
		new SQLProcess(command, false);
	}

	/**
	 * An SQL job implementation.
	 */
	public class SQLProcess implements Runnable {

		// The SQL job.
		private SQLJob job;
		// The action to process.
		private Job.Action action;
		// The Future to the job execution, or DummyFuture.
		private Future task;
		// The SQL connection.
		private Connection connection;

		// Has the connection been killed?
		private boolean killed = false;
		// Output stream.
		private PrintStream out = null;
		// Output builder.
		private Output.Builder output = null;
		// Is the output a CSV file?
		private boolean outputCSV = false;

		/**
		 * Creates a SQLProcess.
		 *
		 * @param command A JobExecute command.
		 * @param jUnit 	Is the service process being called from a JUnit test?.
		 *
		 * @exception	ServiceException If the job type or action is not supported.
		 */
		public SQLProcess(JobExecute command, boolean jUnit) throws ServiceException {

			// Check the job type.
			Job.Type type = command.getJob().getType();
			if (type != Job.Type.SQL) {
				throw new ServiceException(Localise.format("unsupported job type - %s", type));
			}

			job = (SQLJob)command.getJob();

			// Check the action.
			action = command.getAction();
			if (action != Job.Action.START && action != Job.Action.KILL) {
				throw new ServiceException(Localise.format("unsupported action - %s", command.getAction()));
			}

			// With jUnit set nothing is submitted; the DummyFuture never reports cancellation, so
			// the kill checks never fire.
			if (!jUnit) {
				// Execute the action on the job in a child thread.
				task = ThreadUtils.submit(this);
			} else {
				// JUnit test process - new result never returned.
				task = new DummyFuture();
			}
		}

		/**
		 * Invoked when the task is submitted.
		 */
		@Override
		public void run() {

			try {
				switch (action) {
					case START:
						// An echo host URL opens no JDBC connection; the job's details are
						// returned as its output instead.
						if (!NetUtils.isEchoHost(job.getURL())) {
							try {
								start();
							} finally {
								release();
							}
						} else {
							echo();
						}
						break;

					case KILL:
						kill();
						break;
				}
			} catch (Exception exception) {
				// Any failure, including a refused connection or bad SQL, reaches the listener as
				// a Status built from the exception instead of leaving the pool thread.
				exception.printStackTrace();
				notifyListener(new Status(job.getName(), exception));
			}
		}

		/**
		 * Executes the SQL job on the JDBC URL specified in the job properties.
		 *
		 * @exception SQLException If there is a problem.
		 */
		private void start() throws SQLException {

			Name name = job.getName();
			// Registered before connecting so that a KILL for this job name can find it; a later
			// START under the same name replaces the entry.
			processes.put(name, this);

			// Check if we need to redirect output to a file.
			File file = ProcessManager.getOutputFile(job);
			if (file != null) {
				try {
					out = new PrintStream(file);

				} catch (FileNotFoundException exception) {
					// Warn that we could not create the temporary output file and continue.
					Localise.logError(logger, "Cannot not open output file %1$s for job %2$s - %3$s",
									  file.toString(), name.toString(), exception.getMessage());
				}
				// Set from the file name even when opening failed, so CSV formatting still applies
				// while out stays null and lines reach only the Output.
				outputCSV = file.getName().endsWith(CSV_SUFFIX);
			}
			output = new Output.Builder(OUTPUT_LINES,0);

			// Get properties
			Properties properties = new Properties();
			// PARAMETER properties become JDBC connection properties and are passed to the driver
			// unchanged.
			for (Property property : job.getProperties(Property.Type.PARAMETER)) {
				properties.put(property.getName(), property.getValue());
			}

			// Connect to the JDBC URL.
			connection = DriverManager.getConnection(job.getURL().toString(), properties);

			// RUNNING is reported only once the connection exists; a connection failure goes
			// straight to the error status in run().
			Status status = new Status(name, Status.State.RUNNING);
			notifyListener(status);

			Statement statement = connection.createStatement();
			// The SQL lines are sent as one newline-joined string; readOutput walks every result
			// set and update count it produces.
			statement.execute(StringUtils.join("\n", job.getSQL()));
			readOutput(statement);

			connection.close();
		}

		/**
		 * Unregisters this process and closes its output file and connection.
		 */
		private void release() {
			processes.remove(job.getName(), this);
			if (out != null) {
				out.close();
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException exception) {
				logger.warn(exception.getMessage());
			}
		}

		/**
		 * Kills the currently running SQL.
		 */
		private void kill() {

			Name name = job.getName();
			// This object was created for the KILL command; the process removed here is the one
			// started earlier under the same job name.
			SQLProcess process = processes.remove(name);

			if (process == null) {
				// No START is registered under this name, so the kill is reported as an error.
				Status status = new Status(name, Status.Result.ERROR)
						.setMessage(Localise.format("Not running", name));
				notifyListener(status);
				return;
			}

			killed = true;
			// Interrupts the running thread; that process checks isCancelled() between rows and
			// result sets and then reports KILLED. DummyFuture ignores this call.
			process.task.cancel(true);
		}

		/**
		 * Echos the SQL details to the output and notifies the service listener.
		 */
		private void echo() {

			Status status = new Status(job.getName(), Status.State.STOPPED);

			output = new Output.Builder();
			String line = Localise.format("SQL");
			// Each heading is underlined with dashes of its own length, e.g. "SQL" gets "---".
			output.addLines(line, StringUtils.fill('-', line.length()));
			for (String sqlLine : job.getSQL()) {
				output.addLine("  " + sqlLine);
			}

			line = Localise.format("URL");
			output.addLines("", line, StringUtils.fill('-', line.length()), "  " + job.getURL().toString());

			line = Localise.format("Properties");
			output.addLines("", line, StringUtils.fill('-', line.length()));
			for (Property property : job.getProperties(Property.Type.PARAMETER)) {
				output.addLines("  " + property.getName() + " = " + property.getValue());
			}

			line = Localise.format("Output");
			output.addLines("", line, StringUtils.fill('-', line.length()), job.getOutput().toString());

			notifyListener(status.setOutput(output.build()));
		}

		/**
		 * Reads the output from the SQL and processes it.
		 *
		 * @param statement SQL statement.
		 *
		 * @throws SQLException
		 */
		private void readOutput(Statement statement) throws SQLException {

			// Stops when there are no more result sets or update counts.
			while (true) {
				ResultSet result = statement.getResultSet();
				if (result != null) {
					if (outputCSV) {
						outputCSV(result);
					} else {
						outputText(result);
					}

				} else {

					int updates = statement.getUpdateCount();
					// Per JDBC, no result set together with an update count of -1 means there are
					// no more results.
					if (updates < 0) {
						break;
					}

					String update = String.format("(%d updates)", updates);
					if (!outputCSV) {
						output(update, true);
					} else {
						// In CSV mode the update count goes only to the tail, never to the file.
						output.appendTail(update);
					}
				}

				// Has the job been cancelled.
				if (task.isCancelled()) {
					killed = true;
					break;
				}
				statement.getMoreResults();
			}

			// Notify the service listener.
			Status status = new Status(job.getName()).setOutput(output.build());
			if (!killed) {
				// An exit value is set only on success; a killed job reports KILLED without one.
				status.setResult(Status.Result.SUCCESS).setExitValue(0);
			} else {
				status.setResult(Status.Result.KILLED);
			}
			notifyListener(status);
		}

		/**
		 * Create human readable formatted SQL data.
		 *
		 * @param result The contents of an SQL SELECT.
		 *
		 * @throws SQLException
		 */
		private void outputText(ResultSet result) throws SQLException {

			TableFormatter table = new TableFormatter();
			table.setHeaderSeparator('-');
			table.setHeaderColumnSeparator("-+-");
			table.setColumnSeparator(" | ");

			ResultSetMetaData metaData = result.getMetaData();
			int columns = metaData.getColumnCount();
			int rows = 0;

			// column runs 1..columns because JDBC columns are 1-based; the post-increment in the
			// test does the step.
			for (int column = 0; column++ < columns; ) {
				String name = metaData.getColumnName(column);
				int type = metaData.getColumnType(column);
				table.addColumn(name);

				switch (type) {
					case Types.BIT:
					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
					case Types.BIGINT:
					case Types.FLOAT:
					case Types.REAL:
					case Types.DOUBLE:
					case Types.DECIMAL:
					case Types.TIMESTAMP:
					case Types.TIMESTAMP_WITH_TIMEZONE:
						// Numeric and timestamp columns are right aligned; every other type keeps
						// the formatter's default.
						table.alignColumn(name, TableFormatter.Column.Align.RIGHT);
						break;
				}
			}

			// Read first screen of output.
			int maxLines = output.getHeadLinesMax();
			while (result.next()) {
				for (int column = 0; column++ < columns; ) {
					table.addValue(result.getString(column));
				}
				table.endRow();

				rows++;

				// Has the job been cancelled.
				if (task.isCancelled()) {
					killed = true;
					break;
				}

				// Do we only want the first 'n' lines.
				if (table.getLineCount() >= maxLines) {
					break;
				}
			}

			// Output the first page of data.
			for (String line : table.toString().split("\\n")) {
				output(line, false);
			}

			// Is there more output?
			if (result.next() && !killed) {

				String[] values = new String[columns];
				do {
					// Output directly not via table.
					for (int column = 0; column < columns; ) {
						// The array index is taken before column++ and getString sees the
						// incremented value, so values[0] gets column 1, values[1] gets column 2.
						values[column++] = result.getString(column);
					}
					// These rows use the widths already fixed by the table and are not forced into
					// the tail, so once the head is full they reach only the file.
					output(table.toString(values), false);
					rows++;

					// Has the job been cancelled.
					if (task.isCancelled()) {
						killed = true;
						break;
					}
				} while (result.next());
			}

			// Output number of rows.
			output(String.format(killed ? "(>%d rows)" : "(%d rows)", rows), true);
		}

		/**
		 * Write the data to the output file as CSV.
		 *
		 * @param result A ResultSet containing the SQL query output.
		 *
		 * @throws SQLException
		 */
		private void outputCSV(ResultSet result) throws SQLException {

			ResultSetMetaData metaData = result.getMetaData();
			int columns = metaData.getColumnCount();
			int rows = 0;

			String[] values = new String[columns];
			for (int column = 0; column < columns; ) {
				// Same indexing as in outputText: values[0] holds the name of column 1.
				values[column++] = StringUtils.csvQuote(metaData.getColumnName(column));
			}
			output(StringUtils.join(",", values), false);

			while (result.next()) {
				for (int column = 0; column < columns; ) {
					values[column++] = StringUtils.csvQuote(result.getString(column));
				}
				output(StringUtils.join(",", values), false);
				rows++;

				// Has the job been cancelled.
				if (task.isCancelled()) {
					killed = true;
					break;
				}
			}

			// The row count line goes to the Output only; it is never written to the CSV file.
			String line = String.format((killed) ? "(>%d rows)" : "(%d rows)", rows);
			if (!output.isHeadFull()) {
				output.addLine(line);
			} else {
				output.appendTail(line);
			}
		}

		/**
		 * Add a line to the Output and write it to the output file.
		 *
		 * @param line The text to output.
		 * @param forceAppend Add line to tail of Output regardless of whether head is full?
		 */
		private void output(String line, boolean forceAppend) {
			// Lines go to the head while it has room; after that only forced lines are kept, in
			// the tail. An open file receives every line.
			if (!output.isHeadFull()) {
				output.addLine(line);
			} else if (forceAppend) {
				output.appendTail(line);
			}
			if (out != null) {
				out.println(line);
			}
		}
	}

	// Future used for JUnit test processes; never cancelled.
	private static class DummyFuture implements Future {

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Cancelling has no effect and isCancelled() stays false, so a test process always
			// runs to completion.
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return false;
		}

		@Override
		public Object get() {
			return null;
		}

		@Override
		public Object get(long timeout, TimeUnit unit) {
			return null;
		}
	}
}
