package com.melrelix.core;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/** Class to hold information about third-party libraries and software, their licenses and copyrights;
 *
 */
public class Credit
    implements Comparable<Credit>
{
    /** Logging instance. */
    static final Logger logger = LogUtils.getLogger(Credit.class);
    
    // Credit file keys and attributes

    public static final String JSON_CREDITS = "credits";
    public static final String JSON_NAME = "name";
    public static final String JSON_NAME_URL = "nameURL";
    public static final String JSON_VERSION = "version";
    public static final String JSON_LICENSE = "license";
    public static final String JSON_LICENSE_TEXT = "licenseText";
    public static final String JSON_LICENSE_URL = "licenseURL";

    // Credit name
    private String name = null;

    // Credit name URL
    private String nameURL = null;

    // Credit version
    private String version = null;

    // Credit license
    private String license = null;

    // Credit license text
    private String licenseText = null;

    // Credit license URL
    private String licenseURL = null;

    /*-----------------------------------------------------------------------*/

    /**
     * Load a list of credits from the list of URLs.
     *
     * @param   urls                 List of credit resources.
     *
     * @return  Loaded credits.
     *
     * @throws  IOException         If credits could not be loaded.
     */
    public static List<Credit> loadCredits(final Enumeration<URL> urls)
        throws IOException
    {
        // A TreeSet sorts entries from all files and collapses entries that are equal under
        // compareTo. The first one loaded is kept.
        Set<Credit> credits = new TreeSet<Credit>();

        while (urls.hasMoreElements())
        {
            credits.addAll(Credit.loadCredits(urls.nextElement()));
        }

        return new ArrayList<Credit>(credits);
    }

    /**
     * Load a list of credits from the credit resource URL.
     *
     * @param   url                 URL of credit resource.
     *
     * @return  Loaded credits.
     *
     * @throws  IOException        If credits could not be loaded.
     */

    public static List<Credit> loadCredits(final URL url)
        throws IOException
    {
        Set<Credit> credits = new TreeSet<Credit>();

        // A null url, or a file name not ending in "yaml" in any case, returns null rather than an
        // empty list.
        if (url == null)
        {
             Localise.logError(logger, "Undefined url");

             return null;
        }
        else if (! url.getFile().toLowerCase().endsWith("yaml"))
        {
             Localise.logError(logger, "Unsupported credits file format - %1$s", url.toString());

             return null;
        }
        else
        {
            JSONObject json = JSONUtils.fromYAML(url.openStream());
            
            JSONArray array = json.getJSONArray(JSON_CREDITS);
            
            for (int i = 0; i < array.length(); i++)
            {
                Credit credit = new Credit();
                
                JSONObject entry = array.getJSONObject(i);
                
                // Entries without a name are skipped, so a loaded credit always has a name.
                if (! entry.has(JSON_NAME))
                {
                    Localise.logError(logger, "Ignoring invalid credit entry - %1$s", entry.toString());
                }
                else
                {
                    credit.name = entry.getString(JSON_NAME);
                    // optString yields "" for a missing key, so these fields end up empty rather
                    // than null.
                    credit.nameURL = entry.optString(JSON_NAME_URL);
                    credit.version = entry.optString(JSON_VERSION);
                    credit.license = entry.optString(JSON_LICENSE);
                    credit.licenseText = entry.optString(JSON_LICENSE_TEXT);
                    credit.licenseURL = entry.optString(JSON_LICENSE_URL);
                    
                    // Within one file, a later entry that is equal under compareTo is not added.
                    credits.add(credit);
                }
            }
        }

        return new ArrayList<Credit>(credits);
    }

    /*-----------------------------------------------------------------------*/

    /**
     * Constructs an instance of Credit.
     */
    private Credit()
    {}

    /*-----------------------------------------------------------------------*/
    

    /**
     * Return the credit name.
     *
     * @return  Credit name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the credit name URL.
     *
     * @return  Credit name URL.
     */
    public String getNameURL()
    {
        return nameURL;
    }

    /**
     * Return the credit version.
     *
     * @return  Credit version.
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Return the credit license.
     *
     * @return  Credit license.
     */
    public String getLicense()
    {
        return license;
    }

    /**
     * Return the credit license text.
     *
     * @return  Credit license text.
     */
    public String getLicenseText()
    {
        return licenseText;
    }

    /**
     * Return the credit license URL.
     *
     * @return  Credit license URL.
     */
    public String getLicenseURL()
    {
        return licenseURL;
    }

    /*-----------------------------------------------------------------------*/

    /* @see java.lang.Object#toString() */
    @Override
    public String toString()
    {
        // Add the credit elements to a list of values to join and return

        List<String> values = new ArrayList<String>();
        
        // Empty fields are left out. For example: "lib (site) 2.0 MIT".
        values.add(name);
        
        if (! StringUtils.isNullOrEmpty(nameURL))
        {
            values.add("(" + nameURL + ")");
        }
        
        if (! StringUtils.isNullOrEmpty(version))
        {
            values.add(version);
        }
        
        if (! StringUtils.isNullOrEmpty(license))
        {
            values.add(license);
        }
        
        if (! StringUtils.isNullOrEmpty(licenseText))
        {
            values.add("[" + licenseText + "]");
        }
        
        if (! StringUtils.isNullOrEmpty(licenseURL))
        {
            values.add("(" + licenseURL + ")");
        }
        
        return StringUtils.join(" ", values);
    }
    
    /* @see java.lang.Object#hashCode() */
    @Override
    public int hashCode()
    {
        int hash = 0;

        for (int i = 0; i < name.length(); )
        {
            int cp = name.codePointAt(i);

            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }

        return hash;
    }
    
    /* @see java.lang.Object#Equals() */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (! (obj instanceof Credit))
        {
            return false;
        }

        // Equality follows compareTo: the same name ignoring case, and the same version.
        return (compareTo((Credit)obj) == 0);
    }

    /**
     * Compare and order Credit objects.
     * 
     * @see java.lang.Comparable#compareTo()
     */
    @Override
    public int compareTo(final Credit that)
    {
        int i = name.compareToIgnoreCase(that.name);
        
        if (i != 0)
        {
            return i;
        }
        
        // Versions compare as plain strings, so "1.10" sorts before "1.9".
        return version.compareTo(that.version);
    }
}
