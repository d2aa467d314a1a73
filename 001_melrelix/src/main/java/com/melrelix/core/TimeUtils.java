package com.melrelix.core;

import com.melrelix.core.config.StringConfig;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.Logger;

/**
 * Utilities for date and time manipulation.
 */
public class TimeUtils
{
    static final Logger logger = LogUtils.getLogger(TimeUtils.class);

    /** The SimpleDateFormat pattern of a full date and time */
    @StringConfig.Annotation(defaultValue="HH:mm:ss dd/MM/yyyy")
    public static final String CONFIG_DATETIME_FORMAT_FULL = "melrelix.datetime.format.full";

    /** The SimpleDateFormat pattern of a date */
    @StringConfig.Annotation(defaultValue="dd/MM/yyyy")
    public static final String CONFIG_DATE_FORMAT = "melrelix.date.format";

    /** The SimpleDateFormat pattern of a time */
    @StringConfig.Annotation(defaultValue="HH:mm:ss")
    public static final String CONFIG_TIME_FORMAT = "melrelix.time.format";

    /** The date and time a user enters, "HH:MM[:SS][ DD/MM[/YYYY]]": groups 1, 2, 4, 6, 7 and 9 are
     *  the hour, minute, second, day, month and year */
    @StringConfig.Annotation(defaultValue="(\\d{1,2}):(\\d{1,2})(:(\\d{1,2}))?(\\s+(\\d{1,2})/(\\d{1,2})(/(\\d{4}))?)?")
    public static final String CONFIG_DATETIME_REGEX = "melrelix.datetime.regex";

    /** The default time zone ID; empty for the JVM's */
    @StringConfig.Annotation
    public static final String CONFIG_TIME_ZONE = "melrelix.time.zone";

    /**
     * Keys match Calendar.DAY_OF_WEEK values: 1 is Sunday and 7 is Saturday.
     */
    public static Map<Integer,String> calendarDays = new HashMap<Integer,String>();
    public static Map<String,String> monthKeys;
    public static Map<String,TimeZone> timeZones;
    public static TimeZone timeZoneUTC;
    public static String dateTimeFormat;
    public static String dateFormat;
    public static String timeFormat;
    public static java.util.regex.Pattern dateTimeRegex;

