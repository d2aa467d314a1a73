package com.melrelix.core.calendar;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.FileUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.CalendarException;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.util.CompatibilityHints;
import net.fortuna.ical4j.util.TimeZones;

import org.apache.logging.log4j.Logger;

/**
 * An iCalendar resource.
 * 
 * This class wraps an iCalendar resource defined by a URI.
 *
 */
public class ICalendarData implements Comparable<ICalendarData>, Message<ICalendarData>, PersistMessage<ICalendarData> {
    final static Logger logger = LogUtils.getLogger(ICalendarData.class);

    /**
     * Unique identifier for this message
     */
    private final static String MESSAGE_TAG = "ics";
    /**
     * The type id is String.hashCode of this fixed literal. That hash is specified by the
     * language, so it is the same on every JVM. Editing the literal changes the id that messages
     * of this type carry.
     */
    private final static int MESSAGE_TYPE = "au.com.tonbo.bliss.core.calendar.ICalendarData".hashCode();

    /**
     * Name of the configuration option used to configure the root directory for all file based (*.ics) calendars.
     */
    public final static String CONFIG_ROOT_DIRECTORY = "melrelix.calendar.directory";
    /**
     * Name of the default (OS) specific directory
     */
    public final static String DEFAULT_ROOT_DIRECTORY = File.separator;

    /**
     * How long connecting to the host of a remote calendar may take.
     */
    @PeriodConfig.Annotation(defaultValue = "30 seconds", minUnit = Period.Unit.MILLISECOND)
    public final static String CONFIG_HOST_TIMEOUT = "melrelix.icalendar.host.timeout";

    // iCalendar property names
    private final static String CALENDAR_NAME = "X-WR-CALNAME";
    private final static String CALENDAR_DESCRIPTION = "X-WR-CALDESC";

    /**
     * The absolute root directory relative to which all file based (*.ics) calendars are defined.
     */
    static File rootDirectory = null;
    static {
        // The root comes from a system property and defaults to the file system root.
        final String directory = System.getProperty(CONFIG_ROOT_DIRECTORY, DEFAULT_ROOT_DIRECTORY);
        rootDirectory = new File(directory);
        // A relative root is rejected and the file system root is used instead. Containment checks
        // in normaliseURI always compare against an absolute directory.
        if (!FileUtils.isAbsolute(rootDirectory)) {
            logger.error("{} path is not absolute, using {} instead", rootDirectory.toString(), DEFAULT_ROOT_DIRECTORY);
            rootDirectory = new File(DEFAULT_ROOT_DIRECTORY);
        }
    }

    /**
     * Map of builtin calendars.
     * 
     * Builtin calendars avoid the need to read required iCalendar definitions from external file(s).  
     */
    public static Map<URI, ICalendarData> defaultCalendars = new LinkedHashMap<URI, ICalendarData>();

    // Builtin calendars
    public static ICalendarData DAILY;
    public static ICalendarData WEEKDAY;
    public static ICalendarData WEEKEND;
    public static ICalendarData JANUARY;
    public static ICalendarData FEBRUARY;
    public static ICalendarData MARCH;
    public static ICalendarData APRIL;
    public static ICalendarData MAY;
    public static ICalendarData JUNE;
    public static ICalendarData JULY;
    public static ICalendarData AUGUST;
    public static ICalendarData SEPTEMBER;
    public static ICalendarData OCTOBER;
    public static ICalendarData NOVEMBER;
    public static ICalendarData DECEMBER;

