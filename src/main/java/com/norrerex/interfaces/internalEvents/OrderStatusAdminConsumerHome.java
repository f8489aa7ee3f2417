package com.norrerex.interfaces.internalEvents;

/**
 * Home of the order back end's admin consumer.
 */
public interface OrderStatusAdminConsumerHome
{
    /**
     * Lookup only; each call the consumer takes shows up in its printed output.
     */
    OrderStatusAdminConsumer find();
}
