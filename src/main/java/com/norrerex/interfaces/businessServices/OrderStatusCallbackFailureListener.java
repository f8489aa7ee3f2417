package com.norrerex.interfaces.businessServices;

import com.norrerex.idl.consumers.OrderStatusConsumer;

/**
 * Told when an order status callback fails.
 */
public interface OrderStatusCallbackFailureListener
{
    void callbackFailed(OrderStatusConsumer consumer);
}
