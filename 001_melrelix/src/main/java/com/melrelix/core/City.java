package com.melrelix.core;

import com.melrelix.core.config.StringConfig;
import com.neovisionaries.i18n.CountryCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

/** Class to contain city information.
 *
 */
public class City
{
    /** Logging instance. */
    static final Logger logger = LogUtils.getLogger(City.class);

    /**
     * In this class it is read only by loadCities, which runs once from the static initialiser.
     * Changing it after the class has loaded does not alter the loaded maps. A row passes only
     * when its population is strictly greater than this.
     */
    public static int MINIMUM_POPULATION = 500000;

    /** The class path resource of the city data, in the GeoNames format. */
    @StringConfig.Annotation(defaultValue = "cities.txt", regex = ".+")
    public static final String CONFIG_CITIES_DATA = "melrelix.cities.data";

    /** City map by ID. */
    private static Map<String, City> cityIds = new TreeMap<>();

    /** City map by code/iata. */
    private static Map<String, City> cityCodes = new TreeMap<>();

    /** City map by name. */
    private static Map<String, City> cityNames = new TreeMap<>();

    /** City map by timeZone. */
    private static Map<String, City> timeZoneCity = new HashMap<>();

    /** Identifier. */
    private String name;

    /** Most significant City code. */
    private String code;

    /** Country. */
    private CountryCode country;

    /** Latitude. */
    private double latitude;

    /** Longitude. */
    private double longitude;

    /** Timezone. */
    private TimeZone timeZone;

    /** Population. */
    private int population;

    /*-----------------------------------------------------------------------*/
    static
    {
        // Loading happens once, at class initialisation. A missing config name or resource ends
        // the program through Program.exit(1).
        loadCities();
    }

    /**
     * Constructor.
     *
     * @param   name                City name.
     * @param   code                Code.
     * @param   country             Country.
     * @param   latitude            Latitude.
     * @param   longitude           Longitude.
     * @param   timeZone            City timeZone.
     * @param   population          Population.
     */
    private City(final String name, final String code, final CountryCode country, final double latitude,
                 final double longitude, final TimeZone timeZone, final int population)
    {
        this.name = name;
        this.code = code;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeZone = timeZone;
        this.population = population;
    }

    /**
     * Return the city ID.
     *
     * @return  City ID.
     */
    public String getId()
    {
        return name + ", " + country.getName();
    }

    /**
     * Return the city name.
     *
     * @return  City name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the city code.
     *
     * @return  City code.
     */
    public String getCode()
    {
        return code;
    }

    /**
     * Return the city country.
     *
     * @return  City country.
     */
    public CountryCode getCountry()
    {
        return country;
    }

    /**
     * Return the city latitude.
     *
     * @return  City latitude.
     */
    public double getLatitude()
    {
        return latitude;
    }

    /**
     * Return the city longitude.
     *
     * @return  City longitude.
     */
    public double getLongitude()
    {
        return longitude;
    }

    /**
     * Return the city time zone.
     *
     * @return  City time zone.
     */
    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    /**
     * Return the city population.
     *
     * @return  City population.
     */
    public int getPopulation()
    {
        return population;
    }

    /* @see java.lang.Object#toString() */
    @Override
    public String toString()
    {
        return String.format("%s, %s", name, country.getName());
    }

    /**
     * Load cityIds and related information from file. The file must be formatted as specified in the GeoNAmes format
     * as per http://download.geonames.org/export/zip/readme.txt.
     */
    private static void loadCities()
    {
        cityIds.clear();

        String dataName = (String)Configs.get("melrelix.cities.data");

        if (StringUtils.isNullOrEmpty(dataName))
        {
            Localise.logFatal(logger, "cityIds data file name not defined - %1$s", "melrelix.cities.data");
            Program.exit(1);
        }

        // The file is looked up on the class path through this class's loader, not on the file
        // system.
        InputStream data = City.class.getClassLoader().getResourceAsStream(dataName);

        if (data == null)
        {
            Localise.logFatal(logger, "cityIds data file does not exist %1$s", dataName);
            Program.exit(1);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));