    static {
        // Each builtin adds itself to defaultCalendars in its constructor. This block must
        // therefore stay after defaultCalendars is initialised, or the put fails. Builtins never
        // reach the builder, because update() returns early for them. So the builder being created
        // later is harmless. DTSTART has no zone or "Z", so it is floating time, read in whatever
        // default zone is set when the calendar is built.
        DAILY = new ICalendarData("Daily", "Monday to Sunday",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:Daily"
                        + "\nX-WR-CALDESC:Monday to Sunday"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Daily event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        // Daily-length events recur weekly on Monday to Friday.
        WEEKDAY = new ICalendarData("Weekday", "Monday to Friday",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:Weekday"
                        + "\nX-WR-CALDESC:Monday to Friday"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekday event"
                        + "\nRRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        WEEKEND = new ICalendarData("Weekend", "Saturday and Sunday",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:Weekend"
                        + "\nX-WR-CALDESC:Saturday and Sunday"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=SA,SU"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        // FREQ=DAILY limited by BYMONTH yields every day of that month each year, here January.
        JANUARY = new ICalendarData("January", "Daily in January",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:January"
                        + "\nX-WR-CALDESC:Daily in January"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=1"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        FEBRUARY = new ICalendarData("February", "Daily in February",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:February"
                        + "\nX-WR-CALDESC:Daily in February"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=2"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        MARCH = new ICalendarData("March", "Daily in March",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:March"
                        + "\nX-WR-CALDESC:Daily in March"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=3"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        APRIL = new ICalendarData("April", "Daily in April",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:April"
                        + "\nX-WR-CALDESC:Daily in April"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=4"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        MAY = new ICalendarData("May", "Daily in May",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:May"
                        + "\nX-WR-CALDESC:Daily in May"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=5"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        JUNE = new ICalendarData("June", "Daily in June",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:June"
                        + "\nX-WR-CALDESC:Daily in June"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=6"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        JULY = new ICalendarData("July", "Daily in July",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:July"
                        + "\nX-WR-CALDESC:Daily in July"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=7"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        AUGUST = new ICalendarData("August", "Daily in August",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:August"
                        + "\nX-WR-CALDESC:Daily in August"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=8"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        SEPTEMBER = new ICalendarData("September", "Daily in September",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:September"
                        + "\nX-WR-CALDESC:Daily in September"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=9"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        OCTOBER = new ICalendarData("October", "Daily in October",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:October"
                        + "\nX-WR-CALDESC:Daily in October"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=10"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        NOVEMBER = new ICalendarData("November", "Daily in November",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:November"
                        + "\nX-WR-CALDESC:Daily in November"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=11"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");

        DECEMBER = new ICalendarData("December", "Daily in December",
                "BEGIN:VCALENDAR"
                        + "\nX-WR-CALNAME:December"
                        + "\nX-WR-CALDESC:Daily in December"
                        + "\nBEGIN:VEVENT"
                        + "\nDTSTART:20150101T000000"
                        + "\nDURATION:P1D"
                        + "\nSUMMARY:Weekend event"
                        + "\nRRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=12"
                        + "\nEND:VEVENT"
                        + "\nEND:VCALENDAR");
    }

    /**
     * The one and only CalendarBuilder for the entire JVM.
     * 
     * Calendar building depends on the default time zone, so all building is synchronized on
     * this single builder.
     */
    static final CalendarBuilder builder;

    static {
        // These hints are global ical4j settings, so they relax parsing for every builder in the
        // JVM, not only this one.
        builder = new CalendarBuilder();
        // Make the parser more forgiving.
        CompatibilityHints.setHintEnabled("ical4j.unfolding.relaxed", true);
        CompatibilityHints.setHintEnabled("ical4j.parsing.relaxed", true);
        CompatibilityHints.setHintEnabled("ical4j.validation.relaxed", true);
        // All-day dates are days of the default time zone set for each build, not of UTC.
        System.setProperty("net.fortuna.ical4j.timezone.date.floating", "true");
    }

    /**
     * URI used to uniquely identify and locate the iCalendar
     */
    private URI uri = null;
    /**
     * Name extracted from the calendar data
     */
    private String name = "";
    /**
     * Description extracted from the calendar data
     */
    private String description = "";
    /**
     * iCal data
     */
    private ByteString data = null;
    /**
     * Timestamp when the iCalendar was last modified
     */
    private long modified = -1;
    /**
     * Timestamp when the iCalendar was last refreshed
     */
    private long refreshed = 0;

    /**
     * Construct an empty ICalendarData, indicating we should use the default value
     * (i.e. no data).
     */
    public ICalendarData() {
        super();
    }

    /**
     * Construct a builtin iCalendar from its definition.
     * 
     * @param name name of the calendar
     * @param description description of the calendar
     * @param definition iCalendar text of the calendar
     */
    public ICalendarData(String name, String description, String definition) {
        super();

        try {
            // The URI is built from the calendar directory and the name. A name that makes an
            // invalid URI ends the program, so a constructed builtin never has a null uri.
            uri = new URI("melrelix:" + BlissUtils.CALENDAR_DIR.toString() + "/" + name);
        } catch (URISyntaxException e) {
            Localise.logFatal(logger, e, "Unexpected exception creating URI");
            Program.exit(1);
        }

        this.name = name;
        this.description = description;
        // The definition is held as UTF-8 bytes, the same form as data read from a URI.
        this.data = ByteString.copyFromUtf8(definition);
        // Builtins count as modified at class load time.
        this.modified = System.currentTimeMillis();

        // Registration must come before update(). For the melrelix scheme, update() returns
        // false only if the uri is already registered; otherwise it throws.
        defaultCalendars.put(this.uri, this);
        update();
    }

    /**
     * Construct the iCalendar wrapper.
     * 
     * The iCalendar contents is read and cached on instantiation.
     * 
     * @param uri uri of the icalendar to wrap
     * 
     * @throws CalendarException if the calendar could not be found or read
     */
    public ICalendarData(URI uri) throws CalendarException {
        super();

        // Normalising first matters, because update() checks that a file exists using the
        // normalised absolute path.
        this.uri = normaliseURI(uri);
        // Preload value
        update();
    }

    /**
     * Normalise file URI to a canonical form relative to the root directory.
     *
     * @param uri uri of the icalendar to wrap
     * 
     * @return normalised uri 
     */
    private URI normaliseURI(URI uri) {
        // A URI without a scheme is refused before any lookup.
        final String scheme = uri.getScheme();
        if (scheme == null) {
            Localise.logDebug(logger, "URI schema missing: %1$s", uri);
            throw new CalendarException("URI scheme missing: " + uri);
        }
        if ("file".equals(scheme)) {
            try {
                // Canonical paths resolve "..", "." and symbolic links, so the containment test
                // sees real locations.
                final File root = rootDirectory.getCanonicalFile();
                // The URI path is always joined under the root, even when it starts with "/". For
                // example, root /var/cal with file:/hol/au.ics gives /var/cal/hol/au.ics.
                final File file = new File(rootDirectory, uri.getPath()).getCanonicalFile();
                // Path.startsWith compares whole name elements. So /var/cal2/x.ics is not treated
                // as inside /var/cal, and file:/../etc/x resolves outside the root and is
                // rejected.
                if (!file.toPath().startsWith(root.toPath())) {
                    Localise.logError(logger, "Calendar %1$s is outside the calendar directory", uri);
                    throw new CalendarException("Calendar is outside the calendar directory");
                }
                // Rebuilt with forward slashes so the result is a valid URI on any platform, for
                // example file:/var/cal/hol/au.ics.
                return new URI(scheme, null, file.getPath().replace(File.separator, "/"), null);
            } catch (CalendarException e) {
                throw e;
            } catch (Exception e) {
                // Any other failure, such as a path that cannot be resolved, is logged and the
                // calendar is refused.
                Localise.logError(logger, "Problem prepending root directory to calendar path");
                throw new CalendarException("Problem prepending root directory to calendar path");
            }
        }
        return uri;
    }

    /**
     * Returns the URI to the calendar.
     * 
     * @return the URI to the calendar
     */
    public URI getURI() {
        return uri;
    }

    /**
     * Returns the name of the calendar.
     * 
     * @return the name of the calendar
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description of the calendar.
     * 
     * @return the description of the calendar
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the time the icalendar was last modified.
     * 
     * @return the last time the icalendar was modified
     */
    public long getLastModified() {
        return modified;
    }

    /**
     * Returns the last time the cache was refreshed.
     * 
     * @return the time the cache was last refreshed.
     */
    public long getLastRefreshed() {
        return refreshed;
    }

    /**
     * Return the iCalendar for the specified time zone.
     * 
     * @param timeZone the time zone for the calendar.
     * 
     * @return an iCalendar.
     */
    public Calendar getICalendar(TimeZone timeZone) {
        // The default time zone is global, so setting it and building must be done together
        // under the single shared builder's lock.
        try {
            final Calendar calendar;
            synchronized (builder) {
                // The default zone is global and floating times are resolved against it during the
                // build. It must be set, used and restored inside the same lock.
                TimeZone previous = TimeZone.getDefault();
                TimeZone.setDefault(timeZone);
                try {
                    // A fresh input over the cached bytes each time, so the same data can be built any
                    // number of times and in any time zone.
                    calendar = builder.build(data.newInput());
                } finally {
                    TimeZone.setDefault(previous);
                }
            }
            return calendar;
        } catch (Exception e) {
            Localise.logError(logger, e, "Could not update calendar %1$s for %2$s", uri, timeZone);
            // Log the raw data at a finer grained level.
            Localise.logDebug(logger, "Calendar %1$s data: %2$s", uri, data.toStringUtf8());
            // Parse failures reach callers as CalendarException carrying only the message.
            throw new CalendarException(e.getMessage());
        }
    }

    /**
     * Attempt to update this iCalendar. 
     * 
     * If <code>this</code> iCalendar has no URI scheme or a scheme of <code>melrelix</code> then 
     * it must be a builtin calendar, which is never updated.
     * 
     * Calendars using an URI schema of <code>file</code> are local file system calendars and must exist.
     * 
     * All other calendars are read from their URI and replace the cached data if it changed.
     * 
     * @return <code>true</code> if <code>this</code> icalendar has been updated
     * @throws CalendarException if the calendar could not be read
     */
    public boolean update() throws CalendarException {
        // Record the start of the update
        refreshed = System.currentTimeMillis();

        final String scheme = uri.getScheme();
        // No scheme or the melrelix scheme means a builtin. Builtins are never re-read, and an
        // unregistered one is an error.
        if (scheme == null || scheme.equals("melrelix")) {
            if (defaultCalendars.containsKey(uri)) {
                return false;
            } else {
                Localise.logError(logger, "Calendar %1$s does not exist", uri);
                throw new CalendarException("Calendar does not exist");
            }
        } else if (scheme.equals("file")) {
            // Local files must exist before a connection is opened, so a missing file gets a clear
            // error.
            if (new File(uri.getPath()).exists() == false) {
                Localise.logError(logger, "Calendar %1$s does not exist", uri);
                throw new CalendarException("Calendar does not exist");
            }
        }

        // Open the URL and its attached resource 
        URLConnection connection = null;
        try {
            // Files and remote hosts are both read through URLConnection.
            connection = uri.toURL().openConnection();
            if (connection instanceof HttpURLConnection) {
                // The configured value must be a Period. Anything else fails the cast and is
                // reported as a CalendarException by the handler below.
                final int timeout = (int) ((Period) Configs.get("melrelix.icalendar.host.timeout")).getMilliseconds();
                connection.setConnectTimeout(timeout);
            }
        } catch (Exception e) {
            Localise.logError(logger, e, "Could not get calender %1$s", uri);
            throw new CalendarException(e.getMessage());
        }

        // Check modified time, if accessible
        long lastModified = -1;
        try {
            lastModified = connection.getLastModified();
            // URLConnection reports 0 when the time is unknown, so only a positive time can skip
            // the download. Initially modified is -1, so the first load always reads. For example,
            // server 1000 with cached 1000 means nothing is read.
            if (lastModified > 0 && lastModified <= modified) {
                return false;
            }
        } catch (Exception e) {
            Localise.logError(logger, e, "Could not get calendar %1$s", uri);
            throw new CalendarException(e.getMessage());
        }

        ByteString d;
        InputStream in = null;
        try {
            in = connection.getInputStream();

            String host = uri.getHost();
            // The host match ignores case and also matches subdomains, since it is a suffix test.
            if (!StringUtils.isNullOrEmpty(host) && host.toLowerCase().endsWith("officeholidays.com")) {
                d = ByteString.copyFromUtf8(correctOfficeHolidaysData(in));
            } else {
                // Other sources are kept byte for byte.
                d = ByteString.readFrom(in);
            }

            // An empty HTTP response may be a redirect
            if (d.size() < 1 && connection instanceof HttpURLConnection) {
                final HttpURLConnection conn =(HttpURLConnection) connection;
                int i = conn.getResponseCode();
                if (i == HttpURLConnection.HTTP_MOVED_TEMP || i == HttpURLConnection.HTTP_MOVED_PERM) {
                    throw new Exception(conn.getResponseMessage() + " " + conn.getHeaderField("Location"));
                }
            }
        } catch (FileNotFoundException e) {
            // URLConnection raises FileNotFoundException both for missing files and for HTTP 404.
            throw new CalendarException(Localise.format("icalendar %1$s does not exist", uri));
        } catch (Exception e) {
            Localise.logDebug(logger, e, "Could not update calendar %1$s", uri);
            throw new CalendarException(e.getMessage());
        } finally {
            // The stream is closed on every path. A close failure is only logged, because the data
            // is already read.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Localise.logError(logger, e, "Could not close URL %1$s", uri);
                }
            }
        }

        // Byte equality catches unchanged content even when no modification time is given. In that
        // case modified, name and description keep their old values.
        if (d.equals(data)) {
            // Nothing actually changed
            return false;
        }

        // Replace the old data with the new one
        data = d;
        Localise.logDebug(logger, "Calendar %1$s updated", uri);
        // Without a server time, the start of this refresh stands in as the modification time.
        modified = lastModified > 0 ? lastModified : refreshed;

        // Update meta information
        Calendar calendar = getICalendar(TimeZones.getUtcTimeZone());
        // Metadata is read from a UTC build. The zone does not affect property values.
        Property property = calendar.getProperty(CALENDAR_NAME);
        // A calendar without a name property gets a localised placeholder. A missing description
        // becomes empty.
        name = property != null ? property.getValue() : Localise.format("Unknown calendar");
        property = calendar.getProperty(CALENDAR_DESCRIPTION);
        description = property != null ? property.getValue() : "";

        return true;
    }

