/*
 * Looks up the order and quote status consumer homes by name in the HomeFactory, and exposes an
 * IORMaker that turns object references into strings with the framework's ORB. A failed lookup is
 * logged and yields null rather than an exception.
 */
package com.norrerex.application.shared;

import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.foundationFramework.HomeFactory;
import com.norrerex.infrastructureServices.foundationFramework.exceptionHandling.CBOELoggableException;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.application.IORMaker;
import com.norrerex.interfaces.events.IECOrderStatusConsumerHome;
import com.norrerex.interfaces.events.IECQuoteStatusConsumerHome;

/**
 * Access to shared services and homes.
 */
public class ServicesHelper
{
    /**
     * The ORB is fetched from FoundationFramework on each call, not when the class loads, so
     * loading this class does not touch the ORB.
     */
    private static final IORMaker iorMaker =
            reference -> FoundationFramework.getInstance().getOrb().object_to_string(reference);

    private ServicesHelper()
    {
    }

    public static IORMaker getIORMaker()
    {
        return iorMaker;
    }

    public static IECOrderStatusConsumerHome getOrderStatusConsumerHome()
    {
        // A null from findHome casts to null, so callers must check the result; a home of another
        // type would throw ClassCastException here.
        return (IECOrderStatusConsumerHome) findHome("OrderStatusConsumerHome");
    }

    public static IECQuoteStatusConsumerHome getQuoteStatusConsumerHome()
    {
        return (IECQuoteStatusConsumerHome) findHome("QuoteStatusConsumerHome");
    }

    /**
     * @return the home registered under the name, or null (logged) if there is none
     */
    private static Object findHome(String name)
    {
        try
        {
            return HomeFactory.getInstance().findHome(name);
        }
        catch (CBOELoggableException e)
        {
            Log.exception(e);
            return null;
        }
    }
}
