/*
 * Exercises the management of users, roles, passwords and the guest through the shared server from
 * RunningServer, acting as admin over a fresh connection in each test. ok sends a message and
 * expects success. refused expects a refusal and returns its text, which the tests compare word
 * for word. Names carry a prefix for each test (uc-, rc-), so the tests don't step on each other's
 * entries on the same server.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static com.melrelix.server.RunningServer.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Filter;
import com.melrelix.core.Role;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserPassword;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.UserRefresh;

import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunningServer.class)
class UserCommandsTest {

	/**
	 * A new admin connection for each test, opened before it and closed after it.
	 */
	private CommandConnection admin;

	@BeforeEach
	void login() throws Exception {
		admin = RunningServer.admin();
	}

	@AfterEach
	void logout() {
		admin.close();
	}

	@Test
	void userCommandsCreateUpdateChangePasswordRefreshAndDelete() throws Exception {
		ok(admin, new RoleCommand(new Role("uc-devs", "developers"), RoleCommand.Action.CREATE));
		// The role is created first, since creating a user with a missing role is refused, as
		// shown below.
		ok(admin, new UserCommand(new User("uc-ann", "Ann", "annpw").addRole("uc-devs"), UserCommand.Action.CREATE));
		ok(admin, new UserCommand(new User("uc-ben", "Ben", "benpw"), UserCommand.Action.CREATE));
		assertEquals("User uc-ben already exists",
			refused(admin, new UserCommand(new User("uc-ben", "", "x"), UserCommand.Action.CREATE)));
		assertEquals("Role uc-nosuch does not exist",
			refused(admin, new UserCommand(new User("uc-cy", "", "x").addRole("uc-nosuch"), UserCommand.Action.CREATE)));
		ok(admin, new UserCommand(new User("uc-ben", "Benjamin", "ignored"), UserCommand.Action.UPDATE));
		ok(admin, new UserPassword("uc-ben", "benpw2"));
		assertEquals("User uc-nosuch does not exist", refused(admin, new UserPassword("uc-nosuch", "x")));

		// The UPDATE above replaced the description with Benjamin.
		assertEquals("Benjamin", ((UserQuery.Response) ok(admin, new UserQuery("uc-ben"))).getUser().getDescription());
		assertEquals("uc-ann", ((UserRefresh.Response) ok(admin, new UserRefresh("uc-ann"))).getUser().getName());
		// Unlike the other refusals, this text names no user.
		assertEquals("User does not exist", refused(admin, new UserRefresh("uc-nosuch")));
		// After UserPassword, the old password no longer logs in, and the new one does.
		assertThrows(ConnectionException.class, () -> RunningServer.connect("uc-ben", "benpw"));
		CommandConnection ben = RunningServer.connect("uc-ben", "benpw2");
		try {
			assertEquals("uc-ben", ben.refreshUser().getName());
		}
		finally {
			ben.close();
		}

		ok(admin, new UserCommand("uc-ben", UserCommand.Action.DELETE));
		assertEquals("User uc-ben does not exist", refused(admin, new UserCommand("uc-ben", UserCommand.Action.DELETE)));
		// Even the admin connection cannot delete the admin account.
		assertEquals("User admin is read only", refused(admin, new UserCommand("admin", UserCommand.Action.DELETE)));
	}

	@Test
	void roleCommandsCreateUpdateQueryAndDeleteOnlyWhileUnheld() {
		ok(admin, new RoleCommand(new Role("rc-ops", "operators"), RoleCommand.Action.CREATE));
		ok(admin, new RoleCommand(new Role("rc-qa", "testers"), RoleCommand.Action.CREATE));
		assertEquals("Role rc-qa already exists", refused(admin, new RoleCommand(new Role("rc-qa"), RoleCommand.Action.CREATE)));
		ok(admin, new RoleCommand(new Role("rc-qa", "testing"), RoleCommand.Action.UPDATE));
		ok(admin, new UserCommand(new User("rc-eve", "", "pw").addRole("rc-ops"), UserCommand.Action.CREATE));

		// The ^rc- filter picks only this test's roles, whatever other tests left on the shared
		// server.
		RoleQuery.Response roles = ok(admin, new RoleQuery(Filter.getFilter("^rc-")));
		assertEquals("[rc-ops, rc-qa]", roles.getRoles().stream().map(Role::getName).sorted().collect(Collectors.toList()).toString());
		// The UPDATE above replaced the description 'testers' with 'testing'.
		assertEquals("testing", ((RoleQuery.Response) ok(admin, new RoleQuery("rc-qa", false))).getRole().getDescription());
		// A user given to a query with users is a role of its own
		assertEquals("rc-eve", ((RoleQuery.Response) ok(admin, new RoleQuery("rc-eve", true))).getRole().getName());

		// rc-ops is held by rc-eve, so deleting it is refused as active; rc-qa has no holder and
		// is deleted.
		assertEquals("Role rc-ops is active", refused(admin, new RoleCommand("rc-ops", RoleCommand.Action.DELETE)));
		ok(admin, new RoleCommand("rc-qa", RoleCommand.Action.DELETE));
		assertEquals("Role rc-qa does not exist", refused(admin, new RoleCommand("rc-qa", RoleCommand.Action.DELETE)));
	}

	@Test
	void guestUserComesWithItsConfiguration() throws Exception {
		// Both the guest password and the access flag are set before guest logs in.
		ok(admin, new ConfigCommand("melrelix.guest.user.password", "guestpw"));
		ok(admin, new ConfigCommand("melrelix.guest.user.access", "true"));
		CommandConnection guest = RunningServer.connect("guest", "guestpw");
		try {
			// The guest comes with no roles.
			assertTrue(guest.getUser().getRoles().isEmpty());
		}
		finally {
			guest.close();
		}

		// Setting the access config to null turns guest access off, and the guest no longer shows
		// up in user queries.
		ok(admin, new ConfigCommand("melrelix.guest.user.access", null));
		assertTrue(((UserQuery.Response) ok(admin, new UserQuery("guest"))).getUsers().isEmpty());
	}
}
