package com.norrerex.interfaces.businessServices;

/**
 * Home of the order status subscription service.
 */
public interface OrderStatusSubscriptionServiceHome
{
    /**
     * Creates the order status subscription service that the server offers under this type's IDL
     * name.
     */
    OrderStatusSubscriptionService create();

    /**
     * The job tests cast the service found here to the SMS component consumer.
     */
    OrderStatusSubscriptionService find();
}
