/*
 * Runs SQL jobs for the agent. execute wraps each START or KILL command in an SQLProcess, which
 * submits itself to the thread pool as a FutureTask. A START opens a JDBC connection, runs the
 * job's joined SQL as one statement, and walks every result set and update count. It sends a
 * head-limited copy of the output to the listener, and a full copy to the job's output file when
 * one exists. Running START processes are kept in a map by job name, where a KILL finds and
 * cancels the matching task; the worker checks for cancellation between rows and between results.
 */
package com.melrelix.agent.service;

import com.melrelix.agent.EchoUtil;
import com.melrelix.agent.ProcessManager;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class SQLService extends AgentService {

    static Logger logger = LogUtils.getLogger(SQLService.class);

    public static final String SERVICE_NAME = "SQL";
    public static final String CSV_SUFFIX = ".csv";

    /**
     * Largest number of lines kept in the head of each job's listener output, read once when the
     * class loads.
     */
    public static final int OUTPUT_LINES = (Integer) Configs.get("melrelix.output.lines.head");

    /**
     * Running START processes keyed by job name; concurrent because pool threads add and remove
     * entries while KILL processes on other threads remove entries and cancel them.
     */
    private final Map<Name, SQLProcess> processes;

    public SQLService() {
        super(SERVICE_NAME);
        processes = new ConcurrentHashMap<>();
    }

    protected void init() {
    }

    @Override
    public Job.Type getJobType() {
        return Job.Type.SQL;
    }

    public void close() {
    }

    @Override
    public void execute(JobExecute command) throws ServiceException {
        // The process schedules itself in its constructor, so no reference is kept here;
        // validation failures reach the caller as ServiceException.
        new SQLProcess(command, false);
    }

    /**
     * One START or KILL request; it is both the Runnable run by the pool and, through task, the
     * handle a later KILL cancels.
     */
    public class SQLProcess implements Runnable {

        private final SQLJob job;
        private final Job.Action action;
        /**
         * A real FutureTask in normal use, or a DummyFuture when built for tests; the result loops
         * read it to notice a kill.
         */
        private final Future task;
        private Connection connection;
        private boolean killed = false;
        private PrintStream out = null;
        /**
         * Head and tail output sent to the listener; only start and echo set it, so it stays null
         * for a KILL.
         */
        private Output.Builder output = null;
        /**
         * True when the output file name ends in .csv; it switches result formatting to CSV and
         * keeps summary lines out of the file.
         */
        private boolean outputCSV = false;

        /**
         * Rejects any non-SQL job and any action other than START or KILL before scheduling. With
         * jUnit true nothing is scheduled, so the caller must invoke run itself.
         */
        public SQLProcess(JobExecute command, boolean jUnit) throws ServiceException {

            Job.Type type = command.getJob().getType();
            if (type != Job.Type.SQL)
                throw new ServiceException(Localise.format("unsupported job type - %s", type));

            job = (SQLJob) command.getJob();
            action = command.getAction();
            if (action != Job.Action.START && action != Job.Action.KILL)
                throw new ServiceException(Localise.format("unsupported action - %s", command.getAction()));

            // The task is set before the pool is handed it, so run always finds it.
            task = jUnit ? new DummyFuture() : new FutureTask<Void>(this, null);
            if (!jUnit)
                ThreadUtils.execute((FutureTask<?>) task);
        }

        @Override
        public void run() {

            try {

                switch (action) {

                    case START:
                        if (!job.isEchoJob())
                            start();
                        else
                            echo();
                        break;

                    case KILL:
                        kill();
                        break;

                    default:
                        break;
                }
            } catch (SQLException e) {
                // SQL failures are reported with an ERROR result; other exceptions get a Status
                // built from the exception alone.
                notifyListener(new Status(job.getName(), e).setResult(Status.Result.ERROR));
            } catch (Exception e) {
                notifyListener(new Status(job.getName(), e));
            } finally {
                // Clean-up runs only for START; the two-argument remove drops the entry only if it
                // still maps to this process, so a newer job registered under the same name stays
                // in place.
                if (action == Job.Action.START) {
                    processes.remove(job.getName(), this);
                    if (out != null)
                        out.close();
                }
            }
        }

        private void start() throws SQLException {

            Name name = job.getName();
            // Registered before connecting, so a KILL can find the job while the connection and
            // query are still pending.
            processes.put(name, this);

            File file = ProcessManager.getOutputFile(job);
            if (file != null) {
                // If the file cannot be opened the job still runs, with out left null, so only the
                // listener output is produced.
                try {
                    out = new PrintStream(file);
                } catch (FileNotFoundException e) {
                    Localise.logError(logger, "Cannot not open output file %1$s for job %2$s - %3$s", file.toString(), name.toString(), e.getMessage());
               }
                outputCSV = file.getName().endsWith(CSV_SUFFIX);
            }

            output = new Output.Builder(OUTPUT_LINES, 0);

            // Each PARAMETER property of the job is passed to the driver as a connection property.
            Properties properties = new Properties();
            for (Property property : job.getProperties(Property.Type.PARAMETER)) {
                properties.put(property.getName(), property.getValue());
            }

            connection = DriverManager.getConnection(job.getURL().toString(), properties);
            try {
                notifyListener(new Status(name, Status.State.RUNNING));

                try (Statement statement = connection.createStatement()) {
                    // The SQL lines are joined with newlines and run in a single execute call,
                    // which may yield several result sets and update counts for readOutput to
                    // walk; the finally below closes the connection whatever fails here.
                    statement.execute(StringUtils.join("\n", job.getSQL()));

                    readOutput(statement);
                }
            } finally {
                connection.close();
            }
        }

        private void kill() {

            Name name = job.getName();

            // Removes the target from the map by name; if nothing is registered under it, the KILL
            // is answered with an ERROR status instead.
            SQLProcess process = processes.remove(name);
            if (process == null) {
                notifyListener(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Not running", name)));
                return;
            }

            killed = true;
            // Cancelling with interrupt marks the target's FutureTask cancelled, which its reading
            // loops check after each row and each result.
            process.task.cancel(true);
        }

        /**
         * Dry run: reports the SQL, URL, parameter properties and output target in underlined
         * sections without connecting; when EchoUtil fails, the status gets exit value 1 and its
         * message.
         */
        private void echo() {

            EchoUtil echo = new EchoUtil(job);

            Status status = new Status(job.getName(), Status.State.STOPPED);

            output = new Output.Builder();

            String s = Localise.format("SQL");
            // Each heading is underlined with as many dashes as it has characters, so "URL" gets
            // "---".
            output.addLines(s, StringUtils.fill('-', s.length()));
            for (String line : job.getSQL()) {
                output.addLine("  " + line);
            }

            s = Localise.format("URL");
            output.addLines("", s, StringUtils.fill('-', s.length()), "  " + job.getURL().toString());

            s = Localise.format("Properties");
            output.addLines("", s, StringUtils.fill('-', s.length()));
            for (Property property : job.getProperties(Property.Type.PARAMETER)) {
                output.addLines("  " + property.getName() + " = " + property.getValue());
            }

            s = Localise.format("Output");
            output.addLines("", s, StringUtils.fill('-', s.length()), job.getOutput().toString());

            status.setOutput(output.build());

            if (!echo.run()) {
                status.setExitValue(1).setMessage(echo.message);
            }

            notifyListener(status);
        }

        /**
         * Follows the JDBC multiple-results protocol: a null result set with update count -1 means
         * no results remain, which is the loop's only normal exit. For example, a SELECT followed
         * by an UPDATE of 3 rows yields a table, then "(3 updates)", then -1 and the final status.
         */
        private void readOutput(Statement statement) throws SQLException {

            while (true) {

                ResultSet result = statement.getResultSet();
                if (result != null) {

                    if (outputCSV)
                        outputCSV(result);
                    else
                        outputText(result);

                } else {

                    int updates = statement.getUpdateCount();
                    if (updates >= 0) {
                        String s = String.format("(%d updates)", updates);
                        // In CSV mode the update count goes only to the listener tail, so the .csv
                        // file holds nothing but table rows.
                        if (!outputCSV)
                            output(s, true);
                        else
                            output.appendTail(s);
                    } else
                        break;
                }

                // Cancellation is also checked between results, so a kill stops a batch before the
                // next statement's results are read.
                if (task.isCancelled()) {
                    killed = true;
                    break;
                }

                statement.getMoreResults();
            }

            Status status = new Status(job.getName()).setOutput(output.build());
            // A cancelled run reports KILLED with no exit value; otherwise the result is SUCCESS
            // with exit value 0.
            if (!killed)
                status.setResult(Status.Result.SUCCESS).setExitValue(0);
            else
                status.setResult(Status.Result.KILLED);

            notifyListener(status);
        }

        /**
         * Formats rows as an aligned text table. The table only buffers rows until it reaches the
         * head line limit, so column widths come from those first rows. Later rows are formatted
         * one at a time with the same layout and, once the head is full, reach only the output
         * file.
         */
        private void outputText(ResultSet result) throws SQLException {

            TableFormatter table = new TableFormatter();
            table.setHeaderSeparator('-');
            table.setHeaderColumnSeparator("-+-");
            table.setColumnSeparator(" | ");

            ResultSetMetaData metaData = result.getMetaData();
            int columns = metaData.getColumnCount();

            int rows = 0;
            int i = 0;
            // Post-increment makes i run from 1 to columns, matching JDBC's 1-based column
            // numbering.
            while (i++ < columns) {

                String name = metaData.getColumnName(i);
                int type = metaData.getColumnType(i);

                table.addColumn(name);

                // Numeric and timestamp columns are right-aligned; every other type keeps the
                // default alignment.
                switch (type) {
                    case Types.BIGINT:
                    case Types.BIT:
                    case Types.DECIMAL:
                    case Types.DOUBLE:
                    case Types.FLOAT:
                    case Types.INTEGER:
                    case Types.REAL:
                    case Types.SMALLINT:
                    case Types.TIMESTAMP:
                    case Types.TIMESTAMP_WITH_TIMEZONE:
                    case Types.TINYINT:
                        table.alignColumn(name, TableFormatter.Column.Align.RIGHT);
                }
            }

            int maxLines = output.getHeadLinesMax();

            while (result.next()) {

                i = 0;
                while (i++ < columns) {
                    table.addValue(result.getString(i));
                }

                table.endRow();
                rows++;

                if (task.isCancelled()) {
                    killed = true;
                    break;
                }

                // With a head limit of 20, buffering stops once the rendered table, header lines
                // included, reaches 20 lines.
                if (table.getLineCount() >= maxLines)
                    break;
            }

            for (String line : table.toString().split("\\n"))
                output(line, false);

            // write the remaining rows of the result set
            String[] row;
            // This next call moves to the row after the buffered ones, so the do-while body
            // handles that row before asking for more.
            if (result.next() && !killed) {
                row = new String[columns];
                do {
                    i = 0;
                    while (i < columns) {
                        // The array index is taken before i is incremented, and getString sees the
                        // incremented value, so row[0] gets column 1, row[1] gets column 2, and so
                        // on.
                        row[i++] = result.getString(i);
                    }
                    output(table.toString(row), false);
                    rows++;
                    if (task.isCancelled()) {
                        killed = true;
                        break;
                    }
                } while (result.next());
            }

            // The row count is forced into the tail even when the head is full; after a kill it
            // reads as a lower bound, such as "(>57 rows)".
            output(String.format(killed ? "(>%d rows)" : "(%d rows)", rows), true);
        }

        /**
         * Writes the header and every row as comma-joined quoted fields without a buffering step;
         * the row count line goes only to the listener output, never to the file.
         */
        private void outputCSV(ResultSet result) throws SQLException {

            ResultSetMetaData metaData = result.getMetaData();

            int columns = metaData.getColumnCount();
            int rows = 0;

            String[] row = new String[columns];
            int i = 0;
            while (i < columns) {
                // Same index order as in outputText: row[0] gets the name of column 1.
                row[i++] = StringUtils.csvQuote(metaData.getColumnName(i));
            }
            output(StringUtils.join(",", row), false);

            while (result.next()) {

                i = 0;
                while (i < columns) {
                    row[i++] = StringUtils.csvQuote(result.getString(i));
                }
                output(StringUtils.join(",", row), false);

                rows++;
                if (task.isCancelled()) {
                    killed = true;
                    break;
                }
            }

            String s = String.format(killed ? "(>%d rows)" : "(%d rows)", rows);
            // The count line goes into the head if there is room, otherwise into the tail.
            if (!output.isHeadFull())
                output.addLine(s);
            else
                output.appendTail(s);
        }

        /**
         * Every line reaches the output file when one is open. The listener sees a line only while
         * the head has room, or when forceAppend puts it in the tail, which is how summaries
         * survive long results.
         */
        private void output(String line, boolean forceAppend) {
            if (!output.isHeadFull())
                output.addLine(line);
            else if (forceAppend)
                output.appendTail(line);
            if (out != null)
                out.println(line);
        }
    }

    /**
     * Future used when a process is built for tests: it never reports cancelled or done, and
     * cancel has no effect, so the kill checks in the loops never fire.
     */
    private static class DummyFuture implements Future {

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return false;
        }

        public Object get() {
            return null;
        }

        public Object get(long timeout, TimeUnit unit) {
            return null;
        }
    }
}