    static
    {
        calendarDays.put(1,"Sunday");
        calendarDays.put(2,"Monday");
        calendarDays.put(3,"Tuesday");
        calendarDays.put(4,"Wednesday");
        calendarDays.put(5,"Thursday");
        calendarDays.put(6,"Friday");
        calendarDays.put(7,"Saturday");

        // sort keys put the month number in front of the localised month name
        monthKeys = new HashMap<String,String>();
        int i = 0;
        for( String month : new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" } )
        {
            String s = Localise.format(month);
            // For example, "march" maps to " 03March". Zero padding keeps October's "10" after
            // September's "09", and the leading space puts keys ahead of names starting with any
            // letter or digit.
            monthKeys.put(s.toLowerCase(), String.format(" %02d%s",++i,s));
        }

        timeZones = new HashMap<String,TimeZone>();
        // Keys are lower-cased so getTimeZone matches ids case-insensitively.
        for( String id : TimeZone.getAvailableIDs() )
            timeZones.put(id.toLowerCase(), TimeZone.getTimeZone(id));
        timeZoneUTC = TimeZone.getTimeZone("UTC");

        // An invalid configured format is replaced by the configured default, which is used
        // without a check of its own.
        dateTimeFormat = (String)Configs.get("melrelix.datetime.format.full");
        try
        {
            new SimpleDateFormat(dateTimeFormat);
        } catch( IllegalArgumentException ex )
        {
            String s = (String)Configs.getDefault("melrelix.datetime.format.full");
            Localise.logError(logger,"invalid default date time format \"%1$s\" using \"%2$s\" instead",dateTimeFormat,s);
            dateTimeFormat = s;
        }
        dateFormat = (String)Configs.get("melrelix.date.format");
        try
        {
            new SimpleDateFormat(dateFormat);
        } catch( IllegalArgumentException ex )
        {
            String s = (String)Configs.getDefault("melrelix.date.format");
            Localise.logError(logger,"invalid default date format \"%1$s\" using \"%2$s\" instead",dateFormat,s);
            dateFormat = s;
        }
        timeFormat = (String)Configs.get("melrelix.time.format");
        try
        {
            new SimpleDateFormat(timeFormat);
        } catch( IllegalArgumentException ex )
        {
            String s = (String)Configs.getDefault("melrelix.time.format");
            Localise.logError(logger,"invalid time format \"%1$s\" using \"%2$s\" instead",timeFormat,s);
            timeFormat = s;
        }

        // The fallback regex is compiled without a check, like the format defaults above.
        String s = (String)Configs.get("melrelix.datetime.regex");
        try
        {
            dateTimeRegex = java.util.regex.Pattern.compile(s);
        } catch( PatternSyntaxException ex )
        {
            String t = (String)Configs.getDefault("melrelix.datetime.regex");
            Localise.logError(logger,"invalid date/time format \"%1$s\" using \"%2$s\" instead",s,t);
            dateTimeRegex = java.util.regex.Pattern.compile(t);
        }
    }

    /** Initialise the default time zone with the one specified by the melrelix.time.zone configuration setting */
    public static void initDefaultTimeZone()
    {
        // An unset or empty id leaves the JVM default time zone unchanged.
        String id = (String)Configs.get("melrelix.time.zone");
        if( !StringUtils.isNullOrEmpty(id) )
        {
            TimeZone timeZone = getTimeZone(id);
            if( timeZone != null )
            {
                // This changes the default for the whole JVM, including every overload here that
                // falls back on TimeZone.getDefault.
                TimeZone.setDefault(timeZone);
            } else
                Localise.logError(logger,"unknown timezone %s, using %s instead",id, TimeZone.getDefault().getID());
        }
    }

    /** Get local date */
    public static Date getDate(LocalDate date)
    {
        return getDate(date,TimeZone.getDefault());
    }

    /** Get local date */
    public static Date getDate(LocalDate date, TimeZone timeZone)
    {
        // Where midnight falls in a daylight-saving gap, atStartOfDay gives the first valid time
        // of that day instead.
        return Date.from(date.atStartOfDay(timeZone.toZoneId()).toInstant());
    }

    /** Get local date */
    public static Date getDate(LocalDateTime dateTime)
    {
        return getDate(dateTime, TimeZone.getDefault());
    }

    /** Get local date */
    public static Date getDate(LocalDateTime dateTime, TimeZone timeZone)
    {
        // A local time in a daylight-saving gap moves forward by the gap length. In an overlap,
        // the earlier offset is used.
        return Date.from(dateTime.atZone(timeZone.toZoneId()).toInstant());
    }

    public static LocalDateTime getLocalDateTime(Date date)
    {
        return getLocalDateTime(date,TimeZone.getDefault());
    }

    /** Get local datetime, omitting nanoseconds */
    public static LocalDateTime getLocalDateTime(Date date, TimeZone timeZone)
    {
        // Date carries milliseconds. Clearing nanos keeps results at whole seconds.
        return LocalDateTime.ofInstant(date.toInstant(),timeZone.toZoneId()).withNano(0);
    }

    /** Get local time */
    public static LocalTime getLocalTime(Time time)
    {
        return LocalTime.of(time.getHour(),time.getMinute(),time.getSecond());
    }

    /** Get local time */
    public static Time getTime(LocalTime time)
    {
        return new Time(time.getHour(),time.getMinute(),time.getSecond());
    }

    /** Get a timezone */
    public static TimeZone getTimeZone(String id)
    {
        TimeZone timeZone;
        // null, empty or "current" in any case give the JVM default. An unknown id gives null
        // rather than GMT.
        if( id == null || id.length() < 1 || id.equalsIgnoreCase("current") )
            timeZone = TimeZone.getDefault();
        else
            timeZone = timeZones.get(id.toLowerCase());
        return timeZone;
    }

    /** Format a timestamp with the default date + time format */
    public static String format(long date)
    {
        return format(new Date(date), TimeZone.getDefault(), false);
    }

    /** Format a timestamp with the default date + time format */
    public static String format(long date,TimeZone timeZone)
    {
        return format(new Date(date), timeZone, false);
    }

    /** Format a timestamp with the default date + time format */
    public static String format(long date,TimeZone timeZone, boolean full)
    {
        return format(new Date(date), timeZone, full);
    }

    /** Format a date with the default date + time format */
    public static String format(LocalDateTime dateTime, TimeZone timeZone)
    {
        return format(getDate(dateTime, timeZone),timeZone, false);
    }

    /** Format a date with the default date + time format */
    public static String format(LocalDateTime dateTime, TimeZone timeZone, boolean full)
    {
        return format(getDate(dateTime, timeZone),timeZone,full);
    }

    /** Format a timestamp with the default date + time format */
    public static String format(Date date)
    {
        return format(date,TimeZone.getDefault(), false);
    }

    public static String format(Date date, TimeZone timeZone)
    {
        return format(date, timeZone, false);
    }

    /** Get a string to display the date and time relative to today, unless full is set. The following are the formats:
     *
     * - today              HH:MM:SS {today}
     * - tomorrow           HH:MM:SS {tomorrow}
     * - yesterday          HH:MM:SS {yesterday}
     * - within next week   HH:MM:SS {day name}
     * - otherwise          HH:MM:SS dd/mm/yyyy  */
    public static String format(Date date, TimeZone timeZone, boolean full)
    {
        // A new SimpleDateFormat on each call, since instances are not thread-safe. Its calendar
        // is reused below, already set to the chosen zone.
        DateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);
        dateFormat.setTimeZone((timeZone!=null) ? timeZone : TimeZone.getDefault());

        if( full )
        {
            return dateFormat.format(date);
        } else
        {
            Calendar calendar = dateFormat.getCalendar();
            calendar.setTime(date);
            // Both dates are taken in the formatter's zone. A zero total-months period means the
            // dates are less than a month apart, either way.
            java.time.Period period = java.time.Period.between(LocalDate.now(dateFormat.getTimeZone().toZoneId()),LocalDate.of(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DATE)));
            if( period.toTotalMonths() == 0 )
            {
                int days = period.getDays();
                if( days == 0 )
                {
                    return String.format("%02d:%02d:%02d %s",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND),Localise.format("today"));
                } else
                if( days == 1 )
                {
                    return String.format("%02d:%02d:%02d %s",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND),Localise.format("tomorrow"));
                } else
                if( days == -1 )
                {
                    return String.format("%02d:%02d:%02d %s",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND),Localise.format("yesterday"));
                } else
                if( days > 1 && days < 7 )
                {
                    return String.format("%02d:%02d:%02d %s",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND),Localise.format(calendarDays.get(calendar.get(Calendar.DAY_OF_WEEK))));
                }
            }
            // The fallback always uses the fixed day/month/year layout, not dateTimeFormat.
            return String.format("%02d:%02d:%02d %02d/%02d/%04d",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND),calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.YEAR));
        }
    }

    /** Format a timestamp to a standard date and time */
    public static String formatDateTime(long timestamp, TimeZone time)
    {
        return formatTimestamp(timestamp,time,dateTimeFormat,dateTimeFormat);
    }

    /** Format a timestamp to a custom date and time format */
    public static String formatDateTime(long timestamp, TimeZone timeZone, String pattern)
    {
        return formatTimestamp(timestamp,timeZone,pattern,dateTimeFormat);
    }

    /** Format a timestamp to a standard date format */
    public static String formatDate(long timestamp, TimeZone timeZone)
    {
        return formatTimestamp(timestamp,timeZone,dateFormat,dateFormat);
    }

    /** Format a timestamp to a custom date format */
    public static String formatDate(long timestamp, TimeZone timeZone, String pattern)
    {
        return formatTimestamp(timestamp,timeZone,pattern,dateFormat);
    }

    /** Format a timestamp to a time */
    public static String formatTime(long timestamp, TimeZone timeZone)
    {
        return formatTimestamp(timestamp,timeZone,timeFormat,timeFormat);
    }

    /** Format a timestamp to a time */
    public static String formatTime(LocalDateTime dataTime, TimeZone timeZone)
    {
        return formatTimestamp(getDate(dataTime, timeZone).getTime(),timeZone,timeFormat,timeFormat);
    }

    /** Format a timestamp with a custom time format */
    public static String formatTime(long timestamp, TimeZone timeZone, String pattern)
    {
        return formatTimestamp(timestamp,timeZone,pattern,timeFormat);
    }

    /** Format a timestamp with the given format, falling back on the default format if the given one is invalid */
    private static String formatTimestamp(long timestamp, TimeZone timeZone, String format, String defaultFormat)
    {
        SimpleDateFormat formatter;
        try
        {
            // The catch covers a null pattern as well as an invalid one. The default is then used
            // without a check.
            formatter = new SimpleDateFormat(format);
        } catch( Exception ex )
        {
            Localise.logWarn(logger,"invalid date/time format \"%1$s\" using \"%2$s\" instead",format,defaultFormat);
            formatter = new SimpleDateFormat(defaultFormat);
        }

        // A null zone means the JVM default zone.
        formatter.setTimeZone((timeZone!=null) ? timeZone : TimeZone.getDefault());
        return formatter.format(new Date(timestamp));
    }

    /** Format a date, falling back on the default format if there is an error in the given format */
    public static String formatDateTime(ZonedDateTime timestamp, String format, String defaultFormat)
    {
        DateTimeFormatter formatter;

        try
        {
            // DateTimeFormatter pattern letters are not the same as SimpleDateFormat's, so the
            // same string can mean something different here.
            formatter = DateTimeFormatter.ofPattern(format);
        } catch( Exception ex )
        {
            Localise.logWarn(logger,"Invalid date/time format \"%1$s\" using \"%2$s\" instead",format,defaultFormat);
            formatter = DateTimeFormatter.ofPattern(defaultFormat);
        }
        return timestamp.format(formatter);
    }

    /** Parse a date and time entered by a user in the given time zone, returning epoch milliseconds */
    public static long parseDateTime(String s, TimeZone timeZone) throws ParseException
    {
        // The result is whole seconds times 1000. timeZone must not be null here, and any
        // defaulted date parts come from today in the JVM default zone, not in timeZone.
        return parseDateTime(s).atZone(timeZone.toZoneId()).toEpochSecond()*1000;
    }

    /** Parse a date and time entered by a user using the configured date/time regex; missing seconds default to 0
     * and a missing day, month or year defaults to today's */
    public static LocalDateTime parseDateTime(String s) throws ParseException
    {
        // matches() needs the whole string to match. Groups 1, 2, 4, 6, 7 and 9 of the configured
        // regex are read as hour, minute, second, day, month and year.
        Matcher m = dateTimeRegex.matcher(s);
        if( !m.matches() )
            throw new ParseException("invalid date/time",0);

        // "now" is read once, so all defaulted parts come from the same instant.
        LocalDateTime now = LocalDateTime.now();

        // Hours and minutes wrap, so 25 becomes 1 and 61 becomes 1. Seconds, day, month and year
        // are passed unchanged, and out-of-range values make LocalDateTime.of throw.
        int hour = Integer.parseInt(m.group(1))%24;
        int minute = Integer.parseInt(m.group(2))%60;
        int second = NumberUtils.parseInt(m.group(4),0);
        int day = NumberUtils.parseInt(m.group(6),now.getDayOfMonth());
        int month = NumberUtils.parseInt(m.group(7),now.getMonthValue());
        int year = NumberUtils.parseInt(m.group(9),now.getYear());

        return LocalDateTime.of(year,month,day,hour,minute,second);
    }

    /** parse a timestamp to get a UTC epoch time in milliseconds */
    public static long parseTimestamp(String value, TimeZone timeZone, String format) throws ParseException
    {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(timeZone);
        // SimpleDateFormat is lenient by default, so an out-of-range field rolls over. For
        // example, month 13 becomes January of the next year.
        return formatter.parse(value).getTime();
    }

    /** Format a duration in milliseconds into hours, minutes and seconds */
    public static String formatDuration(long value)
    {
        return formatDuration(value, false);
    }

    public static String formatDuration(long value, boolean full)
    {
        // For example, 3723004 ms gives "01:02:03.004" in full and "1:02:03" otherwise, 65000 ms
        // gives "1:05", and 999 ms gives "0".
        long seconds = value / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        if( full )
            return String.format("%02d:%02d:%02d.%03d", hours, minutes % 60, seconds % 60, value % 1000);
        else
        if( hours > 0 )
            return String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60);
        else
        if( minutes > 0 )
            return String.format("%d:%02d", minutes % 60, seconds % 60);
        else
            return String.format("%d", seconds % 60);
    }

    public static boolean isSameDay(long date1, long date2)
    {
        return isSameDay(date1, date2,TimeZone.getDefault());
    }

    public static boolean isSameDay(long date1, long date2, TimeZone timeZone)
    {
        return isSameDay(new Date(date1),new Date(date2),timeZone);
    }

    public static boolean isSameDay(Date date1, Date date2)
    {
        return isSameDay(date1, date2, TimeZone.getDefault());
    }

    public static boolean isSameDay(Date date1, Date date2, TimeZone timeZone)
    {
        // Only the formatter's calendar is used, so the pattern does not matter. Day-of-year and
        // year are compared in timeZone, so 23:30 and 00:30 the next day differ even though they
        // are an hour apart.
        DateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);
        dateFormat.setTimeZone(timeZone);

        Calendar calendar = dateFormat.getCalendar();
        calendar.setTime(date1);
        int day1 = calendar.get(Calendar.DAY_OF_YEAR);
        int year1 = calendar.get(Calendar.YEAR);

        calendar.setTime(date2);
        int day2 = calendar.get(Calendar.DAY_OF_YEAR);
        int year2 = calendar.get(Calendar.YEAR);

        return day1 == day2 && year1 == year2;
    }

    /** Get a month key to sort by month */
    public static String getMonthSortKey(String name)
    {
        // The lookup ignores case. Names that are not months come back unchanged.
        String key = monthKeys.get(name.toLowerCase());
        return key != null ? key : name;
    }

    /** Get a month name key to sort by month */
    public static String getMonthSortKey(Name value)
    {
        String name = value.getName();
        String key = getMonthSortKey(name);
        // Month names become the group name followed by the numeric key. Other values sort by
        // their toString.
        return name.equals(key) ? value.toString() : value.getGroupName()+key;
    }

    /** Sort a list of months */
    public static List<Name> sortMonths(List<Name> names)
    {
        // a TreeMap keyed by month sort key returns the values in calendar order
        Map<String, Name> nameMap = new TreeMap<String, Name>();
        for( Name name : names )
        {
            // Names with the same sort key collapse into one entry, and the last one wins.
            nameMap.put(getMonthSortKey(name),name);
        }
        return new ArrayList<Name>(nameMap.values());
    }
}
