/*
 * Turns message keys into text for the calling thread's locale and fills them in with
 * String.format. Resource bundle names are registered in order. The first time a locale is used, a
 * Bundles object is built for it; it loads every registered bundle and caches each key's resolved
 * text. The print, println and log helpers all go through format, and the log helpers skip
 * translation when the logger's level is disabled. The locale is held per thread and falls back to
 * the JVM default.
 */
package com.melrelix.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Localise
{
    static final Logger logger = LogUtils.getLogger(Localise.class);

    /**
     * Registration order is lookup order: the first bundle with a non-empty value for a key wins.
     */
    private static Set<String> bundleNames = new LinkedHashSet<>();
    /**
     * One Bundles per locale seen, created lazily by format and never removed.
     */
    private static Map<Locale, Bundles> localeBundles = new HashMap<>();
    private static ThreadLocale threadLocale = new ThreadLocale();
    private static String className = Localise.class.getName();

    static
    {
        // Registered at class load, so the core messages are searched before any bundle added
        // later.
        addBundle("Bliss-core");
    }

    //---------------------------------------------------------

    public static synchronized void addBundle(String name)
    {
        // Only a new name is loaded into the existing locale caches, so a repeated call does
        // nothing. The method is synchronized with format, so a cache is not changed while it is
        // being read.
        if (bundleNames.add(name))
        {
            for (Bundles bundles : localeBundles.values())
            {
                bundles.addBundle(name);
            }
        }
    }

    /**
     * Translates a key without filling in arguments. A locale seen for the first time gets a
     * Bundles loaded with every registered name before the lookup.
     */
    public static synchronized String format(String value)
    {
        Locale locale = threadLocale.get();
        Bundles bundles = localeBundles.get(locale);
        if (bundles == null)
        {
            bundles = new Bundles(locale);
            for (String name : bundleNames)
            {
                bundles.addBundle(name);
            }
            localeBundles.put(locale, bundles);
        }
        return bundles.format(value);
    }

    public static String format(String format, Object... args)
    {
        try
        {
            // Any failure, such as a translation whose placeholders do not match the arguments, is
            // logged. The untranslated format string is then returned as it is, with no arguments
            // filled in.
            return String.format(format(format), args);
        }
        catch (Exception e)
        {
            logger.error("unexpected error formatting \"{}\" - {}", format, e.getMessage());
            return format;
            
        }
    }

    public static void print(String format, Object... args)
    {
        print(System.out, format, args);
    }

    public static void print(PrintStream out, String format, Object... args)
    {
        out.print(format(format, args));
    }

    public static void println(String format, Object... args)
    {
        println(System.out, format, args);
    }

    public static void println(PrintStream out, String format, Object... args)
    {
        out.println(format(format, args));
    }

    public static void logFatal(Logger logger, String format, Object... args)
    {
        log(logger, Level.FATAL, null, format, args);
    }
    public static void logFatal(Logger logger, Exception exception, String format, Object... args)
    {
        log(logger, Level.FATAL, exception, format, args);
    }

    public static void logError(Logger logger, String format, Object... args)
    {
        log(logger, Level.ERROR, null, format, args);
    }
    public static void logError(Logger logger, Exception exception, String format, Object... args)
    {
        log(logger, Level.ERROR, exception, format, args);
    }

    public static void logWarn(Logger logger, String format, Object... args)
    {
        log(logger, Level.WARN, null, format, args);
    }
    public static void logWarn(Logger logger, Exception exception, String format, Object... args)
    {
        log(logger, Level.WARN, exception, format, args);
    }

    public static void logInfo(Logger logger, String format, Object... args)
    {
        log(logger, Level.INFO, null, format, args);
    }
    public static void logInfo(Logger logger, Exception exception, String format, Object... args)
    {
        log(logger, Level.INFO, exception, format, args);
    }

    public static void logDebug(Logger logger, String format, Object... args)
    {
        log(logger, Level.DEBUG, null, format, args);
    }
    public static void logDebug(Logger logger, Exception exception, String format, Object... args)
    {
        log(logger, Level.DEBUG, exception, format, args);
    }

    public static void logTrace(Logger logger, String format, Object... args)
    {
        log(logger, Level.TRACE, null, format, args);
    }
    public static void logTrace(Logger logger, Exception exception, String format, Object... args)
    {
        log(logger, Level.TRACE, exception, format, args);
    }

    /**
     * The logger is not used: the text always goes to standard output. A formatting error here is
     * thrown, not caught as in format.
     */
    public static void println(Logger logger, String format, Object... args)
    {
        System.out.println(String.format(Localise.format(format), args));
    }

    public static void println(Logger logger, Exception exception, String format, Object... args)
    {
        System.out.println(String.format(Localise.format(format), args));
        exception.printStackTrace(System.out);
    }

    public static void log(Logger logger, Level level, String format, Object... args)
    {
        log(logger, level, null, format, args);
    }

    public static void log(Logger logger, Level level, Exception exception, String format, Object... args)
    {
        // Checks the level first, so translation and formatting cost is paid only for messages
        // that will be logged.
        if (logger.isEnabled(level))
        {
            if (exception == null)
            {
                logger.log(level, format(format, args));
            }
            else
            {
                logger.log(level, format(format, args), exception);
            }
        }
    }

    /**
     * A null locale clears the thread's setting, so the next lookup on this thread uses the JVM
     * default again.
     */
    public static void setThreadLocale(Locale locale)
    {
        if (locale != null)
        {
            threadLocale.set(locale);
        }
        else
        {
            resetThreadLocale();
        }
    }

    private static String getCallingClassName()
    {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Starts at index 2 to pass over getStackTrace and this method. It then skips every frame
        // whose class name begins with Localise's own, nested classes included, to reach the code
        // that asked for the missing key.
        for (int i = 2; i < elements.length; ++i)
        {
            String name = elements[i].getClassName();
            if (!name.startsWith(className))
            {
                return name;
            }
        }
        return "unknown class";
    }

    public static void resetThreadLocale()
    {
        threadLocale.remove();
    }

    //---------------------------------------------------------

    private static class Bundles
    {
        private Locale locale;
        private Set<ResourceBundle> bundles = new LinkedHashSet<>();
        /**
         * Cache from key to resolved text, including keys that fell back to themselves.
         */
        private Map<String, String> formats = new HashMap<>();

        public Bundles(Locale locale)
        {
            this.locale = locale;
        }

        public void addBundle(String name)
        {
            try
            {
                // A new bundle may supply keys that earlier fell back to the key itself, so the
                // whole cache is cleared.
                if (bundles.add(ResourceBundle.getBundle(name,
                                                         locale,
                                                         new UTF8Control())))
                {
                    formats.clear();
                }
            }
            catch (MissingResourceException e)
            {
                // A bundle missing for this locale is only warned about; the other bundles still
                // serve lookups.
                logger.warn(e.getMessage());
            }
        }

        public String format(String value)
        {
            String format = formats.get(value);
            if (format == null)
            {
                for (ResourceBundle bundle : bundles)
                {
                    // Bundles are tried in order. A bundle lacking the key throws and is skipped,
                    // and one holding an empty value does not stop the search.
                    try
                    {
                        format = bundle.getString(value);
                        if (format != null && format.length() > 0)
                        {
                            break;
                        }
                    }
                    catch (MissingResourceException e)
                    {
                        continue;
                    }
                }
                // No bundle has the key: the miss is logged with the calling class and locale, and
                // the key itself becomes the text, so format("Logging config: %1$s") returns that
                // string unchanged.
                if (format == null)
                {
                    logger.info(String.format("%1$s.(%2$s) missing (%3$s)",
                                              Localise.getCallingClassName(),
                                              locale.toString(),
                                              value));
                    format = value;
                }
                else if (format.length() < 1)
                {
                    // Only empty values were found, so the key is used here too. Either way the
                    // result is cached, so a miss is logged once per key and locale.
                    format = value;
                }
                formats.put(value, format);
            }
            return format;
        }
    }

    private static class ThreadLocale extends ThreadLocal<Locale>
    {
        protected Locale initialValue()
        {
            // Each thread starts with the JVM default locale, read at its first lookup.
            return Locale.getDefault();
        }
    }
    
    private static class UTF8Control extends ResourceBundle.Control
    {
        /**
         * Builds a PropertyResourceBundle from the .properties resource, read as UTF-8; the format
         * argument is not consulted. Returning null when the resource is absent lets
         * ResourceBundle move on to the next candidate locale.
         */
        public ResourceBundle newBundle(
            String baseName,
            Locale locale,
            String format,
            ClassLoader loader,
            boolean reload
        ) throws IOException
        {
            String bundleName = toBundleName(baseName, locale);
            String resourceName = toResourceName(bundleName, "properties");
            ResourceBundle bundle = null;
            InputStream stream = null;
            if (reload)
            {
                URL url = loader.getResource(resourceName);
                if (url != null)
                {
                    URLConnection connection = url.openConnection();
                    if (connection != null)
                    {
                        // Disable caches to get fresh data for reloading.
                        connection.setUseCaches(false);
                        stream = connection.getInputStream();
                    }
                }
            }
            else
            {
                stream = loader.getResourceAsStream(resourceName);
            }
            if (stream != null)
            {
                try
                {
                    bundle = new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
                }
                finally
                {
                    // Closed in finally, so the stream is released even if parsing fails.
                    stream.close();
                }
            }
            return bundle;
        }
    }
}
