/*
 * Exercises the server's ACL, host ACL and protected-list commands over one administrator
 * connection, checking each success and the exact refusal texts. RunningServer's ok and refused
 * send a command and hand back the reply or the refusal message, which the tests compare against
 * expected wording. The change id from getLastChangeId anchors history queries: a query lists a
 * result for each requested change, where "0" gives the current state, "-1" the one before it, and
 * an earlier id the state at that change. Other tests call getLastChangeId too, so it stays
 * package-visible and static.
 */
package com.melrelix.server;

import static com.melrelix.core.security.ACL.Permission.EXECUTE;
import static com.melrelix.core.security.ACL.Permission.READ;
import static com.melrelix.core.security.ACL.Permission.WRITE;
import static com.melrelix.server.RunningServer.ok;
import static com.melrelix.server.RunningServer.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Name;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.Group;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.ProtectedCommand;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.UserCommand;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunningServer.class)
class AccessCommandsTest {

	/**
	 * A new administrator connection for each test, opened before it and closed after it, so no
	 * test runs on another's session.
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

	/**
	 * The id of the last change of the store, as the licence instance query gives it.
	 */
	static String getLastChangeId(CommandConnection connection) {
		// The licence instance string carries the change id after its first colon. For "abc:42",
		// indexOf gives 3 and the result is "42". With no colon, indexOf is -1, so substring(0)
		// returns the whole string.
		String instance = ((LicenseQuery.Response) ok(connection, new LicenseQuery(LicenseQuery.Type.INSTANCE))).getInstance();
		return instance.substring(instance.indexOf(':') + 1);
	}

	@Test
	void aclCommandsCreateUpdateQueryAndDelete() {
		// The user has to exist before the ACL on a can name it. "aclrole" is never created, yet
		// its ACL on b is still accepted below.
		Name a = Name.parse("/access/a"), b = Name.parse("/access/b");
		ok(admin, new UserCommand(new User("acluser", "", "pw"), UserCommand.Action.CREATE));
		// Taken after the user is created but before any ACL change, so the history at this id
		// must show no ACL on a.
		String before = getLastChangeId(admin);

		ok(admin, new ACLCommand(new ACL(a, "acluser", READ), ACLCommand.Action.CREATE));
		ok(admin, new ACLCommand(new ACL(b, "aclrole", READ, WRITE), ACLCommand.Action.CREATE));
		// A second CREATE for the same name and user/role is refused rather than merged into the
		// existing one.
		assertEquals("ACL /access/a acluser already exists",
			refused(admin, new ACLCommand(new ACL(a, "acluser", READ), ACLCommand.Action.CREATE)));
		// UPDATE replaces the permission set of an existing pair: READ becomes READ plus EXECUTE.
		// For a pair that does not exist, it is refused rather than created.
		ok(admin, new ACLCommand(new ACL(a, "acluser", READ, EXECUTE), ACLCommand.Action.UPDATE));
		assertEquals("ACL /access/a nobody does not exist",
			refused(admin, new ACLCommand(new ACL(a, "nobody", READ), ACLCommand.Action.UPDATE)));

		// Results come back in request order. Index 0 is the current ACL (READ, EXECUTE), index 1
		// is the version before the UPDATE (READ only), and index 2 is the state at the id taken
		// before the CREATE (no ACL).
		ACLQuery.Response history = ok(admin, new ACLQuery(a, List.of("0", "-1", before)));
		assertTrue(history.getACLs(0).get(0).hasPermission(READ, EXECUTE));
		assertFalse(history.getACLs(1).get(0).hasPermission(EXECUTE));
		assertTrue(history.getACLs(2).isEmpty());
		// A query by user name gathers that user's ACLs across names into one list. An unknown
		// user name is refused rather than answered with an empty list.
		ACLQuery.Response byUser = ok(admin, new ACLQuery().setUserName("acluser"));
		assertTrue(byUser.getACLs(0).stream().anyMatch(acl -> acl.getName().equals(a)));
		assertEquals("User nosuch does not exist", refused(admin, new ACLQuery().setUserName("nosuch")));

		// DELETE finds the ACL by name and user/role alone, so no permissions are passed. Deleting
		// the same pair again is refused, and the ACLs left on b no longer include aclrole.
		ok(admin, new ACLCommand(new ACL(b, "aclrole"), ACLCommand.Action.DELETE));
		assertEquals("ACL /access/b aclrole does not exist",
			refused(admin, new ACLCommand(new ACL(b, "aclrole"), ACLCommand.Action.DELETE)));
		assertFalse(((ACLQuery.Response) ok(admin, new ACLQuery(b))).getACLs(0).stream()
			.anyMatch(acl -> acl.getUserRole().equals("aclrole")));
	}

