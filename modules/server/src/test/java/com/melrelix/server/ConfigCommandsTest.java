/*
 * Checks configuration queries and commands through one administrator connection per test. The
 * setFilter regex chooses which names are listed; setStartup switches to the startup properties
 * and setHidden to the hidden ones. The command test sets, re-sets and unsets values, reading the
 * history by change id and comparing refusal texts. It also reads Configs directly to see that the
 * change reached this JVM.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static com.melrelix.server.RunningServer.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.config.Config;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.ConfigQuery;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunningServer.class)
class ConfigCommandsTest {

	private CommandConnection admin;

	@BeforeEach
	void login() throws Exception {
		admin = RunningServer.admin();
	}

	@AfterEach
	void logout() {
		admin.close();
	}

	/**
	 * Sends the query, expects success, and keeps only the property names, in reply order.
	 */
	private List<String> names(ConfigQuery query) {
		return ((ConfigQuery.Response) ok(admin, query)).getConfigs().stream().map(Config::getName).collect(Collectors.toList());
	}

	@Test
	void configQueryOfNormalStartupAndHiddenConfigs() {
		List<String> normal = names(new ConfigQuery().setFilter(Filter.getFilter("^melrelix.connection.")));
		assertTrue(normal.containsAll(List.of("melrelix.connection.close", "melrelix.connection.lock")), normal.toString());
		// Startup properties such as MELRELIX_DATA_DIR appear only when setStartup is set.
		assertTrue(names(new ConfigQuery().setFilter(Filter.getFilter("^MELRELIX_")).setStartup(true)).contains("MELRELIX_DATA_DIR"));
		List<String> hidden = names(new ConfigQuery().setFilter(new Filter()).setHidden(true));
		// The hidden listing holds melrelix.license but not ordinary properties like
		// melrelix.connection.lock.
		assertTrue(hidden.contains("melrelix.license") && !hidden.contains("melrelix.connection.lock"), hidden.toString());
	}

	@Test
	void configCommandSetsAndUnsetsAndKeepsEachVersion() {
		// Taken before any change below; the history query at this id is expected to be refused.
		String before = AccessCommandsTest.getLastChangeId(admin);
		ok(admin, new ConfigCommand("melrelix.connection.close", "2 hours"));
		ok(admin, new ConfigCommand("melrelix.connection.close", "3 hours"));
		ok(admin, new ConfigCommand("melrelix.environment.test", "x"));
		// Read from Configs in the test JVM, so the command's value must have reached this
		// process.
		assertEquals("3 hours", Configs.get("melrelix.connection.close").toString());
		// Setting the current value again counts as no change and is refused.
		assertEquals("Property already set to this value", refused(admin, new ConfigCommand("melrelix.connection.close", "3 hours")));
		assertEquals("invalid period", refused(admin, new ConfigCommand("melrelix.connection.close", "soon")));
		// A period that does not parse is refused with "invalid period". Startup properties cannot
		// be changed at run time.
		assertEquals("Startup properties cannot be modified", refused(admin, new ConfigCommand("MELRELIX_DATA_DIR", "/")));

		// Versions come back in request order: "0" is the current 3 hours, "-1" the 2 hours before
		// it.
		ConfigQuery.Response history = ok(admin, new ConfigQuery("melrelix.connection.close", List.of("0", "-1")));
		assertEquals("[3 hours, 2 hours]",
			history.getConfigs().stream().map(c -> c.getValue().toString()).collect(Collectors.toList()).toString());
		assertEquals("Configuration property /_melrelix/configuration/melrelix.connection.close change " + before + " does not exist",
			refused(admin, new ConfigQuery("melrelix.connection.close", List.of(before))));

		// A null value unsets a property, which puts melrelix.connection.close back to its
		// default. Unsetting melrelix.environment.test a second time is refused because it no
		// longer exists.
		ok(admin, new ConfigCommand("melrelix.connection.close", null));
		ok(admin, new ConfigCommand("melrelix.environment.test", null));
		assertTrue(Configs.isDefault("melrelix.connection.close"));
		assertEquals("Property does not exist", refused(admin, new ConfigCommand("melrelix.environment.test", null)));
	}
}