        try
        {
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                // Tab-separated columns used: 1 name, 3 comma-separated alternate names, 4/5
                // latitude/longitude, 7 feature code, 8 country code, 14 population, 17 time zone
                // ID.
                String[] values = line.split("\\t");

                String adminCode = values[7];

                int population;

                try
                {
                    // A blank or non-numeric population counts as 0, so such a row is kept only
                    // when it is a PPLC or PPLA feature.
                    population = Integer.parseInt(values[14]);
                }
                catch (NumberFormatException e)
                {
                    population = 0;
                }

                if (population > MINIMUM_POPULATION || adminCode.equals("PPLC") || adminCode.equals("PPLA"))
                {

                    try
                    {
                        String code = getIataCode(values[3]);

                        City city = new City(values[1], code, CountryCode.getByCode(values[8]),
                                             Double.parseDouble(values[4]), Double.parseDouble(values[5]),
                                             TimeZone.getTimeZone(values[17]), population);

                        // Keys are lower-cased IDs so that getCityByID ignores case. On a clash
                        // the larger population keeps the slot, and with equal populations the
                        // later row wins.
                        City duplicateCity = cityIds.put(city.getId().toLowerCase(), city);

                        if (duplicateCity != null)
                        {
                            Localise.logInfo(logger, "Duplicate cities found - %1$s: %2$s & %3$s:%4$s",
                                             duplicateCity.getId(), duplicateCity, city.getId(), city);

                            if (duplicateCity.getPopulation() > population)
                            {
                                cityIds.put(duplicateCity.getId().toLowerCase(), duplicateCity);
                            }
                        }

                        // Names follow the same rule: lower-cased key, larger population kept,
                        // later row wins a tie.
                        duplicateCity = cityNames.put(city.getName().toLowerCase(), city);

                        if (duplicateCity != null && duplicateCity.getPopulation() > population)
                        {
                            cityNames.put(duplicateCity.getName().toLowerCase(), duplicateCity);
                        }

                        if (code != null)
                        {
                            // Codes are stored exactly as extracted, which is always upper case.
                            // This matches the upper-casing in getCityByCode.
                            duplicateCity = cityCodes.put(code, city);

                            if (duplicateCity != null)
                            {
                                Localise.logInfo(logger, "Duplicate iata code cityIds found - %1$s: %2$s & %3$s", code,
                                                 duplicateCity, city);

                                if (duplicateCity.getPopulation() > population)
                                {
                                    cityCodes.put(code, duplicateCity);
                                }
                            }
                        }

                        String id = city.getTimeZone().getID();

                        City c = timeZoneCity.get(id);

                        // Unlike the other maps, a tie here keeps the earlier city, because only a
                        // strictly larger population replaces it.
                        if (c == null || c.getPopulation() < city.getPopulation())
                        {
                            timeZoneCity.put(id, city);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // A bad latitude or longitude drops only this row, and loading continues
                        // with the next line.
                        Localise.logError(logger, "Invalid latitude/longitude in %1$s", line);
                    }
                }
            }
        }
        catch (IOException e)
        {
            Localise.logFatal(logger, "Problem reading cityIds file %1$s - %2$s", dataName, e.getMessage());
        }
        finally
        {
            try
            {
                data.close();
            }
            catch (IOException e)
            {
                Localise.logError(logger, "Could not close data file %1$s - %2$s", dataName, e.getMessage());
            }
        }
    }

    /**
     * Extract the IATA code, if any.
     *
     * @param   names           Comma delimited list of names.
     *
     * @return  IATA code.
     */
    private static String getIataCode(final String names)
    {
        // Returns the first alternate name that is exactly three characters and already upper
        // case. For example, "Foo,XYZ,ABC" gives "XYZ". Returns null when none matches.
        for (String name : names.split(","))
        {
            if (name.length() == 3 && name.equals(name.toUpperCase()))
            {
                return name;
            }
        }

        return null;
    }

    /**
     * Return the set of city IDs, which are the full city names as per getId().
     *
     * @return  Set of city IDs.
     */
    public static Set<String> getIDs()
    {
        // Keys are lower case, and the set is a live view of the map.
        return cityIds.keySet();
    }

    /**
     * Return the set of city codes.
     *
     * @return  Set of city codes.
     */
    public static Set<String> getCodes()
    {
        return cityCodes.keySet();
    }

    /**
     * Return the set of city names.
     *
     * @return  Set of city names.
     */
    public static Set<String> getNames()
    {
        return cityNames.keySet();
    }

    /**
     * Return the collection of cities.
     *
     * @return  Collection of cities.
     */
    public static Collection<City> getValues()
    {
        return cityIds.values();
    }

    /**
     * Return the default City for the default Timezone.
     *
     * @return  City.
     */
    public static City getCity()
    {
        // Prefers the most populous loaded city in the JVM's default time zone. If there is none,
        // it picks a random loaded city.
        City city = getCityByTimeZone(TimeZone.getDefault().getID());

        if (city == null)
        {
            city = (City)cityIds.values().toArray()[new Random().nextInt(cityIds.size())];
        }

        return city;
    }

    /**
     * Return the named City. The lookup is done by ID, then name and, finally, code.
     *
     * @param   name                City identifier.
     *
     * @return  City, or null if not found.
     */
    public static City getCity(final String name)
    {
        // ID is tried before name and name before code, so a string that is both a name and a code
        // resolves by name.
        City city = getCityByID(name);

        if (city == null)
        {
            city = getCityByName(name);

            if (city == null)
            {
                city = getCityByCode(name);
            }
        }

        return city;
    }

    /**
     * Return the named City by ID.
     *
     * @param   id                  ID.
     *
     * @return  City.
     */
    public static City getCityByID(final String id)
    {
        // The id is lower-cased to match the stored keys. A null id throws NullPointerException.
        return cityIds.get(id.toLowerCase());
    }

    /**
     * Return the named City by code.
     *
     * @param   code                Code (IATA).
     *
     * @return  City.
     */
    public static City getCityByCode(final String code)
    {
        return cityCodes.get(code.toUpperCase());
    }

    /**
     * Return the named City by name.
     *
     * @param   name                Name.
     *
     * @return  City.
     */
    public static City getCityByName(final String name)
    {
        return cityNames.get(name.toLowerCase());
    }

    /**
     * Return the named City by city timeZone.
     *
     * @param   id                  City timeZone ID.
     *
     * @return  City, or null if not found.
     */
    public static City getCityByTimeZone(final String id)
    {
        return timeZoneCity.get(id);
    }
}
