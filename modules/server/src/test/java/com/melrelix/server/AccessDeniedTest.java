/*
 * Checks that commands sent by a user who lacks a permission are refused, comparing the exact
 * "does not have ... access to ..." message of each. Two users are created once for the whole
 * class: denied-user, with no ACL, and denied-reader, with READ on /_melrelix only. The
 * parameterized test pairs each command with the access it needs, which shows the mapping of
 * commands to names. For example, a licence or limit query for another user needs admin on users,
 * and a licence load needs write on configuration. Two further tests show the requests a user may
 * make about itself, and that READ on the parent name allows reads but not writes below it.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static com.melrelix.server.RunningServer.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.core.Filter;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.AnnouncementCommand;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.LicenseCommand;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.LimitReset;
import com.melrelix.messaging.message.ProtectedCommand;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.QueueCommand;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.ServerQuery;
import com.melrelix.messaging.message.ServiceCommand;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserPassword;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.UserRefresh;

import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each handler's checkAccess refuses a user without the permission on its /_melrelix name.
 */
@ExtendWith(RunningServer.class)
class AccessDeniedTest {

	private static CommandConnection admin;
	private static CommandConnection plain;

	@BeforeAll
	static void login() throws Exception {
		admin = RunningServer.admin();
		ok(admin, new UserCommand(new User("denied-user", "", "pw"), UserCommand.Action.CREATE));
		ok(admin, new UserCommand(new User("denied-reader", "", "pw"), UserCommand.Action.CREATE));
		// READ on /_melrelix itself, which the last test relies on to reach the names below it.
		ok(admin, new ACLCommand(new ACL(Name.parse("/_melrelix"), "denied-reader", ACL.Permission.READ), ACLCommand.Action.CREATE));
		// Opened only after denied-user exists, since the connection logs in as that user.
		plain = RunningServer.connect("denied-user", "pw");
	}

	@AfterAll
	static void logout() {
		plain.close();
		admin.close();
	}

	/**
	 * Each pair is a command and the phrase that follows "does not have" in its refusal. The
	 * phrase gives the permission and the name that command is checked against. ClusterQuery
	 * shares ServerQuery's /_melrelix/servers, and the ACL CREATE is checked against its own
	 * target /denied.
	 */
	static Stream<Arguments> guardedCommands() {
		return Stream.of(
			Arguments.of(new ACLCommand(new ACL(Name.parse("/denied"), "denied-user", ACL.Permission.ADMIN), ACLCommand.Action.CREATE), "admin access to /denied"),
			Arguments.of(new HostACLQuery(), "read access to /_melrelix/host"),
			Arguments.of(new HostACLCommand(new HostACL("denied-user", "root@*"), HostACLCommand.Action.SET), "admin access to /_melrelix/host"),
			Arguments.of(new ProtectedQuery(Protected.Type.USER), "read access to /_melrelix/protected"),
			Arguments.of(new ProtectedCommand(Protected.Type.USER, "root", ProtectedCommand.Action.DELETE), "admin access to /_melrelix/protected"),
			Arguments.of(new UserQuery(), "read access to /_melrelix/users"),
			Arguments.of(new UserCommand(new User("denied-new", "", "pw"), UserCommand.Action.CREATE), "admin access to /_melrelix/users"),
			Arguments.of(new UserPassword("admin", "pw"), "admin access to /_melrelix/users"),
			Arguments.of(new UserRefresh("admin"), "admin access to /_melrelix/users"),
			Arguments.of(new RoleQuery(new Filter()), "read access to /_melrelix/roles"),
			Arguments.of(new RoleCommand(new Role("denied-role"), RoleCommand.Action.CREATE), "admin access to /_melrelix/roles"),
			Arguments.of(new LicenseQuery(LicenseQuery.Type.USER, "admin"), "admin access to /_melrelix/users"),
			Arguments.of(new LimitQuery(LimitQuery.Type.USER, "admin"), "admin access to /_melrelix/users"),
			Arguments.of(new LimitReset(), "admin access to /_melrelix/users"),
			Arguments.of(new LicenseCommand(LicenseCommand.Type.LOAD, "type: free"), "write access to /_melrelix/configuration"),
			Arguments.of(new ConfigQuery("melrelix.connection.lock"), "read access to /_melrelix/configuration"),
			Arguments.of(new ConfigCommand("melrelix.connection.lock", "1 minute"), "write access to /_melrelix/configuration"),
			Arguments.of(new QueueCommand("commands", QueueCommand.Action.FLUSH), "admin access to /_melrelix/queues"),
			Arguments.of(new ServiceQuery(Service.Type.USER), "read access to /_melrelix/services"),
			Arguments.of(new ServiceCommand(Service.Type.USER, ServiceCommand.Action.RELOAD), "admin access to /_melrelix/services"),
			Arguments.of(new AnnouncementCommand("denied"), "admin access to /_melrelix/announcements"),
			Arguments.of(new ConnectionQuery(), "read access to /_melrelix/connections"),
			Arguments.of(new AgentQuery(), "read access to /_melrelix/agents"),
			Arguments.of(new ServerQuery(), "read access to /_melrelix/servers"),
			Arguments.of(new ClusterQuery(), "read access to /_melrelix/servers"));
	}

	@ParameterizedTest
	@MethodSource("guardedCommands")
	void refusedWithoutThePermission(CommandMessage command, String access) {
		// denied-user holds no ACL, so every guarded command must be refused with this exact text.
		assertEquals("User denied-user does not have " + access, refused(plain, command));
	}

	@Test
	void ownUserPasswordAndLimitsNeedNoPermission() {
		// The own user's query, refresh, limits and password change succeed without any ACL.
		// Called without a name, UserRefresh and LimitQuery act on the connected user.
		ok(plain, new UserQuery("denied-user"));
		ok(plain, new UserRefresh());
		ok(plain, new LimitQuery(LimitQuery.Type.USER));
		ok(plain, new UserPassword("denied-user", "pw"));
	}

	@Test
	void readOnTheParentGroupGivesReadButNoMoreBelowIt() throws Exception {
		// A separate session, closed in the finally block even when an assertion fails, so the
		// shared connections stay as they are.
		CommandConnection reader = RunningServer.connect("denied-reader", "pw");
		try {
			ok(reader, new UserQuery());
			ok(reader, new ConfigQuery("melrelix.connection.lock"));
			ok(reader, new ServerQuery());
			// READ inherited from /_melrelix satisfies the read queries above but not the write
			// and admin checks below it. The delete is refused, so denied-user stays in place for
			// the other tests.
			assertEquals("User denied-reader does not have write access to /_melrelix/configuration",
				refused(reader, new ConfigCommand("melrelix.connection.lock", "1 minute")));
			assertEquals("User denied-reader does not have admin access to /_melrelix/users",
				refused(reader, new UserCommand("denied-user", UserCommand.Action.DELETE)));
		}
		finally {
			reader.close();
		}
	}
}
