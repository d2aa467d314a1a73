package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;

import java.util.Collection;

public class ServerConnection extends Connection
{
    public ServerConnection(
        Collection<InetSocketAddress> servers) throws ConnectionException
    {
        // Connects as the user named by the MELRELIX_SERVER_USER_NAME config, with null as the
        // second argument.
        super((String)Configs.get("MELRELIX_SERVER_USER_NAME"), null, Type.SERVER, servers);
    }
}