    /**
     * Correct officeholidays.com calendar data.
     * 
     * A stray END:VEVENT line before the first event is dropped and line endings are normalised.
     * 
     * @param inStream the stream to correct.
     * 
     * @return the corrected data.
     * 
     * @throws IOException if there is a problem reading the inStream.
     */
    private String correctOfficeHolidaysData(InputStream inStream) throws IOException {
        // The corrected, incoming stream
        StringBuilder data = new StringBuilder();
        // Buffered reader to read the inStream
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
        // Every line is rewritten with "\n". readLine accepts "\n", "\r" or "\r\n", so mixed
        // endings come out uniform.
        String line;
        // Scan and write out the header information, up to and including the first event start
        do {
            line = in.readLine();
            // This check runs before the loop condition, so an END:VEVENT seen before any
            // BEGIN:VEVENT is never copied. It also ends the header scan. For example, the lines
            // VERSION, END:VEVENT, BEGIN:VEVENT keep VERSION and BEGIN:VEVENT.
            if (line == null || line.equals("END:VEVENT")) {
                // End of stream, or a dud event end which is skipped
                break;
            }
            data.append(line).append("\n");
        } while (!line.equals("BEGIN:VEVENT"));
        // Copy the remainder unchanged
        if (line != null) {
            // If the stream ended during the header scan, there is nothing left to copy and only
            // the header is returned.
            while ((line = in.readLine()) != null) {
                data.append(line).append("\n");
            }
        }
        return data.toString();
    }

