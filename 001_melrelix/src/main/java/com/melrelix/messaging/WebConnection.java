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

public class WebConnection extends Connection
{
    static final Logger logger = LogUtils.getLogger(WebConnection.class);

    /**
     * The name of the user the web server connects as.
     */
    @StringConfig.Annotation(defaultValue = "melrelix-web", regex = ".+", startup = true)
    public static final String CONFIG_USER_NAME = "MELRELIX_WEB_USER_NAME";

    /**
     * The description of the user the web server connects as.
     */
    @StringConfig.Annotation(defaultValue = "MelreLix web server", startup = true)
    public static final String CONFIG_USER_DESCRIPTION = "MELRELIX_WEB_USER_DESCRIPTION";

    /**
     * The password of the user the web server connects as; it must be set. A value starting with
     * "file:" names the file holding it.
     */
    @StringConfig.Annotation(secret = true, startup = true)
    public static final String CONFIG_USER_PASSWORD = "MELRELIX_WEB_USER_PASSWORD";
    

    /**
     * Built once when the class loads and shared by every WebConnection.
     */
    private static LocalUser user;

    /**
     * An empty, missing or unreadable password ends the process before any WebConnection can be
     * made.
     */
    static 
    {
        try
        {
            String s = Configs.getPassword("MELRELIX_WEB_USER_PASSWORD");
            if (StringUtils.isNullOrEmpty(s))
            {
                Localise.logError(logger, "Web password %s is empty or undefined", "MELRELIX_WEB_USER_PASSWORD");
                Program.exit(1);
            }
            // Only the hash of the password is kept in the user.
            user = new LocalUser(
                (String)Configs.get("MELRELIX_WEB_USER_NAME"),
                (String)Configs.get("MELRELIX_WEB_USER_DESCRIPTION"),
                StringUtils.hashString(s));
        }
        catch (IOException e)
        {
            Localise.logFatal(logger, "Could not get web password - %s", e.getMessage());
            Program.exit(1);
        }
    }

    public WebConnection(
        Collection<InetSocketAddress> servers) throws ConnectionException
    {
        // Relies on the static block having set user, since a failure there exits the process.
        super(user.getName(), null, Type.WEB, servers);
        Localise.logInfo(logger, "Connected to %s cluster", getClusterName());
    }
}
