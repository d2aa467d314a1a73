/*
 * Keeps a bounded list of past commands, newest first, and expands shell-style history references
 * against it. get tries "!!", "!-n", "!prefix" and "history [n]" in that order, and prints each
 * recalled command to the wrapped stream. Any other input is returned unchanged, and a reference
 * with no match returns null. The only command get stores itself is a history command.
 */
package com.melrelix.core;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Command stack.
 *
 */
public class CommandStack
{
    /**
     * Group 1 is n, a positive count without leading zeros, so "!-0" fails here and becomes a
     * prefix search for "-0".
     */
    static Pattern nthCommandPattern = Pattern.compile("^!-([1-9][0-9]*)$");
    
    static Pattern commandPattern = Pattern.compile("^!(.+)$");
    
    static Pattern historyPattern = Pattern.compile("^history( +([1-9][0-9]*))?$");
    
    /** Command stack. */
    LinkedList<String> commands = new LinkedList<String>();
    
    PrintStream out;
    
    int maxSize;
    
    
    
    
    
    /**
     * A maxSize of zero or less keeps nothing, since add removes each command right after pushing
     * it.
     */
    public CommandStack(OutputStream out, int maxSize)
    {
        this.out = new PrintStream(out);
        this.maxSize = maxSize;
    }
    
    public void add(String command)
    {
        commands.addFirst(command);
        
        if (commands.size() > maxSize)
        {
            commands.removeLast();
        }
    }
    
    public String get(String expression)
    {
        String command = null;
        
        // This is checked before the prefix pattern, which would otherwise read "!!" as a search
        // for commands starting with "!".
        if (expression.equals("!!"))
        {
            if (commands.size() > 0)
            {
                command = commands.getFirst();
                
                out.println(command);
            }
        }
        else
        {
            Matcher m = nthCommandPattern.matcher(expression);
        
            if (m.matches())
            {
                // Turns the 1-based count into an index, so "!-1" gives index 0, the newest
                // command.
                int i = Integer.parseInt(m.group(1)) - 1;
            
                if (i < commands.size())
                {
                    command = commands.get(i);
            
                    out.println(command);
                }
            }
            else
            {
                m = commandPattern.matcher(expression);
            
                if (m.matches())
                {
                    String c = m.group(1);
            
                    // The loop runs newest first, so the most recent match wins.
                    for (String s : commands)
                    {
                        if (s.startsWith(c))
                        {
                            command = s;
                        
                            out.println(command);
                        
                            break;
                        }
                    }
                }
                else
                {
                    m = historyPattern.matcher(expression);
                        
                    if (m.matches())
                    {
                        int i = m.group(2) != null ? Integer.parseInt(m.group(2)) : commands.size();
                            
                        // The count is clamped to the list size, and the loop then prints indexes
                        // i-1 down to 0. With [c, b, a] stored, "history 2" prints b, then c.
                        i = i > commands.size() ? commands.size() : i;
                            
                        while (i-- > 0)
                        {
                            out.println("  " + commands.get(i));
                        }
                        
                        command = "";
                        
                        // Add the history command itself to the stack
                        
                        add(expression);
                    }
                    else
                    {
                        // Not a history expression, so return it unchanged
                        
                        command = expression;
                    }
                }
            }
        }
        
        return command;
    }
}
