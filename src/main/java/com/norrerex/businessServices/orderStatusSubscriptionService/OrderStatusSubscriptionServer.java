/*
 * Starts the order status server: enables dynamic event channels, initializes the framework
 * environment from OSS.properties, then parks the main thread so the process keeps running. Any
 * startup failure is printed and main returns.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService;

import com.norrerex.application.shared.UnitTestHelper;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.util.event.EventChannelAdapterFactory;

public class OrderStatusSubscriptionServer
{
    public static void main(String[] args)
    {
        System.out.println("Starting order status server...");
        try
        {
            EventChannelAdapterFactory.find().setDynamicChannels(true);
            String [] fileName = {"OSS.properties"} ;

            UnitTestHelper.initFFEnv(fileName, 0 ,"OrderStatusServer");

            Log.debug("Order Status Server Initialization complete.  Awaiting connections...");
            Object waiter = new Object();
            synchronized(waiter)
            {
                // Only this method holds waiter, so no notify can arrive; the wait ends only on
                // interrupt or a spurious wakeup, after which main returns.
                waiter.wait();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