    /*
     * Implement Message
     */

    /**
     * @see Message#getMessageTag()
     */
    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    /**
     * @see Message#getMessageType()
     */
    @Override
    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    /**
     * @see PersistMessage#getPersistName()
     */
    @Override
    public Name getPersistName() {
        return getPersistName(uri);
    }

    /**
     * Generate the canonical persist name for the specified uri.
     * 
     * Persist names are unique within the context of the object's type. Names are formatted such 
     * that they can be used in conjunction with file system names. In particular, the list of 
     * characters ':','/','?' and '&' are translated to a '+'.
     * 
     * @param uri the uri to canonicalise
     * 
     * @return the persist name for the input uri.
     */
    public static Name getPersistName(URI uri) {
        // The decoded URI gets a leading "/" before substitution. A run of separator characters
        // collapses to one "+". For example, file:/var/cal/au.ics becomes +file+var+cal+au.
        String name = "/" + NetUtils.decode(uri.toString());
        // Do a global replace of any character we know will wreck the persist name
        name = name.replaceAll("[:/?&]+", "+");
        // Replace all spaces (and other white space) with an underscore
        name = name.replaceAll("[\\s]+", "_");
        // Remove any file extension
        name = name.replaceAll("\\.ics$", "");
        return Name.parse(name);
    }