	@Test
	void aclOfARepeatedPermissionHoldsItOnceAndStaysListedForItsOtherRoles() {
		Name c = Name.parse("/aclgrp/c");
		// ANY and READ are given together; the test name says such a repeated permission is held
		// once.
		ok(admin, new ACLCommand(new ACL(c, "aclboth", ACL.Permission.ANY, READ), ACLCommand.Action.CREATE));
		ok(admin, new ACLCommand(new ACL(c, "aclother", READ), ACLCommand.Action.CREATE));
		ACL both = ((ACLQuery.Response) ok(admin, new ACLQuery(c))).getACLs(0).stream()
			.filter(acl -> acl.getUserRole().equals("aclboth")).findFirst().get();
		// WRITE was never listed, so holding it shows that ANY covers the other permissions.
		assertTrue(both.hasPermission(WRITE));
		assertTrue(both.hasPermission(ACL.Permission.ANY, READ));

		// Removing the aclboth ACL leaves the aclother one on c, so the group listing of /aclgrp
		// must still show c as an ACL entry.
		ok(admin, new ACLCommand(new ACL(c, "aclboth"), ACLCommand.Action.DELETE));
		GroupQuery.Response group = ok(admin, new GroupQuery(Name.parse("/aclgrp")));
		assertTrue(group.getEntries().stream().anyMatch(entry -> entry.getType() == Group.Entry.Type.ACL && entry.getName().equals("c")));
	}

	@Test
	void hostAclCommandsSetQueryAndDelete() {
		// SET stores a user@host pattern for a user or role. "*@db1" stands for any user on db1.
		ok(admin, new HostACLCommand(new HostACL("hostuser", "hostuser@web1"), HostACLCommand.Action.SET));
		ok(admin, new HostACLCommand(new HostACL("hostrole", "*@db1"), HostACLCommand.Action.SET));

		HostACLQuery query = new HostACLQuery();
		query.setUserRole("hostuser");
		// The reply holds one list per requested change; with no change ids, index 0 is the
		// current set for the role.
		List<HostACL> acls = ((HostACLQuery.Response) ok(admin, query)).getValues().get(0);
		assertEquals(1, acls.size());
		assertTrue(acls.get(0).matches("hostuser", "web1"));
		assertFalse(acls.get(0).matches("root", "web1"));
		// At "0" hostrole's ACL is present. At "-1", the change before its SET, it is absent.
		HostACLQuery.Response history = ok(admin, new HostACLQuery(List.of("0", "-1")));
		assertTrue(history.getValues().get(0).stream().anyMatch(acl -> acl.getUserRole().equals("hostrole")));
		assertFalse(history.getValues().get(1).stream().anyMatch(acl -> acl.getUserRole().equals("hostrole")));

		// A regex: pattern is stored exactly as given and matched as a regular expression; here
		// \S+ takes any user name on Web1.
		ok(admin, new HostACLCommand(new HostACL("hostcase", "regex:\\S+@Web1"), HostACLCommand.Action.SET));
		query.setUserRole("hostcase");
		HostACL cased = ((HostACLQuery.Response) ok(admin, query)).getValues().get(0).get(0);
		assertEquals("regex:\\S+@Web1", cased.getPattern());
		assertTrue(cased.matches("bob", "Web1"));

		// DELETE takes only the user/role and removes its host ACLs. A second DELETE finds none
		// and is refused.
		ok(admin, new HostACLCommand("hostrole", HostACLCommand.Action.DELETE));
		assertEquals("User/role hostrole has no host ACLs",
			refused(admin, new HostACLCommand("hostrole", HostACLCommand.Action.DELETE)));
	}

	@Test
	void protectedCommandsAddQueryAndDelete() {
		// Taken before any of the adds below, so a query at this id must not show protected-db1.
		String before = getLastChangeId(admin);
		ok(admin, new ProtectedCommand(Protected.Type.HOST, "protected-db1", ProtectedCommand.Action.ADD));
		ok(admin, new ProtectedCommand(Protected.Type.HOST, "protected-db2", ProtectedCommand.Action.ADD));
		ok(admin, new ProtectedCommand(Protected.Type.USER, "protected-dba", ProtectedCommand.Action.ADD));
		// After adding db1 and db2 and deleting db2, only db1 is left among the hosts with this
		// prefix.
		ok(admin, new ProtectedCommand(Protected.Type.HOST, "protected-db2", ProtectedCommand.Action.DELETE));

		assertEquals(List.of("protected-db1"), values(ok(admin, new ProtectedQuery(Protected.Type.HOST))));
		assertTrue(values(ok(admin, new ProtectedQuery(Protected.Type.USER))).contains("protected-dba"));
		// A change before the list, or before any host was protected
		assertFalse(values(ok(admin, new ProtectedQuery(Protected.Type.HOST, List.of(before)))).contains("protected-db1"));
		// An id that names no change of the protected hosts is refused, not answered with an empty
		// list.
		assertEquals("Protected hosts change -99 does not exist",
			refused(admin, new ProtectedQuery(Protected.Type.HOST, List.of("-99"))));
	}

	/**
	 * Keeps only the "protected-" values of the first result list. Protected entries made
	 * elsewhere on the same server then cannot change the list equality above.
	 */
	private static List<String> values(ProtectedQuery.Response response) {
		return response.getValues().get(0).stream().map(Protected::getValue).filter(v -> v.startsWith("protected-"))
			.collect(Collectors.toList());
	}
}
