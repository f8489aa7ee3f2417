/*
 * Consumer home whose consumer is an OrderStatusConsumerSupplierImpl, which re-dispatches incoming
 * order status events onto supplier channels. initializeConsumer allocates that object, and
 * clientStart names it, adds it to the container, and connects it to the "ExternalOrderStatus"
 * channel. Filter changes are passed to the inherited constraint methods.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService.eventChannel;

import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.idl.events.OrderStatusEventConsumerHelper;
import com.norrerex.interfaces.events.OrderStatusConsumer;
import com.norrerex.util.ChannelKey;

public class OrderStatusConsumerHomeEventImpl extends com.norrerex.consumers.eventChannel.OrderStatusConsumerHomeEventImpl
{
    /**
     * Channel name that clientStart passes to connectConsumer.
     */
    protected final String CHANNEL_NAME = "ExternalOrderStatus";

    /**
     * Establish initial channel subscriptions.
     *
     * @exception Exception
     */
    public void clientStart()  throws Exception
    {
        // The consumer must be named and added to the container before it is connected to the
        // channel.
        createConsumer();

        String interfaceRepId = OrderStatusEventConsumerHelper.id();

        eventChannelFilterHelper.connectConsumer(CHANNEL_NAME, interfaceRepId, orderStatusEvent);

    }

    /**
     * Instantiate a typed consumer implementation and make it CORBA and container-manageable.
     * @see com.norrerex.idl.events.OrderStatusEventConsumer
     * @see com.norrerex.businessServices.orderStatusSubscriptionService.eventChannel.OrderStatusConsumerSupplierImpl
     */
    protected void createConsumer()
    {
        ((OrderStatusConsumerSupplierImpl) orderStatusConsumer).create(String.valueOf(orderStatusConsumer.hashCode()));
        // Both casts assume initializeConsumer has already run; any other consumer type would
        // throw ClassCastException. The create name is the consumer's hashCode as a string.
        addToContainer((OrderStatusConsumerSupplierImpl) orderStatusConsumer);
    }

    /**
     * Allocate the OrderStatusConsumerSupplier implementation.
     */
    protected void initializeConsumer()
    {
        orderStatusConsumer = new OrderStatusConsumerSupplierImpl();
    }

    /**
     * Add event filters of the specified type to the underlying consumer implementation.
     */
     public void addFilter( ChannelKey channelKey )
            throws SystemException,
                   CommunicationException,
                   AuthorizationException,
                   DataValidationException
    {
        // Filters are kept as channel constraints managed by the inherited addConstraint.
        addConstraint(channelKey);
    }

    /**
     * Remove event filters of the specified type from the underlying consumer implementation.
     */
    public void removeFilter(ChannelKey channelKey)
            throws  SystemException,
                    CommunicationException,
                    AuthorizationException,
                    DataValidationException
    {
        removeConstraint(channelKey);
    }

    /**
     * These registration calls do nothing; events leave only through the supplier implementation.
     */
    public void addConsumer(OrderStatusConsumer consumer, ChannelKey key)
    {
    }

    public void removeConsumer(OrderStatusConsumer consumer, ChannelKey key)
    {
    }

    public void removeConsumer(OrderStatusConsumer consumer)
    {
    }
}
