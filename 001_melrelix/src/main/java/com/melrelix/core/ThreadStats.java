package com.melrelix.core;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * ThreadStats is a snapshot for the current threads at the time of update for use in performance monitoring and debugging.
 */
public class ThreadStats
{
    static final org.apache.logging.log4j.Logger logger = LogUtils.getLogger(ThreadStats.class);

    /**
     * Keys are "group:thread", so the TreeMap sorts details by group and then thread name. Two
     * threads with the same group and name share a key, and only the last one seen is kept.
     */
    private Map<String,Thread> threads = new TreeMap<>();
    /**
     * A HashMap, so getSummary lists groups in no fixed order.
     */
    private Map<String,GroupSummary> groups = new HashMap<>();

    public ThreadStats()
    {
        update();
    }

    /** Update thread stats with a snapshot of currently running threads */
    private void update()
    {
        // Both maps are cleared first so each update is a fresh snapshot rather than adding to the
        // previous one.
        threads.clear();
        groups.clear();
        for( Thread thread : Thread.getAllStackTraces().keySet() )
        {
            ThreadGroup threadGroup = thread.getThreadGroup();
            if( threadGroup == null )
                continue;
            String groupName = threadGroup.getName();
            threads.put(groupName+":"+thread.getName(),thread);
            GroupSummary group = groups.get(groupName);
            if( group == null )
            {
                group = new GroupSummary(groupName);
                groups.put(groupName,group);
            }
            // Each thread adds once to its group total and once to its state counter, so a group's
            // state counts always sum to its total.
            group.addState(thread.getState());
        }
    }

    /**
     * Start a new thread that periodically writes the thread stats
     * @param out output stream to receive stats
     * @param period how often to write stats
     * @param groupSummary true to write a summary of states for each thread group, false to list the state for each thread
     * @return thread created to run the monitor
     */
    public Thread startMonitor(PrintStream out, Period period, boolean groupSummary)
    {
        // The loop has no exit other than an interrupt during the sleep. Interrupt the returned
        // thread to stop the monitor.
        Thread monitor = new Thread(() -> {
            while( true )
            {
                // Each report takes a new snapshot, so the lines reflect the threads at the time
                // they are written.
                update();
                for( String line : (groupSummary ? getSummary() : getDetails()) )
                    out.println(line);
                try
                {
                    Thread.sleep(period.getMilliseconds());
                } catch( InterruptedException e )
                {
                    Localise.logWarn(logger, e, "Thread monitor unexpectedly interrupted");
                    break;
                }
            }
        }, ThreadUtils.getName(this));
        monitor.start();
        return monitor;
    }

    /**
     * Start a new thread that periodically logs the thread stats
     * @param logger logger to receive stats
     * @param level log level to write stats at
     * @param period how often to write stats
     * @param groupSummary true to write a summary of states for each thread group, false to list the state for each thread
     * @return thread created to run the monitor
     */
    public Thread startMonitor(Logger logger, Level level, Period period, boolean groupSummary)
    {
        // The logger parameter shadows the static logger, so the interrupt warning also goes to
        // the caller's logger.
        Thread monitor = new Thread(() -> {
            while( true )
            {
                update();
                for( String line : (groupSummary ? getSummary() : getDetails()) )
                    logger.log(level, line);
                try
                {
                    Thread.sleep(period.getMilliseconds());
                } catch( InterruptedException e )
                {
                    Localise.logWarn(logger, e, "Thread monitor unexpectedly interrupted");
                    break;
                }
            }
        }, ThreadUtils.getName(this));
        monitor.start();
        return monitor;
    }

    /** Get list of thread names, prefixed by their group name, and the state of each thread */
    public List<String> getDetails()
    {
        List<String> lines = new ArrayList<String>();
        for( String name : threads.keySet() )
        {
            lines.add(name+" - "+threads.get(name).getState());
        }
        return lines;
    }

    /** Get summary detail for each group showing a count for each different state */
    public List<String> getSummary()
    {
        List<String> lines = new ArrayList<String>();
        for( GroupSummary group : groups.values() )
        {
            // A group exists only once a thread has been added to it, so count is at least 1 and
            // the percentage below never divides by zero.
            int count = group.getThreads();
            lines.add(String.format("%s: %d threads",group.getName(),count));
            for( Thread.State state : Thread.State.values() )
            {
                StateCounter counter = group.get(state);
                int i = counter.getValue();
                // Percentages use integer division and truncate. For example, 1 of 3 threads shows
                // 33%, so a group's percentages may sum to less than 100.
                if( i > 0 )
                    lines.add(String.format("- %d (%d%%) %s",i,(i*100) / count,state.toString()));
            }
        }
        return lines;
    }

    /**
     * Every Thread.State gets a counter in the constructor, so get and addState never find a
     * missing entry.
     */
    private static class GroupSummary
    {
        private String name;
        private int threads = 0;

        private Map<Thread.State,StateCounter> states = new HashMap<>();

        public GroupSummary(String name)
        {
            this.name = name;
            for( Thread.State state : Thread.State.values() )
            {
                states.put(state, new StateCounter(state));
            }
        }

        public StateCounter get(Thread.State state)
        {
            return states.get(state);
        }

        public void addState(Thread.State state)
        {
            threads++;
            states.get(state).increment();
        }

        public String getName()
        {
            return name;
        }

        public int getThreads()
        {
            return threads;
        }
    }

    private static class StateCounter
    {
        Thread.State state;
        int value;

        public StateCounter(Thread.State state)
        {
            this.state = state;
            this.value = 0;
        }

        public void increment()
        {
            this.value++;
        }

        public Thread.State getState()
        {
            return state;
        }

        public int getValue()
        {
            return value;
        }
    }
}
