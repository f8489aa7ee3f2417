/*
 * A process-wide map from names to homes: registerHome stores a home, findHome looks it up, and a
 * ConcurrentHashMap lets threads do both without locks.
 */
package com.norrerex.infrastructureServices.foundationFramework;

import com.norrerex.infrastructureServices.foundationFramework.exceptionHandling.CBOELoggableException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the homes by name.
 */
public class HomeFactory
{
    private static final HomeFactory instance = new HomeFactory();

    private final Map<String, BOHome> homes = new ConcurrentHashMap<>();

    private HomeFactory()
    {
    }

    public static HomeFactory getInstance()
    {
        return instance;
    }

    /**
     * Registering a name again replaces the earlier home; a null name or home makes
     * ConcurrentHashMap throw NullPointerException.
     */
    public void registerHome(String name, BOHome home)
    {
        homes.put(name, home);
    }

    /**
     * An unknown name is an error, never a null result.
     */
    public BOHome findHome(String name) throws CBOELoggableException
    {
        BOHome home = homes.get(name);
        if (home == null)
        {
            throw new CBOELoggableException("No home registered as " + name);
        }
        return home;
    }
}
