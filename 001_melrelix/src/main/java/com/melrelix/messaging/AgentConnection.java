package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.user.LocalUser;

import java.io.IOException;
import java.util.Collection;

import org.apache.logging.log4j.Logger;

/**
 * A connection to a cluster for use by an agent.
 *
 */
public class AgentConnection extends Connection
{
	static final Logger logger = LogUtils.getLogger(AgentConnection.class);

	/**
	 * The name of the user agents connect as.
	 */
	@StringConfig.Annotation(defaultValue = "melrelix-agent", regex = ".+", startup = true)
	public static final String CONFIG_USER_NAME = "MELRELIX_AGENT_USER_NAME";

	/**
	 * The description of the user agents connect as.
	 */
	@StringConfig.Annotation(defaultValue = "MelreLix agent", startup = true)
	public static final String CONFIG_USER_DESCRIPTION = "MELRELIX_AGENT_USER_DESCRIPTION";

	/**
	 * The password of the user agents connect as; it must be set. A value starting with "file:"
	 * names the file holding it.
	 */
	@StringConfig.Annotation(secret = true, startup = true)
	public static final String CONFIG_USER_PASSWORD = "MELRELIX_AGENT_USER_PASSWORD";
	
	private static LocalUser user;
	/**
	 * Runs once when the class loads. Every constructor reads user, so an empty or missing
	 * password, or a failed read, exits the process instead of leaving user unset.
	 */
	static
	{
		try
		{
			String password = Configs.getPassword("MELRELIX_AGENT_USER_PASSWORD");

			if (StringUtils.isNullOrEmpty(password))
			{
				Localise.logError(logger, "Agent password %s is empty or undefined", "MELRELIX_AGENT_USER_PASSWORD");
				Program.exit(1);
			}
			// Only the hash of the password is kept, never the plain text.
			user = new LocalUser((String)Configs.get("MELRELIX_AGENT_USER_NAME"),
								 (String)Configs.get("MELRELIX_AGENT_USER_DESCRIPTION"),
								  StringUtils.hashString(password));
		}
		catch (IOException e)
		{
			Localise.logFatal(logger, "Could not get agent password - %s", e.getMessage());
			Program.exit(1);
		}
	}


	/**
	 * Instantiate a client connection to a cluster.
	 * @param servers The cluster addresses for the servers in the cluster. The agent user name is used as the user name.
	 * @param sshAgent If {@code true} then an SSH client agent connection will be created.
	 * @throws ConnectionException Thrown if a connection to a cluster could not be made.
	 */
	public AgentConnection(Collection<InetSocketAddress> servers, boolean sshAgent) throws ConnectionException
	{
		// The agent user authenticates with the hash of the configured password, which the user
		// keeps in its password file.
		super(user.getName(), user.getPassword(), sshAgent ? Connection.Type.AGENT_SSH : Connection.Type.AGENT, servers);
		Localise.logInfo(logger, "Connected to %s cluster", getClusterName());
	}
}