    @Override
    public ProtoICalendar.ICalendarData.Builder toProto() {
        ProtoICalendar.ICalendarData.Builder builder = ProtoICalendar.ICalendarData.newBuilder();

        builder.setName(name);
        // An empty description is left out of the message. fromProto turns an absent description
        // back into "".
        if (StringUtils.isNullOrEmpty(description) == false) {
            builder.setDescription(description);
        }
        builder.setUri(uri.toString());

        builder.setData(data);
        builder.setLastModified(modified);
        builder.setLastRefreshed(refreshed);

        return builder;
    }

    /**
     * This fills this object in place and returns it. The calendar is neither re-read nor parsed,
     * and the stored URI is used as is, without normaliseURI.
     */
    @Override
    public ICalendarData fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoICalendar.ICalendarData proto = ProtoICalendar.ICalendarData.parseFrom(data);

        this.name = proto.getName();
        this.description = proto.hasDescription() ? proto.getDescription() : "";
        this.uri = NetUtils.parseURI(proto.getUri());

        this.data = proto.getData();
        this.modified = proto.getLastModified();
        this.refreshed = proto.getLastRefreshed();

        return this;
    }

    @Override
    public int hashCode() {
        // Identity is the URI alone. Two instances with the same URI but different data are equal,
        // hash alike and compare as 0.
        return this.uri.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ICalendarData)) {
            return false;
        }
        return compareTo((ICalendarData) obj) == 0;
    }

    @Override
    public int compareTo(ICalendarData that) {
        return this.uri.compareTo(that.uri);
    }

    @Override
    public String toString() {
        return this.uri.toString();
    }
}
