package com.melrelix.core;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** For formatting command line usage information. The following annotations are read from the methods of the class being used:<br/>
 *   &#64;Usage(name="blah", args="blah", description="this method does blah")<br/>
 *   &#64;Usages({&#64;Usage(name="blah", description="this method does blah"), &#64;Usage(name="another", description="this method does something else")})
 */
public class UsageFormatter {
    /**
     * A TreeMap so commands list alphabetically and prefix matches come out in order.
     */
    private Map<String, List<Usage>> commands = new TreeMap<String, List<Usage>>();

    public UsageFormatter(Object bean)
    {
        // getDeclaredMethods skips inherited methods and returns them in no set order, so usages
        // of one name follow discovery order.
        for( Method m : bean.getClass().getDeclaredMethods() )
        {
            Usage usage = m.getAnnotation(Usage.class);
            if( usage != null )
                addUsage( usage);
            // A method may carry both @Usage and @Usages; all of them are collected.
            Usages usages = m.getAnnotation(Usages.class);
            if( usages != null )
                for( Usage u : usages.value() )
                    addUsage(u);
        }
    }

    private void addUsage(Usage usage)
    {
        String name = usage.name();
        List<Usage> l = commands.get(name);
        if( l == null )
        {
            l = new ArrayList<Usage>();
            commands.put(name,l);
        }
        l.add(usage);
    }

    public Set<String> getCommandNames()
    {
        // This is a live view of the map, not a copy.
        return commands.keySet();
    }

    public List<Usage> getUsages(String name)
    {
        // Returns null for an unknown name.
        return commands.get(name);
    }

    /** The usages of the command that a command line starts with, e.g. "job show x" gives those of
     * "job show", and unless exact also those of the commands starting with it, e.g. "job" gives
     * those of "job show". Never null. */
    public List<Usage> getUsages(String command, boolean exact)
    {
        List<Usage> list = new ArrayList<Usage>();
        for( Map.Entry<String, List<Usage>> e : commands.entrySet() )
            if( command.equals(e.getKey()) || command.startsWith(e.getKey()+" ") || !exact && e.getKey().startsWith(command) )
                list.addAll(e.getValue());
        return list;
    }

    /** Print complete simple usage output */
    public void printUsage() {
        printUsage(System.out, false);
    }

    /** Print complete simple usage output */
    public void printUsage(OutputStream out) {
        printUsage(out, false);
    }

    /** Print complete usage output, optionally with descriptions */
    public void printUsage(OutputStream out, boolean includeDescription)
    {
        TableFormatter table = new TableFormatter();
        table.setColumnSeparator("  ");
        for( String name : commands.keySet() )
            tableAddCommand( table, name, includeDescription);
        table.print(out);
    }

    /** Print verbose usage output for a command */
    public boolean printUsage(OutputStream out, String name)
    {
        return printUsage(out,name,null);
    }

    /** Print verbose usage output for a command and optional arguments */
    public boolean printUsage(OutputStream out, String name, List<String> args)
    {
        TableFormatter table = new TableFormatter();
        table.setColumnSeparator("  ");
        String key = name;
        // Arguments narrow the prefix. For example, name "job" with args ["list"] matches every
        // command starting with "job list". A prefix match also picks up longer names such as
        // "jobs".
        if( args != null && args.size() > 0 )
            key += " "+ StringUtils.join(" ",args);
        for( String s : commands.keySet() )
            if( s.startsWith(key) )
                tableAddCommand(table,s,true);
        table.print(out);
        // True only when at least one command matched.
        return table.getRowCount()>0;
    }

    private void tableAddCommand(TableFormatter table, String name, boolean includeDescription)
    {
        List<Usage> usages = commands.get(name);
        if( usages == null | usages.isEmpty() )
            return;
        for( Usage usage : usages )
        {
            table.startRow();
            // Args are appended after a space only when they are not empty.
            if( usage.args().length() > 0 )
                table.addValue(usage.name()+" "+usage.args());
            else
                table.addValue(usage.name());
            if( includeDescription )
                table.addValue(usage.description());
        }
    }
}
