/*
 * Checks the license, instance and limit queries of the shared in-process server, and that license
 * text without a valid signature is refused. A fresh admin connection is opened before each test
 * and closed after it. Every request goes through RunningServer's ok or refused helpers, which
 * fail the test when the reply's success flag is not the expected one and hand back the response
 * or the server's message.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static com.melrelix.server.RunningServer.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.License;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.LicenseCommand;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.LimitReset;
import com.melrelix.messaging.message.UserCommand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunningServer.class)
class LicenseCommandsTest {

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
	void licenceAndLimitQueriesAndLimitReset() {
		// The user must exist before the USER queries below. Its license query then succeeds but
		// returns null, as a new user has no license of its own.
		ok(admin, new UserCommand(new User("lic-user", "", "pw"), UserCommand.Action.CREATE));

		License license = ((LicenseQuery.Response) ok(admin, new LicenseQuery(LicenseQuery.Type.SERVER))).getLicense();
		assertEquals(License.Type.FREE, license.getType());
		assertEquals(1, license.getMaxServers());
		assertNull(((LicenseQuery.Response) ok(admin, new LicenseQuery(LicenseQuery.Type.USER, "lic-user"))).getLicense());
		// An unknown user is refused rather than answered with null, which tells it apart from
		// lic-user's null license.
		assertEquals("User lic-nosuch does not exist", refused(admin, new LicenseQuery(LicenseQuery.Type.USER, "lic-nosuch")));
		String instance = ((LicenseQuery.Response) ok(admin, new LicenseQuery(LicenseQuery.Type.INSTANCE))).getInstance();
		// The instance id must be a 0: prefix and 40 lowercase hex digits; the id itself is the
		// failure message, so a mismatch shows it.
		assertTrue(instance.matches("0:[0-9a-f]{40}"), instance);

		assertEquals(Long.MAX_VALUE,
			((LimitQuery.Response) ok(admin, new LimitQuery(LimitQuery.Type.SERVER))).getLimit().getMaxJobs());
		// For the user limit and its reset only success is checked; a reset for an unknown user is
		// refused with the same message as its license query.
		ok(admin, new LimitQuery(LimitQuery.Type.USER, "lic-user"));
		ok(admin, new LimitReset("lic-user"));
		assertEquals("User lic-nosuch does not exist", refused(admin, new LimitReset("lic-nosuch")));
	}

	@Test
	void aLicenceTextWithoutTheVendorsSignatureIsRefused() {
		// Text with no signature line fails before any check of a signature.
		assertEquals("Invalid license: License is not signed",
			refused(admin, new LicenseCommand(LicenseCommand.Type.LOAD, "type: evaluation\nmaxServers: 5\n")));
		assertEquals("Invalid license: License signature cannot be verified",
			refused(admin, new LicenseCommand(LicenseCommand.Type.LOAD, "type: evaluation\nmaxServers: 5\nsignature: c2lnbmVk\n")));

		// Neither refused load may change the server license: maxServers stays 1, not the 5 in the
		// refused text.
		License license = ((LicenseQuery.Response) ok(admin, new LicenseQuery(LicenseQuery.Type.SERVER))).getLicense();
		assertEquals(1, license.getMaxServers());
	}
}
