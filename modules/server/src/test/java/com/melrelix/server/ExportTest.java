/*
 * Builds one object of each kind (role, user with that role, calendar, property, ACL and host
 * ACL), then exports everything under the root. The export is written to memory as JSON and as
 * YAML. The checks look for each top-level section, the three ACL subsections and the names just
 * created. The YAML, parsed back, must match the JSON.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.JSONUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.io.AbstractIO.DataType;
import com.melrelix.core.io.ExportIO;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.calendar.Calendar;

import java.io.ByteArrayOutputStream;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunningServer.class)
class ExportTest {

	@Test
	void exportWritesEveryTypeUnderTheRootAsJsonAndYaml() throws Exception {
		CommandConnection admin = RunningServer.admin();
		try {
			ok(admin, new RoleCommand(new Role("export-role"), RoleCommand.Action.CREATE));
			// The user is given export-role, which is why the role is created first.
			ok(admin, new UserCommand(new User("export-user", "", "pw").addRole("export-role"), UserCommand.Action.CREATE));
			ok(admin, new CalendarCommand(new Calendar(Name.parse("/export/holidays"), "exported"), CalendarCommand.Action.CREATE));
			ok(admin, new PropertyCommand(Name.parse("/export"), new Property("colour", "blue").setGroup(Name.parse("/export")), PropertyCommand.Action.SET));
			ok(admin, new ACLCommand(new ACL(Name.parse("/export"), "export-role", ACL.Permission.READ), ACLCommand.Action.CREATE));
			ok(admin, new HostACLCommand(new HostACL("export-role", "*@export1"), HostACLCommand.Action.SET));

			ExportIO export = new ExportIO(admin, Name.ROOT);
			// consolidateTypes turns the ALL marker into the set of types the export writes.
			export.add(Name.ROOT, DataType.consolidateTypes(Set.of(DataType.ALL)));
			ByteArrayOutputStream json = new ByteArrayOutputStream();
			export.writeJSON(json);
			ByteArrayOutputStream yaml = new ByteArrayOutputStream();
			export.writeYAML(yaml);

			JSONObject exported = new JSONObject(json.toString());
			for (String part : new String[] { "users", "roles", "acls", "calendars", "properties", "jobs" })
				assertTrue(exported.has(part), part + " missing from " + exported.keySet());
			// The acls section splits into per-name ACLs, host ACLs and the protected lists.
			assertTrue(exported.getJSONObject("acls").keySet().containsAll(Set.of("names", "hosts", "protected")));
			// "exported" is the calendar's description and "export-user" the created user, which
			// shows the new data was written and not just the section keys.
			assertTrue(exported.toString().contains("export-user") && exported.toString().contains("exported"));
			// similar compares the two JSON values by content, so both formats must carry the same
			// data.
			assertTrue(exported.similar(JSONUtils.fromYAML(yaml.toString())), yaml.toString());
		}
		finally {
			admin.close();
		}
	}
}
