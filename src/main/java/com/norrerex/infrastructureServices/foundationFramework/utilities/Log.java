/*
 * Formats each log line into a string buffer and prints it with one System.out.println, so level,
 * source name, message and any stack trace come out together. The public methods differ only in
 * level and in which of source, message and throwable they pass; all go through write, and only
 * debug checks a switch first.
 */
package com.norrerex.infrastructureServices.foundationFramework.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes one line per call to System.out: {@code <level> <source class simple name>: message},
 * followed by the stack trace of an exception.
 */
public class Log
{
    private Log()
    {
    }

    /**
     * Debug output is on unless the system property {@code Log.debug} is "false".
     */
    public static boolean isDebugOn()
    {
        // The property is read on each call, so it can be switched at run time; the check ignores
        // case, and unset or any other value means on.
        return !"false".equalsIgnoreCase(System.getProperty("Log.debug"));
    }

    public static void debug(String message)
    {
        debug(null, message);
    }

    public static void debug(Object source, String message)
    {
        if (isDebugOn())
        {
            write("DEBUG", source, message, null);
        }
    }

    public static void information(String message)
    {
        write("INFO", null, message, null);
    }

    public static void information(Object source, String message)
    {
        write("INFO", source, message, null);
    }

    public static void alarm(String message)
    {
        write("ALARM", null, message, null);
    }

    public static void alarm(Object source, String message)
    {
        write("ALARM", source, message, null);
    }

    /**
     * Without a message, the throwable's toString, or "null", is the text.
     */
    public static void exception(Throwable t)
    {
        write("EXCEPTION", null, String.valueOf(t), t);
    }

    public static void exception(String message, Throwable t)
    {
        write("EXCEPTION", null, message, t);
    }

    public static void exception(Object source, Throwable t)
    {
        write("EXCEPTION", source, String.valueOf(t), t);
    }

    public static void exception(Object source, String message, Throwable t)
    {
        write("EXCEPTION", source, message, t);
    }

    private static void write(String level, Object source, String message, Throwable t)
    {
        StringWriter line = new StringWriter();
        PrintWriter out = new PrintWriter(line);
        out.print(level);
        if (source != null)
        {
            // Anonymous classes have an empty simple name, so the full class name is used instead.
            String name = source.getClass().getSimpleName();
            out.print(" " + (name.isEmpty() ? source.getClass().getName() : name) + ":");
        }
        out.print(" " + message);
        if (t != null)
        {
            out.println();
            t.printStackTrace(out);
        }
        out.flush();
        // stripTrailing drops the line break that printStackTrace leaves, so println adds only
        // one.
        System.out.println(line.toString().stripTrailing());
    }
}
