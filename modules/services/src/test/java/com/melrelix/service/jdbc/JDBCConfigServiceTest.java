/*
 * Checks the JDBC config service, which keeps the program's settings as name and value rows in a
 * PostgreSQL table, against a PostgreSQL server started for the test. System properties choose the
 * service, its connection and its table before any test calls Configs. The tests write rows over a
 * separate JDBC connection to change values behind the service, then read and set through Configs
 * and through a newly connected service. Compare-and-set is traced against a row changed in this
 * way.
 */
package com.melrelix.service.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.melrelix.core.ConfigService;
import com.melrelix.core.Configs;
import com.melrelix.service.Hosts;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's configuration in PostgreSQL (MELRELIX_CONFIG_SERVICE=JDBC), against a PostgreSQL
 * started here.
 */
class JDBCConfigServiceTest {
    @TempDir
    static Path dir;
    static Hosts.Postgres postgres;

    @BeforeAll
    static void startPostgres() throws Exception {
        postgres = new Hosts.Postgres(dir);
        System.setProperty("MELRELIX_CONFIG_SERVICE", "JDBC");
        System.setProperty("JDBC_URL", postgres.url());
        System.setProperty("JDBC_USER", Hosts.Postgres.USER);
        System.setProperty("JDBC_PASSWORD", Hosts.Postgres.PASSWORD);
        // The table that the tests create and update directly over JDBC.
        System.setProperty("JDBC_TABLE_CONFIG", "melrelix_config");
    }

    @AfterAll
    static void stopPostgres() throws Exception {
        postgres.close();
    }

    /**
     * Runs one statement on its own connection; JDBC connections auto-commit by default, so the
     * change is visible to the service at once.
     */
    static void execute(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(postgres.url(), Hosts.Postgres.USER, Hosts.Postgres.PASSWORD);
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    @Test
    void configurationIsReadFromAndSetInTheDatabase() throws Exception {
        // The name column is the primary key, so a second set of the same key must replace the row
        // rather than insert another.
        execute("CREATE TABLE IF NOT EXISTS melrelix_config (bc_name VARCHAR(255) PRIMARY KEY, bc_value TEXT NOT NULL)");
        execute("INSERT INTO melrelix_config VALUES ('melrelix.status.service', 'AWS')");

        assertInstanceOf(JDBCConfigService.class, Configs.getService());
        assertEquals("AWS", Configs.get("melrelix.status.service"));

        // as a ConfigCommand sets it, twice (insert, then replace); a restarted program reads it back
        Configs.set("melrelix.user.service", "AD");
        Configs.set("melrelix.user.service", "Unix");
        JDBCConfigService restarted = new JDBCConfigService();
        restarted.connect();
        assertEquals("Unix", restarted.getProperty("melrelix.user.service"));
    }

    @Test
    void compareAndSetOnAChangedValueIsRefused() throws Exception {
        ConfigService service = Configs.getService();
        // With null expected on a key that has no row, "a" is stored and returned.
        assertEquals("a", service.setProperty("cas.key", "a", null));
        // Changed in the table behind the service, so the service's expectation of "a" is now
        // stale.
        execute("UPDATE melrelix_config SET bc_value = 'b' WHERE bc_name = 'cas.key'");

        // each refusal returns the value that the table holds, and leaves it
        assertEquals("b", service.setProperty("cas.key", "c", "a"));
        assertEquals("b", service.setProperty("cas.key", "c", null));
        assertEquals("b", service.setProperty("cas.key", "c", ""));
        // Only an expected value equal to the stored one, "b", lets the write of "c" through.
        assertEquals("c", service.setProperty("cas.key", "c", "b"));

        JDBCConfigService other = new JDBCConfigService();
        other.connect();
        // A newly connected instance confirms that "c" is in the table.
        assertEquals("c", other.getProperty("cas.key"));
    }
}
