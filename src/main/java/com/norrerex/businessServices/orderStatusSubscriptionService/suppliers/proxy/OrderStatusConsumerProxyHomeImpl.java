/*
 * Wraps an OrderStatusConsumer in a new proxy, adds the proxy to the inherited container, then
 * calls its create with the proxy's hash code as a string before returning it as a
 * ChannelListener. The two overloads differ only in whether a callback failure listener reaches
 * the proxy.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService.suppliers.proxy;

import com.norrerex.domain.supplier.proxy.BaseConsumerProxyHomeImpl;
import com.norrerex.idl.consumers.OrderStatusConsumer;
import com.norrerex.interfaces.businessServices.OrderStatusCallbackFailureListener;
import com.norrerex.interfaces.businessServices.OrderStatusConsumerProxyHome;
import com.norrerex.util.channel.ChannelListener;

/**
 *  This is a factory for creation of the order status consumer proxy objects.
 */
public class OrderStatusConsumerProxyHomeImpl extends BaseConsumerProxyHomeImpl implements OrderStatusConsumerProxyHome {

public ChannelListener create(OrderStatusConsumer consumer, boolean newStatusMethodActive) {
    OrderStatusConsumerProxy bo =  new OrderStatusConsumerProxy(consumer, newStatusMethodActive);
    addToContainer(bo);
    // The argument comes from this proxy instance's hashCode, so each proxy is created with its
    // own value.
    bo.create(String.valueOf(bo.hashCode()));
    return bo;
}
public ChannelListener create(OrderStatusConsumer consumer, boolean newStatusMethodActive,
    OrderStatusCallbackFailureListener callbackFailureListener)
{
    // Same steps as the two-argument overload; the failure listener goes only to the proxy
    // constructor.
    OrderStatusConsumerProxy bo =  new OrderStatusConsumerProxy(consumer, newStatusMethodActive, callbackFailureListener);
    addToContainer(bo);
    bo.create(String.valueOf(bo.hashCode()));
    return bo;
}
}
