/*
 * Holds one process-wide OrderStatusSupplier, created lazily on the first create call under the
 * class lock. find simply delegates to create, so it also builds the supplier if none exists yet.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService.suppliers;

import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;

public class OrderStatusSupplierFactory
{
    private static OrderStatusSupplier orderStatusSupplier = null;

    public static synchronized OrderStatusSupplier create()
    {
        Log.debug("OrderStatusSupplierFactory::create()");

        if(orderStatusSupplier == null)
        {
            orderStatusSupplier = new OrderStatusSupplier();

            Log.debug("OrderStatusSupplierFactory::create() - new OrderStatusSupplier");
        }

        return orderStatusSupplier;
    }
    public static OrderStatusSupplier find()
    {
        Log.debug("OrderStatusSupplierFactory::find()");

        return create();
    }
}
