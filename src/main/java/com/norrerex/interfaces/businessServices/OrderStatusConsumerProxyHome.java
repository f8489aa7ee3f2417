package com.norrerex.interfaces.businessServices;

import com.norrerex.idl.consumers.OrderStatusConsumer;
import com.norrerex.util.channel.ChannelListener;

/**
 * Makes the channel listeners that deliver order status events to a callback.
 */
public interface OrderStatusConsumerProxyHome
{
    ChannelListener create(OrderStatusConsumer consumer, boolean newStatusMethodActive,
            OrderStatusCallbackFailureListener callbackFailureListener);
}
