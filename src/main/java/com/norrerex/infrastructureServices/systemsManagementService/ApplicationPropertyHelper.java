/*
 * Looks a key up in the system properties and turns a missing key into NoSuchPropertyException, so
 * callers never get null; an empty value is returned as is.
 */
package com.norrerex.infrastructureServices.systemsManagementService;

/**
 * Reads the application's configuration (the system properties).
 */
public class ApplicationPropertyHelper
{
    private ApplicationPropertyHelper()
    {
    }

    public static String getProperty(String key) throws NoSuchPropertyException
    {
        String value = System.getProperty(key);
        if (value == null)
        {
            throw new NoSuchPropertyException(key);
        }
        return value;
    }
}
