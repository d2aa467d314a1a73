/*
 * Picks the log4j2 configuration when the class is loaded and publishes its location in the
 * log4j.configurationFile system property. The location comes from that property, or else from the
 * LOG4J_CONFIGURATION_FILE environment variable, and is read as a URL or else as a file path. A
 * missing local file is created empty and an empty log4j2.yaml is filled from the bundled
 * resource; unusable locations fall back to the bundled resource. getLogger is in this class, so
 * this setup has run before any logger is obtained through it.
 */
package com.melrelix.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogUtils
{
    public static final String LOG4J_CONFIGURATION_FILE_PROPERTY = "log4j.configurationFile";
    public static final String LOG4J_CONFIGURATION_FILE_ENV = "LOG4J_CONFIGURATION_FILE";

    public static final String LOG4J_YAML = "log4j2.yaml";

    private static URL configURL = null;

    static
    {
        // log4j2 token for overriding the JUL LogManager
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");

        String configName =
            System.getProperty(LOG4J_CONFIGURATION_FILE_PROPERTY);
        if (configName == null || configName.isEmpty())
        {
            configName = System.getenv(LOG4J_CONFIGURATION_FILE_ENV);
        }
        File configFile = null;
        if (configName != null && !configName.isEmpty())
        {
            // try URL form
            try
            {
                // A plain path such as conf/log4j2.yaml has no protocol and throws here, which
                // sends it to the file-path branch.
                configURL = new URL(configName);
            }
            catch (MalformedURLException e2)
            {
                // try file path
                try
                {
                    configURL = new File(configName).toURI().toURL();
                }
                catch (MalformedURLException e)
                {
                    System.err.printf("Cannot create log4j configuration URL from %1$s, using defaults - %2$s%n",
                                      configName,
                                      e.getMessage());
                }
            }

            if (configURL != null)
            {
                if (configURL.getProtocol().equalsIgnoreCase("file"))
                {
                    configFile = toFile(configURL);
                    // The empty file is created only when its directory exists and is writable;
                    // otherwise the URL is kept as given.
                    if (!configFile.exists())
                    {
                        // create an empty file, filled from the system resource below
                        File configDir = configFile.getParentFile();
                        if (configDir.exists() && configDir.canWrite())
                        {
                            try
                            {
                                configFile.createNewFile();
                            }
                            catch (IOException e)
                            {
                                System.err.printf("Cannot create log4j configuration file %1$s, using defaults.%n",
                                                  configName);
                                configURL = null;
                            }
                        }
                    }
                    else if (!configFile.canRead())
                    {
                        System.err.printf("Cannot read log4j properties file %s, using defaults.%n",
                                          configName);
                        configURL = null;
                    }
                }
            }
        }
        // Only a file named exactly log4j2.yaml is filled from the resource; files with other
        // names are used as they are.
        if (configFile != null && configFile.getName().equals(LOG4J_YAML))
        {
            if (configFile.exists())
            {
                // is the config file empty?
                if (configFile.length() == 0L && configFile.canWrite())
                {
                    try
                    {
                        copyResource(LOG4J_YAML, configFile);
                    }
                    catch (IOException e)
                    {
                        System.err.printf("Could not initialise log4j configuration file %1$s - %2$s%n",
                                          configFile.toPath(),
                                          e.getMessage());
                    }
                }
            }
        }
        // Reached when nothing was configured or the configured location was dropped above.
        if (configURL == null)
        {
            // fall back to using builtin config
            configURL = getResource(LOG4J_YAML);
        }
        if (configURL != null)
        {
            System.setProperty(LOG4J_CONFIGURATION_FILE_PROPERTY, configURL.toString());
        }
    }

    public static URL getConfigURL()
    {
        return configURL;
    }

    public static Logger getLogger(Class<?> clazz)
    {
        return LogManager.getLogger(clazz);
    }

    public static Logger getLogger(String name)
    {
        return LogManager.getLogger(name);
    }

    public static void consolePrint(Logger logger, String message)
    {
        // When info messages are switched off, the text still reaches the user on standard output.
        if (logger.isInfoEnabled())
        {
            logger.info(message);
        }
        else
        {
            System.out.println(message);
        }
    }

    public static void consolePrintConfigURL(Logger logger)
    {
        if (configURL != null)
        {
            // File URLs are shown as a plain path; other URLs are shown in full.
            if (configURL.getProtocol().equalsIgnoreCase("file"))
            {
                consolePrint(logger, Localise.format("Logging config: %1$s", configURL.getPath()));
            }
            else
            {
                consolePrint(logger, Localise.format("Logging config: %1$s", configURL.toString()));            
            }
        }
        else
        {
            consolePrint(logger, Localise.format("Logging config: log4j2 default"));
        }
    }

    /**
     * A program name from the program.name property or the PROGRAM_NAME variable selects a
     * prefixed resource first. For example, program name agent tries agent-log4j2.yaml before
     * log4j2.yaml. Resources come from the thread's context class loader.
     */
    private static URL getResource(String name)
    {
        ClassLoader classLoader =
            Thread.currentThread().getContextClassLoader(); 
        URL url = null;
        String programName = System.getProperty("program.name");
        if (programName == null || programName.isEmpty())
        {
            programName = System.getenv("PROGRAM_NAME");
        }
        if (programName != null && !programName.isEmpty())
        {
            // try program specific config first
            url = classLoader.getResource(programName + "-" + name);
        }
        // fall back to generic config
        return url != null ? url : classLoader.getResource(name); 
    }

    private static File toFile(URL url)
    {
        try
        {
            // toURI fails for URLs that are not valid URIs, such as ones with unencoded spaces,
            // and File rejects URIs it cannot map; in those cases the raw path is used.
            return new File(url.toURI());
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            return new File(url.getPath());
        }
    }

    /**
     * Copies a bundled resource over target in 1024-byte chunks and refuses a target that exists
     * but is not a writable file. A missing resource is reported as an IOException, which the
     * static block prints.
     */
    private static void copyResource(String name, File target) throws IOException
    {
        URL url = getResource(name);
        if (url == null)
        {
            throw new IOException(name + " not a system resource");
        }
        InputStream in = url.openStream();
        if (target.exists())
        {
            if (!target.isFile())
            {
                throw new IOException(target + " not a file");
            }
            else if (!target.canWrite())
            {
                throw new IOException("cannot write " + target);
            }
        }
        OutputStream out = new FileOutputStream(target);
        byte[] buffer = new byte[1024];
        while (true)
        {
            int length = in.read(buffer);
            if (length < 0)
            {
                break;
            }
            out.write(buffer, 0, length);
        }
        in.close();
        out.close();
    }
}
