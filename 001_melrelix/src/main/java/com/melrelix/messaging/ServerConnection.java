package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.config.StringConfig;

import java.util.Collection;

public class ServerConnection extends Connection
{
    /**
     * The name of the user servers connect as.
     */
    @StringConfig.Annotation(defaultValue = "melrelix-server", regex = ".+", startup = true)
    public static final String CONFIG_USER_NAME = "MELRELIX_SERVER_USER_NAME";

    public ServerConnection(
        Collection<InetSocketAddress> servers) throws ConnectionException
    {
        // Connects as the user named by the MELRELIX_SERVER_USER_NAME config, with null as the
        // second argument.
        super((String)Configs.get("MELRELIX_SERVER_USER_NAME"), null, Type.SERVER, servers);
    }
}
