/*
 * Checks the Active Directory user service against an in-memory LDAP directory loaded from an LDIF
 * file, running it the way the server does. The setup starts the directory on a free loopback
 * port, joins a one-member cluster under a random name, points the AD configs at the directory and
 * only then loads the service by name from the cluster instance. The tests log users in, list
 * them, and change a user's group membership in the directory to show that the service caches
 * roles until it is refreshed. Teardown unsets every config the setup set.
 */
package com.melrelix.service.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.ServerConnection;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The AD user service as the server loads it (melrelix.user.service=AD on its Hazelcast member),
 * against the in-memory LDAP directory of stubs/ad/directory.ldif.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ADUserServiceTest
{
	/**
	 * Distinguished name of the user entry that the refresh test modifies directly in the
	 * directory.
	 */
	private static final String ADA = "CN=Ada Lovelace,OU=Users,DC=melrelix,DC=test";

	private static InMemoryDirectoryServer directory;

	private static ServerConnection server;

	private static UserService service;

	@BeforeAll
	static void start() throws Exception
	{
		// The base DN must cover the entries in the LDIF, which all end in dc=melrelix,dc=test.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=melrelix,dc=test");
		// A null schema turns off schema checking, so entries with attributes the default schema
		// lacks, such as memberOf, can be imported and modified.
		config.setSchema(null);
		// Port 0 lets the OS choose the port; getListenPort reports it once the directory listens.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		directory = new InMemoryDirectoryServer(config);
		// The path is relative to the test's working directory; true clears the directory before
		// importing.
		directory.importFromLDIF(true, "../../stubs/ad/directory.ldif");
		directory.startListening();

		// A random cluster name keeps this member from joining any other cluster running on the
		// same network.
		Configs.set(Connection.CONFIG_CLUSTER_NAME, "adtests-" + UUID.randomUUID());
		// Picks a free port by letting the OS assign one and closing the socket before the server
		// binds it.
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = new ServerConnection(List.of(new InetSocketAddress("127.0.0.1", port)));
		// The member is promoted from lite to data member so the cluster has a member that can
		// hold distributed data.
		server.getHazelcast().getCluster().promoteLocalLiteMember();
		Configs.set(ADUserService.AD_URL, "ldap://127.0.0.1:" + directory.getListenPort());
		Configs.set(ADUserService.AD_QUERY_USER_NAME, "cn=melrelix,dc=melrelix,dc=test");
		Configs.set(ADUserService.AD_NODE_USERS, "OU=Users,DC=melrelix,DC=test");
		Configs.set(ADUserService.AD_NODE_GROUPS, "OU=Groups,DC=melrelix,DC=test");
		// Every AD setting is in place before the service is loaded, because getService picks the
		// service and its settings from the configs at that moment.
		Configs.set(UserService.CONFIG_USER_SERVICE, ADUserService.SERVICE_NAME);
		service = UserService.getService(server.getHazelcast());
	}

	@AfterAll
	static void stop()
	{
		// The service is disconnected before the cluster member and the directory it uses are shut
		// down.
		service.disconnect();
		server.close();
		directory.shutDown(true);
		// Unsetting these keeps later tests in the same JVM from loading the AD service or joining
		// this cluster.
		for (String name : new String[] { UserService.CONFIG_USER_SERVICE, ADUserService.AD_URL, ADUserService.AD_QUERY_USER_NAME,
				ADUserService.AD_NODE_USERS, ADUserService.AD_NODE_GROUPS, Connection.CONFIG_CLUSTER_NAME })
			Configs.unset(name);
	}

	@Test
	void directoryUserLogsInWithTheRolesOfItsBcGroups() throws Exception
	{
		User user = service.authenticateUser("ada", "ada-AD-pw1");

		assertNotNull(user);
		// The roles must be exactly bc_operators; one extra group would make the lists differ.
		assertEquals(List.of("bc_operators"), List.copyOf(user.getRoles()));
	}

	@Test
	void wrongOrEmptyPasswordIsRefused() throws Exception
	{
		// A password that belongs to another user is refused for ada.
		assertNull(service.authenticateUser("ada", "grace-AD-pw1"));
		// An empty password would be an unauthenticated bind, which LDAP servers accept.
		assertNull(service.authenticateUser("ada", ""));
	}

	@Test
	void usersListsTheDirectoryUsers()
	{
		// Called with null, the service returns every directory user; the expected list also fixes
		// their order.
		List<String> names = service.getUsers(null).stream().map(User::getName).toList();

		assertEquals(List.of("ada", "grace"), names);
	}

	@Test
	void refreshPicksUpAGroupChange() throws Exception
	{
		// The group is added to the user's own memberOf attribute, which is where the service
		// reads group membership.
		Modification join = new Modification(ModificationType.ADD, "memberOf", "CN=bc_developers,OU=Groups,DC=melrelix,DC=test");
		assertFalse(service.getUser("ada").hasRole("bc_developers"));
		directory.modify(ADA, join);
		try
		{
			// The directory already holds the new group, but the service still answers from what
			// it loaded earlier.
			assertFalse(service.getUser("ada").hasRole("bc_developers"), "cached until the refresh");
			service.refresh();
			assertTrue(service.getUser("ada").hasRole("bc_developers"));
		}
		finally
		{
			// The group is removed and the service refreshed so other tests, such as the one that
			// expects only bc_operators, see the original roles whatever order they run in.
			directory.modify(ADA, new Modification(ModificationType.DELETE, "memberOf", "CN=bc_developers,OU=Groups,DC=melrelix,DC=test"));
			service.refresh();
		}
	}
}
