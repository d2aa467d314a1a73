package com.melrelix.core;

import com.melrelix.messaging.proto.ProtoTime;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/** Enum of days of the week.
 *
 */
public enum Day
{
    /** Sunday. */
    SUNDAY("Sunday", "Sun", "SUN"),
    
    /** Monday. */
    MONDAY("Monday", "Mon", "MON"),
    
    /** Tuesday. */
    TUESDAY("Tuesday", "Tue", "TUE"),
    
    /** Wednesday. */
    WEDNESDAY("Wednesday", "Wed", "WED"),
    
    /** Thursday. */
    THURSDAY("Thursday", "Thu", "THU"),
    
    /** Friday. */
    FRIDAY("Friday", "Fri", "FRI"),
    
    /** Saturday. */
    SATURDAY("Saturday", "Sat", "SAT"),
    
    /** Daily. */
    DAILY("Daily", "Daily", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"),
    
    /** Week days. */
    WEEKDAY("Weekday", "Wkday", "MON", "TUE", "WED", "THU", "FRI"),
    
    /** Week ends. */
    WEEKEND("Weekend", "Wkend", "SAT", "SUN");

    /**
     * Cron day names. expandDays matches each constant's cronDays against these.
     */
    public static final String CRON_MONDAY      = "MON";
    
    public static final String CRON_TUESDAY     = "TUE";

    public static final String CRON_WEDNESDAY   = "WED";

    public static final String CRON_THURSDAY    = "THU";

    public static final String CRON_FRIDAY      = "FRI";

    public static final String CRON_SATURDAY    = "SAT";

    public static final String CRON_SUNDAY      = "SUN";
    
    /** Set of all days constituting this day. */
    private final Set<Day> days = new TreeSet<Day>();
    
    /** Set of all cron day names constituting this day. */
    private final Set<String> cronDays = new LinkedHashSet<String>();
    
    /** Name. */
    private final String name;
    
    /** Abbreviated name. */
    private final String abbreviation;
    
    /**
     * Constructor.
     *
     * @param   name                Name.
     * @param   abreviation         Abreviation.
     * @param   cronDays            The cron day names that constitute this day.
     */
    Day(final String name, final String abreviation, final String... cronDays)
    {
        this.name = name;
        this.abbreviation = abreviation;
        
        // Insertion order is kept, so DAILY lists MON first and SUN last.
        Collections.addAll(this.cronDays, cronDays);
    }
    
    /**
     * Return the full set of days constituting this day.
     *
     * @return  Set of days constituting this day.
     */
    public Set<Day> getDays()
    {
        // The set is filled on the first call and then reused, and the field itself is returned.
        // The TreeSet orders by declaration, so WEEKEND yields SUNDAY before SATURDAY.
        if (days.isEmpty())
        {
            switch (this)
            {
                case SUNDAY:
                case MONDAY:
                case TUESDAY:
                case WEDNESDAY:
                case THURSDAY:
                case FRIDAY:
                case SATURDAY:
                    
                    days.add(this);
                    
                    break;
                    
                case DAILY:
                    
                    days.add(SUNDAY);
                    days.add(MONDAY);
                    days.add(TUESDAY);
                    days.add(WEDNESDAY);
                    days.add(THURSDAY);
                    days.add(FRIDAY);
                    days.add(SATURDAY);
                    
                    break;
                    
                case WEEKDAY:
   
                    days.add(MONDAY);
                    days.add(TUESDAY);
                    days.add(WEDNESDAY);
                    days.add(THURSDAY);
                    days.add(FRIDAY);
                    
                    break;
                
                case WEEKEND:
                    
                    days.add(SATURDAY);
                    days.add(SUNDAY);
                    
                    break;
            }
        }
    
        return days;
    }
    
    /**
     * Return the set of cron day names constituting this day.
     *
     * @return  Set of cron day names constituting this day.
     */
    public Set<String> getCronDays()
    {
        // This is a read-only view of the cron names.
        return Collections.unmodifiableSet(cronDays);
    }

    /**
     * Combine each day in the set and return the minimal set of these days.
     *
     * @param   days                Set of days.
     *
     * @return  Consolidated set of days.
     */
    public static Set<Day> consolidateDays(final Set<Day> days)
    {
        // Examples: {MONDAY, WEEKDAY} becomes {WEEKDAY}. {SATURDAY, SUNDAY, MONDAY} stays as three
        // single days. All seven days become {DAILY}. An empty input gives an empty set.
        Set<Day> consolidated = new TreeSet<Day>();
        
        for (Day day : days)
        {
            consolidated.addAll(day.getDays());
        }
        
        int size = consolidated.size();
        
        if (size == 7)
        {
            consolidated.clear();
            
            consolidated.add(DAILY);
        }
        else if (size == 5 && ! consolidated.contains(SATURDAY) && ! consolidated.contains(SUNDAY))
        {
            consolidated.clear();
            consolidated.add(WEEKDAY);
        }
        else if (size == 2 && consolidated.contains(SATURDAY) && consolidated.contains(SUNDAY))
        {
            consolidated.clear();
            consolidated.add(WEEKEND);
        }
        
        return consolidated;
    }

    /**
     * Combine each day in the set and return the full set of individual days.
     *
     * @param   days                Set of days.
     *
     * @return  Expanded set of individual days.
     */
    public static Set<Day> expandDays(final Set<Day> days)
    {
        // Goes through cron names so that composite days expand. For example, {WEEKEND, MONDAY}
        // gives SUNDAY, MONDAY, SATURDAY in declaration order.
        Set<Day> expanded = new TreeSet<Day>();
        Set<String> cronDays = new HashSet<String>();
        
        for (Day day : days)
        {
            cronDays.addAll(day.getCronDays());
        }
        
        if (cronDays.contains(Day.CRON_MONDAY))
        {
            expanded.add(Day.MONDAY);
        }
        if (cronDays.contains(Day.CRON_TUESDAY))
        {
            expanded.add(Day.TUESDAY);
        }
        if (cronDays.contains(Day.CRON_WEDNESDAY))
        {
            expanded.add(Day.WEDNESDAY);
        }
        if (cronDays.contains(Day.CRON_THURSDAY))
        {
            expanded.add(Day.THURSDAY);
        }
        if (cronDays.contains(Day.CRON_FRIDAY))
        {
            expanded.add(Day.FRIDAY);
        }
        if (cronDays.contains(Day.CRON_SATURDAY))
        {
            expanded.add(Day.SATURDAY);
        }
        if (cronDays.contains(Day.CRON_SUNDAY))
        {
            expanded.add(Day.SUNDAY);
        }
        
        return expanded;
    }

    /**
     * Return the range of days inclusive of the start/end days.
     *
     * @param   start               Start day.
     * @param   end                 End day.
     *
     * @return  Set of days inclusive of the start/end days.
     */
    public static Set<Day> range(final Day start, final Day end)
    {
        Set<Day> days = new TreeSet<Day>();

        boolean started = false;
        
        // Walks the constants in declaration order from start to end, inclusive. For example,
        // range(MONDAY, WEDNESDAY) gives MONDAY, TUESDAY, WEDNESDAY. An end before the start
        // stops at SATURDAY, the last single day.
        for (Day day : Day.values())
        {
            if (! started)
            {
                if (day == start)
                {
                    started = true;
                    
                    days.add(day);
                    
                    if (day == end)
                    {
                        break;
                    }
                }
            }
            else
            {
                if (day == DAILY)
                {
                    break;
                }
                
                days.add(day);
                
                if (day == end)
                {
                    break;
                }
            }
        }

        return days;
    }
    
    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    public String getAbbreviation()
    {
        return abbreviation;
    }

    /**
     * Return the day with the given name.
     *
     * @param   value               Day name.
     *
     * @return  Day.
     *
     * @throws  IllegalArgumentException If the day is invalid.
     */
    public static Day forName(final String value)
        throws IllegalArgumentException
    {
        // Ignores case and accepts the abbreviation, the full name or the plural, e.g. "mon",
        // "Monday", "MONDAYS". "daily" has no plural form. A null value throws
        // NullPointerException.
        switch (value.toLowerCase())
        {
            case "mon" :
            case "monday" :
            case "mondays" :

                return MONDAY;

            case "tue" :
            case "tuesday" :
            case "tuesdays" :

                return TUESDAY;

            case "wed" :
            case "wednesday" :
            case "wednesdays" :

                return WEDNESDAY;

            case "thu" :
            case "thursday" :
            case "thursdays" :

                return THURSDAY;

            case "fri" :
            case "friday" :
            case "fridays" :

                return FRIDAY;

            case "sat" :
            case "saturday" :
            case "saturdays" :

                return SATURDAY;

            case "sun" :
            case "sunday" :
            case "sundays" :
                
                return SUNDAY;
            
            case "daily" :
                
                return DAILY;
            
            case "weekday" :
            case "weekdays" :
                
                return WEEKDAY;
            
            case "weekend" :
            case "weekends" :
                
                return WEEKEND;
            
            default :
                throw new IllegalArgumentException(Localise.format("%s is not a valid day", value));
        }
    }

    /**
     * Convert a proto day to the equivalent Day.
     * 
     * @param   proto               Proto day.
     * 
     * @return  Day.
     */
    public static Day fromProto(final ProtoTime.Day proto)
    {
        // dayMap works both ways: getA gives the Day for a proto day, and getB gives the reverse.
        return dayMap.getA(proto);
    }
    
    /**
     * Convert to a proto day.
     * 
     * @return Proto day.
     */
    public ProtoTime.Day toProto()
    {
        return dayMap.getB(this);
    }

    /** Map from Day to proto day. */
    static final EnumMap<Day, ProtoTime.Day> dayMap = new EnumMap<Day, ProtoTime.Day>(Day.class, ProtoTime.Day.class);

}
