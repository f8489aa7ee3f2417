package com.norrerex.consumers.eventChannel;

import com.norrerex.idl.events.OrderStatusEventConsumerPOATie;
import com.norrerex.infrastructureServices.eventChannel.EventChannelFilterHelper;
import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.events.IECOrderStatusConsumerHome;
import com.norrerex.interfaces.events.OrderStatusConsumer;
import com.norrerex.util.ChannelKey;

import org.omg.PortableServer.Servant;

/**
 * Base of the order status event home: holds the typed event consumer, its CORBA servant
 * and the event channel client that connects it and keeps its channel keys.
 */
public abstract class OrderStatusConsumerHomeEventImpl extends BOHome implements IECOrderStatusConsumerHome
{
    protected EventChannelFilterHelper eventChannelFilterHelper = new EventChannelFilterHelper();
    protected Servant orderStatusEvent;
    protected OrderStatusConsumer orderStatusConsumer;

    /**
     * Allocates the consumer and wraps it in the event consumer tie.
     */
    public void initialize()
    {
        initializeConsumer();
        orderStatusEvent = new OrderStatusEventConsumerPOATie(orderStatusConsumer);
    }

    /**
     * Connects the consumer to the event channel.
     */
    public void start()
    {
        try
        {
            clientStart();
        }
        catch (Exception e)
        {
            Log.exception(this, "Unable to connect the order status consumer to the event channel", e);
        }
    }

    protected void addConstraint(ChannelKey channelKey)
    {
        eventChannelFilterHelper.addConstraint(channelKey);
    }

    protected void removeConstraint(ChannelKey channelKey)
    {
        eventChannelFilterHelper.removeConstraint(channelKey);
    }

    /**
     * Makes the consumer allocated by initializeConsumer() container-manageable.
     */
    protected abstract void createConsumer();

    /**
     * Allocates {@code orderStatusConsumer}.
     */
    protected abstract void initializeConsumer();

    /**
     * Connects {@code orderStatusEvent} to the event channel.
     */
    public abstract void clientStart() throws Exception;
}
