/*
 * Exercises Configs, the registry of named, typed settings. Settings holds constants whose
 * annotations give each config its type, default and limits; addConfigs registers them once before
 * all tests. Each test sets, reads, unsets or copies these values, and the unset after each test
 * puts the defaults back. Lazy checks that registering reads the annotations without initialising
 * the class, keeps a value set before registration and takes values from system properties.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.DoubleConfig;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigsTest {

    /**
     * Each constant's value is the config name, and its annotation gives the type, default and
     * limits.
     */
    static class Settings {
        @IntegerConfig.Annotation(defaultValue = 5, minValue = 1, maxValue = 10)
        static final String RETRIES = "coretests.retries";

        @PeriodConfig.Annotation(defaultValue = "2 minutes")
        static final String TIMEOUT = "coretests.timeout";

        @BooleanConfig.Annotation(defaultValue = true)
        static final String ENABLED = "coretests.enabled";

        @StringConfig.Annotation(defaultValue = "info", regex = "debug|info|warn")
        static final String LEVEL = "coretests.level";

        @DoubleConfig.Annotation(defaultValue = 1.5)
        static final String RATIO = "coretests.ratio";
    }

    /**
     * Only Lazy's static initialiser sets this, so it stays false as long as Lazy is never
     * initialised.
     */
    static boolean lazyInitialised = false;

    static class Lazy {
        @IntegerConfig.Annotation(defaultValue = 1)
        static final String EARLY = "coretests.early";

        @IntegerConfig.Annotation(defaultValue = 1)
        static final String FROM_SYSTEM = "coretests.fromsystem";

        static {
            lazyInitialised = true;
        }
    }

    @BeforeAll
    static void define() {
        Configs.addConfigs(Settings.class);
    }

    @AfterEach
    void unset() {
        // Lazy's two names are not on this list, so a value set for them stays after the test.
        for (String name : List.of(Settings.RETRIES, Settings.TIMEOUT, Settings.ENABLED, Settings.LEVEL, Settings.RATIO, "coretests.free")) {
            Configs.unset(name);
        }
    }

    @Test
    void annotatedConfigsReadTheirDefaults() {
        assertEquals(Integer.valueOf(5), Configs.get(Settings.RETRIES));
        assertEquals(new Period(2, Period.Unit.MINUTE), Configs.get(Settings.TIMEOUT));
        assertEquals(Boolean.TRUE, Configs.get(Settings.ENABLED));
        assertEquals("info", Configs.get(Settings.LEVEL));
        assertTrue(Configs.isDefault(Settings.RETRIES));
        // This name is not declared in Settings, yet Configs already gives it a value.
        assertEquals("/bin:/usr/bin", Configs.get("melrelix.environment.path"));
    }

    @Test
    void setValuesAreReadUntilUnset() {
        Configs.set(Settings.RETRIES, "7");
        Configs.set(Settings.TIMEOUT, "90 seconds");
        // "no" is read as false.
        Configs.set(Settings.ENABLED, "no");
        assertEquals(Integer.valueOf(7), Configs.get(Settings.RETRIES));
        assertEquals(new Period(90, Period.Unit.SECOND), Configs.get(Settings.TIMEOUT));
        assertEquals(Boolean.FALSE, Configs.get(Settings.ENABLED));
        assertFalse(Configs.isDefault(Settings.RETRIES));
        Configs.unset(Settings.RETRIES);
        assertEquals(Integer.valueOf(5), Configs.get(Settings.RETRIES));
        // a double without a minimum takes less than zero
        Configs.set(Settings.RATIO, "-0.5");
        // RATIO declares no minValue, so a negative value is accepted.
        assertEquals(-0.5, (Double) Configs.get(Settings.RATIO));
    }

    @Test
    void valuesOfTheWrongTypeOrOutOfRangeAreRefused() {
        Configs.set(Settings.RETRIES, "3");
        assertThrows(IllegalArgumentException.class, () -> Configs.set(Settings.RETRIES, "abc"));
        // 11 is above the maxValue of 10.
        assertThrows(IllegalArgumentException.class, () -> Configs.set(Settings.RETRIES, "11"));
        assertThrows(IllegalArgumentException.class, () -> Configs.set(Settings.TIMEOUT, "soon"));
        // "500 ms" is refused, just as "soon" is.
        assertThrows(IllegalArgumentException.class, () -> Configs.set(Settings.TIMEOUT, "500 ms"));
        assertThrows(IllegalArgumentException.class, () -> Configs.set(Settings.ENABLED, "maybe"));
        assertThrows(IllegalArgumentException.class, () -> Configs.set(Settings.LEVEL, "trace"));
        // The refused values left the last good value, 3, in place.
        assertEquals(Integer.valueOf(3), Configs.get(Settings.RETRIES));
        assertTrue(Configs.isDefault(Settings.LEVEL));
    }

    @Test
    void anUndefinedNameHoldsAnyTextOnceSet() {
        assertNull(Configs.get("coretests.free"));
        Configs.set("coretests.free", "anything");
        assertEquals("anything", Configs.get("coretests.free"));
        Configs.unset("coretests.free");
        assertNull(Configs.get("coretests.free"));
    }

    @Test
    void definingKeepsEarlierValuesAndTakesSystemPropertiesWithoutInitialisingTheClass() {
        // Lazy.EARLY is a compile-time constant, so using it does not initialise Lazy. The value
        // is set before Lazy is registered, and registering must keep it.
        Configs.set(Lazy.EARLY, "4");
        System.setProperty(Lazy.FROM_SYSTEM, "8");
        try {
            Configs.addConfigs(Lazy.class);
        } finally {
            // Cleared in finally so the system property cannot leak into other tests.
            System.clearProperty(Lazy.FROM_SYSTEM);
        }
        assertEquals(Integer.valueOf(4), Configs.get(Lazy.EARLY));
        assertEquals(Integer.valueOf(8), Configs.get(Lazy.FROM_SYSTEM));
        // A value taken from a system property is marked EXTERNAL.
        assertEquals(Config.Type.EXTERNAL, Configs.getConfig(Lazy.FROM_SYSTEM).getType());
        assertFalse(lazyInitialised);
    }

    @Test
    void listenersHearChangesAndCopiesAreIndependent() {
        List<Object> heard = new ArrayList<>();
        Configs.addListener(Settings.LEVEL, config -> heard.add(config.getValue()));
        Configs.set(Settings.LEVEL, "warn");
        // getConfig gives a copy, so setting it to 9 does not touch the registry until setConfig
        // installs it.
        IntegerConfig copy = Configs.getConfig(Settings.RETRIES);
        copy.set("9");
        // The listener is never removed and stays registered after this test.
        assertEquals(List.of("warn"), heard);
        assertEquals(Integer.valueOf(5), Configs.get(Settings.RETRIES));
        Configs.setConfig(copy);
        assertEquals(Integer.valueOf(9), Configs.get(Settings.RETRIES));
    }

}
