package com.norrerex.interfaces.events;

import com.norrerex.idl.events.OrderStatusEventConsumerOperations;

/**
 * Consumer of the order status events of the event channel.
 */
public interface OrderStatusConsumer extends OrderStatusEventConsumerOperations
{
}
