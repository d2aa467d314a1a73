/*
 * Queries the connections, agents, servers, cluster info and server date with two administrator
 * clients. The second client exists to show that the connection list contains another client's id
 * and that the cluster info counts at least two connections.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.ServerQuery;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunningServer.class)
class ClusterQueriesTest {

	@Test
	void connectionAgentServerClusterAndDateQueries() throws Exception {
		CommandConnection admin = RunningServer.admin();
		CommandConnection other = RunningServer.admin();
		try {
			List<Connection> connections = ((ConnectionQuery.Response) ok(admin, new ConnectionQuery())).getConnections();
			// The list covers every connection in the cluster, not just the caller's, so the
			// second client's id must appear in it.
			assertTrue(connections.stream().anyMatch(c -> c.getId().equals(other.getConnection().getId())));
			// The server's own connection is listed too, with client type SERVER.
			assertTrue(connections.stream().anyMatch(c -> c.getClientType() == Connection.Type.SERVER));
			assertTrue(((AgentQuery.Response) ok(admin, new AgentQuery())).getAgents().isEmpty());
			List<Connection> servers = ((ServerQuery.Response) ok(admin, new ServerQuery())).getServers();
			assertEquals(1, servers.size());
			assertEquals(Connection.Type.SERVER, servers.get(0).getClientType());

			JSONObject info = ((ClusterQuery.Response) ok(admin, new ClusterQuery())).getInfo();
			JSONArray members = info.getJSONArray("servers");
			assertEquals(1, members.length());
			assertEquals(RunningServer.getAddress().replace("127.0.0.1", "[127.0.0.1]"), members.getJSONObject(0).getString("address"));
			assertTrue(info.getJSONArray("connections").length() >= 2);

			ZonedDateTime date = ((DateQuery.Response) ok(admin, new DateQuery())).getDate();
			// abs() lets the server's date be ahead of or behind this clock, with up to 60 seconds
			// allowed either way.
			assertTrue(Duration.between(date, ZonedDateTime.now()).abs().getSeconds() < 60);
		}
		finally {
			admin.close();
			other.close();
		}
	}
}
