/*
 * Runs tasks on one shared ThreadPoolExecutor, sized and timed from configuration when the class
 * loads, and builds numbered thread names. execute and submit hand work to that pool, and the
 * count methods read its state. getName keeps a per-name counter in a shared map, so each call for
 * the same class and suffixes gets the next number.
 */
package com.melrelix.core;

import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils
{
    /**
     * The number of threads the pool keeps when idle.
     */
    @IntegerConfig.Annotation(defaultValue = 10, minValue = 0)
    public static final String CONFIG_POOL_SIZE_CORE = "melrelix.thread.pool.size.core";

    /**
     * The most threads the pool runs at once; a task beyond them is rejected.
     */
    @IntegerConfig.Annotation(defaultValue = 1000, minValue = 1)
    public static final String CONFIG_POOL_SIZE_MAX = "melrelix.thread.pool.size.max";

    /**
     * How long a thread above the core size may be idle before it ends.
     */
    @PeriodConfig.Annotation(defaultValue = "1 minute")
    public static final String CONFIG_POOL_THREAD_TIMEOUT = "melrelix.thread.pool.thread.timeout";

    /**
     * The SynchronousQueue holds no tasks, so each task goes straight to an idle or new thread;
     * once the maximum are busy, execute and submit throw RejectedExecutionException.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
        (Integer)Configs.get("melrelix.thread.pool.size.core"),
        (Integer)Configs.get("melrelix.thread.pool.size.max"),
        ((Period)Configs.get("melrelix.thread.pool.thread.timeout")).getSeconds(), TimeUnit.SECONDS,
        new SynchronousQueue()
    );

    protected static ThreadPoolExecutor getExecutor()
    {
        return executor;
    }

    public static int getActiveThreadCount()
    {
        return executor.getActiveCount();
    }

    public static int getAvailableThreadCount()
    {
        // Counts room up to the configured maximum, including threads not yet created, e.g. max
        // 1000 with 3 active gives 997.
        return executor.getMaximumPoolSize() - executor.getActiveCount();
    }

    public static void execute(Runnable command)
    {
        executor.execute(command);
    }

    public static Future submit(Runnable command)
    {
        return executor.submit(command);
    }

    private static Map<String,Integer> threadNames = new HashMap<>();

    public static Thread getThread(Runnable runnable)
    {
        return new Thread(runnable,getName(runnable));
    }

    public static String getName(Object obj, String... suffixes)
    {
        return getName(obj.getClass(),suffixes);
    }

    public static String getName(Class obj, String... suffixes)
    {
        // E.g. nested class Outer.Inner with suffix "x" gives "bc.Outer.Inner.x-1", then
        // "bc.Outer.Inner.x-2" on the next call.
        List<String> facets = new ArrayList<String>();
        facets.add("bc");
        Class enclosingClass = obj.getEnclosingClass();
        if( enclosingClass != null )
        {
            facets.add(enclosingClass.getSimpleName());
        }
        facets.add(obj.getSimpleName());
        Collections.addAll(facets,suffixes);
        String name = StringUtils.join(".",facets);
        int count = 0;
        // The lock keeps two callers from reading the same count and issuing duplicate names.
        synchronized( threadNames )
        {
            // A name not yet in the map unboxes null and throws NullPointerException; the catch
            // leaves count at 0, so the first name ends in -1.
            try { count = threadNames.get(name); } catch( NullPointerException ex ) {}
            threadNames.put(name,++count);
        }
        return String.format("%s-%d",name,count);
    }

}
