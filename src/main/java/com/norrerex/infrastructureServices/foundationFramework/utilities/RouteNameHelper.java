package com.norrerex.infrastructureServices.foundationFramework.utilities;

/**
 * The route name of this process: system property {@code routename}, "" if unset.
 */
public class RouteNameHelper
{
    private RouteNameHelper()
    {
    }

    public static String getRouteName()
    {
        return System.getProperty("routename", "");
    }
}
