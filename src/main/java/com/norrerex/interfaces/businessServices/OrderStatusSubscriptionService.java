package com.norrerex.interfaces.businessServices;

import com.norrerex.exceptions.SystemException;
import com.norrerex.idl.businessServices.OrderStatusSubscriptionServiceOperations;

/**
 * The order status subscription service (OSSS).
 */
public interface OrderStatusSubscriptionService extends OrderStatusSubscriptionServiceOperations
{
    /**
     * Registers the service with the SMS for CAS status changes.
     */
    void registerConsumerForProcessBackReferences() throws SystemException;
}
