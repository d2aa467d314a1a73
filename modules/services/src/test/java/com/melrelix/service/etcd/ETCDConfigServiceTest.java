/*
 * Checks the etcd config service, which keeps the program's settings as etcd keys under a
 * directory prefix, against an etcd server started for the test. System properties choose the
 * service and its endpoint before any test calls Configs, so Configs.getService returns the etcd
 * service. One test reads a value put straight into etcd and shows that a value set through
 * Configs is seen by a newly connected service. The other test traces compare-and-set against a
 * value changed behind the service's back.
 */
package com.melrelix.service.etcd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.melrelix.core.ConfigService;
import com.melrelix.core.Configs;
import com.melrelix.service.Hosts;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's configuration in etcd (MELRELIX_CONFIG_SERVICE=etcd), against an etcd started here.
 */
class ETCDConfigServiceTest {
    @TempDir
    static Path dir;
    static Hosts.Etcd etcd;

    @BeforeAll
    static void startEtcd() throws Exception {
        etcd = new Hosts.Etcd(dir);
        System.setProperty("MELRELIX_CONFIG_SERVICE", "etcd");
        System.setProperty("ETCD_ENDPOINTS", etcd.endpoint());
        // Keys are stored under this prefix; the test puts /melrelix/melrelix.status.service to
        // set melrelix.status.service.
        System.setProperty("ETCD_DIR", "/melrelix/");
    }

    @AfterAll
    static void stopEtcd() throws Exception {
        etcd.close();
    }

    @Test
    void configurationIsReadFromAndSetInEtcd() throws Exception {
        // Written straight into etcd, bypassing the service, so the read below must come from
        // etcd.
        etcd.put("/melrelix/melrelix.status.service", "JDBC");

        assertInstanceOf(ETCDConfigService.class, Configs.getService());
        assertEquals("JDBC", Configs.get("melrelix.status.service"));

        // as a ConfigCommand sets it; a restarted program reads it back from etcd
        Configs.set("melrelix.user.service", "Unix");
        // A newly connected instance has no state from the first one, so it can only find the
        // value in etcd.
        ETCDConfigService restarted = new ETCDConfigService();
        restarted.connect();
        assertEquals("Unix", restarted.getProperty("melrelix.user.service"));
    }

    @Test
    void compareAndSetOnAChangedValueIsRefused() throws Exception {
        ConfigService service = Configs.getService();
        // setProperty(key, value, expected) returns the value held afterwards; with null expected
        // on a key not yet set, "a" is stored.
        assertEquals("a", service.setProperty("cas.key", "a", null));
        // Changed in etcd behind the service, so the service's expectation of "a" is now stale.
        etcd.put("/melrelix/cas.key", "b");

        // each refusal returns the value that etcd holds, and leaves it
        assertEquals("b", service.setProperty("cas.key", "c", "a"));
        assertEquals("b", service.setProperty("cas.key", "c", null));
        assertEquals("b", service.setProperty("cas.key", "c", ""));
        // Only an expected value equal to what etcd holds, "b", lets the write of "c" through.
        assertEquals("c", service.setProperty("cas.key", "c", "b"));

        ETCDConfigService other = new ETCDConfigService();
        other.connect();
        // A newly connected instance confirms that "c" reached etcd.
        assertEquals("c", other.getProperty("cas.key"));
    }
}
