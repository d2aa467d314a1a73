/*
 * Runs one SQL job of three statements against PostgreSQL and checks how the output file's
 * extension chooses its format. A .txt output gets a text table with the update counts. A .csv
 * output gets plain CSV, while the status output still carries the rows, the row count and the
 * update counts. run(output) builds and runs the job and asserts success, and each test compares
 * the lines.
 */
package com.melrelix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;

import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SQL jobs on the PostgreSQL server that .ci/run starts on 127.0.0.1:55811 (MELRELIX_TEST_JDBC_URL
 * names another).
 */
class SQLJobTest {

    @BeforeAll
    static void cluster() throws Exception {
        Cluster.hz();
    }

    /**
     * The environment variable wins over the default, if it is set.
     */
    static final String URL = System.getenv().getOrDefault("MELRELIX_TEST_JDBC_URL", "jdbc:postgresql://127.0.0.1:55811/postgres");

    @TempDir
    Path out;

    List<Status> run(String output) throws Exception {
        // Dots become dashes in the job name, so "rows.csv" runs as /agent/sql/rows-csv.
        SQLJob job = new SQLJob(Name.parse("/agent/sql/" + output.replace('.', '-')));
        // A temp table lasts only for its session, so each run creates it afresh. The comma in
        // 'two, too' tests CSV quoting.
        job.setURL(new URI(URL)).setSQL(List.of("create temp table t (id int, name text);",
            "insert into t values (1, 'one'), (2, 'two, too');", "select id, name from t order by id;"));
        // Connects as the account running the tests.
        job.setProperty(new Property("user", System.getProperty("user.name"), Property.Type.PARAMETER, false));
        job.setOutput(new URL("file:" + out.resolve(output)));
        List<Status> run = Cluster.run(job);
        Status last = run.get(run.size() - 1);
        assertEquals(Status.State.RUNNING, run.get(0).getState(), run::toString);
        assertEquals(Status.Result.SUCCESS, last.getResult(), run::toString);
        return run;
    }

    @Test
    void writesATextTableOrCsvForACsvOutput() throws Exception {
        List<Status> run = run("rows.txt");
        // The create statement counts as 0 updates and the insert as 2.
        List<String> table = List.of("(0 updates)", "(2 updates)", "id | name", "---+---------", " 1 | one", " 2 | two, too", "(2 rows)");
        assertEquals(table, Files.readAllLines(out.resolve("rows.txt")));
        assertEquals(table, run.get(run.size() - 1).getOutput().getLines());

        run = run("rows.csv");
        assertEquals(List.of("id,name", "1,one", "2,\"two, too\""), Files.readAllLines(out.resolve("rows.csv")));
        // In the CSV case the status output lists the rows and their count first, then "...", then
        // the update counts.
        assertEquals(List.of("id,name", "1,one", "2,\"two, too\"", "(2 rows)", "...", "(0 updates)", "(2 updates)"),
            run.get(run.size() - 1).getOutput().getLines());
    }
}
