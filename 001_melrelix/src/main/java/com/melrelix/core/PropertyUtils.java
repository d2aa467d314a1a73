/*
 * Loads java.util.Properties either from inline text or from a file, trying a relative path
 * against each given directory in turn.
 */
package com.melrelix.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

public class PropertyUtils {

    final static Logger logger = LogUtils.getLogger(PropertyUtils.class);


    public static Properties loadProperties(String propertiesLocation, String... directories) throws IOException {
        Localise.logDebug(logger, "Load properties - %1$s", propertiesLocation);
        Properties properties = new Properties();
        // Null or empty input returns an empty set rather than failing.
        if (StringUtils.isNullOrEmpty(propertiesLocation)) {
            return properties;
        }

        // A line break marks the argument as the properties text itself, so "a=1" and "b=2" on
        // separate lines give keys a and b.
        if (propertiesLocation.contains("\n")) {
            // Assume that the location property is actually the properties text
            try {
                properties.load(new StringReader(propertiesLocation));
            } catch (IOException e) {
                throw new IOException(String.format("could not parse properties - %s", e.getMessage()));
            }

        } else {
            File propertiesFile = new File(propertiesLocation);

            // Absolute paths are used directly. For a relative one, the first non-empty directory
            // where the file exists wins: "conf" with "app.properties" becomes
            // conf/app.properties. A directory that already ends in the separator is joined
            // without adding another.
            if (!propertiesFile.isAbsolute()) {
                for (String directory : directories) {
                    if (!StringUtils.isNullOrEmpty(directory)) {
                        Localise.logDebug(logger, "- %1$s", directory);
                        if (directory.endsWith(File.separator) || directory.endsWith(File.separator + ".")) {
                            propertiesFile = new File(directory + propertiesLocation);
                        } else {
                            propertiesFile = new File(directory + File.separator + propertiesLocation);
                        }
                        if (propertiesFile.exists()) {
                            break;
                        }
                    }
                }
            }
            // A file found nowhere is not an error, and the result is simply empty. A read failure
            // is rethrown with the file path in the message.
            if (propertiesFile.exists()) {
                try (FileInputStream input = new FileInputStream(propertiesFile)) {
                    properties.load(input);
                } catch (IOException e) {
                    throw new IOException(String.format("could not load properties file %s - %s", propertiesFile
                                                                                        .toString(), e.getMessage()));
                }
            }
        }

        return properties;
    }

}
