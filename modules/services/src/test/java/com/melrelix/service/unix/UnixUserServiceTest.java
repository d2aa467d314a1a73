package com.melrelix.service.unix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.ServerConnection;

import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Unix user service as the server loads it (melrelix.user.service=Unix on its Hazelcast member),
 * against this machine's passwd, group and PAM. Needs the local account and groups that .ci/run
 * creates: user mlxunix (password mlx-Unix-pw1) in group bc_mlxusers, group bc_mlxextra
 * administered by the account running the tests, and that account in group shadow.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class UnixUserServiceTest
{
	private static final String USER = "mlxunix";

	private static final String PASSWORD = "mlx-Unix-pw1";

	private static ServerConnection server;

	private static UserService service;

	@BeforeAll
	static void start() throws Exception
	{
		Configs.set(Connection.CONFIG_CLUSTER_NAME, "unixtests-" + UUID.randomUUID());
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = new ServerConnection(List.of(new InetSocketAddress("127.0.0.1", port)));
		server.getHazelcast().getCluster().promoteLocalLiteMember();
		Configs.set(UserService.CONFIG_USER_SERVICE, UnixUserService.SERVICE_NAME);
		service = UserService.getService(server.getHazelcast());
	}

	@AfterAll
	static void stop()
	{
		service.disconnect();
		server.close();
		Configs.unset(UserService.CONFIG_USER_SERVICE);
		Configs.unset(Connection.CONFIG_CLUSTER_NAME);
	}

	@Test
	void localUserLogsInWithTheRolesOfItsBcGroups() throws Exception
	{
		User user = service.authenticateUser(USER, PASSWORD);

		assertNotNull(user, "run .ci/run's Unix user steps as root");
		assertTrue(user.hasRole("mlxusers"));
		assertFalse(user.hasRole("bc_mlxusers"));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		assertNull(service.authenticateUser(USER, PASSWORD + "x"));
	}

	@Test
	void usersListsTheLocalAccounts()
	{
		List<String> names = service.getUsers(new Filter("mlx", Filter.Type.STARTS_WITH)).stream().map(User::getName).toList();

		assertTrue(names.contains(USER), names.toString());
		assertTrue(service.isRole("mlxusers"));
	}

	@Test
	void refreshPicksUpAGroupChange() throws Exception
	{
		assertFalse(service.getUser(USER).hasRole("mlxextra"));
		gpasswd("-a");
		try
		{
			assertFalse(service.getUser(USER).hasRole("mlxextra"), "cached until the refresh");
			service.refresh();
			assertTrue(service.getUser(USER).hasRole("mlxextra"));
		}
		finally
		{
			gpasswd("-d");
			service.refresh();
		}
	}

	/**
	 * Adds the user to or removes it from bc_mlxextra, as that group's administrator.
	 */
	private static void gpasswd(String option) throws Exception
	{
		Process process = new ProcessBuilder("gpasswd", option, USER, "bc_mlxextra").inheritIO().start();
		assertEquals(0, process.waitFor());
	}
}
