/*
 * Creates a quote status consumer and its CORBA tie servant in initialize(). start() then hands
 * the consumer to the container and connects the servant to the "ExternalQuoteStatus" channel
 * through one EventChannelFilterHelper. addFilter and removeFilter add and drop channel-key
 * constraints on that same helper. initialize() must run before start(), which dereferences the
 * consumer that initialize() allocates.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService.eventChannel;

import com.norrerex.idl.events.QuoteStatusEventConsumerHelper;
import com.norrerex.idl.events.QuoteStatusEventConsumerPOATie;
import com.norrerex.infrastructureServices.eventChannel.EventChannelFilterHelper;
import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.events.IECQuoteStatusConsumerHome;
import com.norrerex.util.ChannelKey;

import org.omg.PortableServer.Servant;

/**
 * Receives the quote status events of channel "ExternalQuoteStatus" through a QuoteStatusConsumerSupplierImpl
 * and keeps the channel keys in force.
 */
public class QuoteStatusConsumerHomeEventImpl extends BOHome implements IECQuoteStatusConsumerHome
{
    protected final String CHANNEL_NAME = "ExternalQuoteStatus";

    private final EventChannelFilterHelper eventChannelFilterHelper = new EventChannelFilterHelper();
    private QuoteStatusConsumerSupplierImpl quoteStatusConsumer;
    private Servant quoteStatusEvent;

    /**
     * Allocates the consumer and wraps it in the event consumer tie.
     */
    public void initialize()
    {
        quoteStatusConsumer = new QuoteStatusConsumerSupplierImpl();
        // The tie forwards incoming event calls to the consumer, so both fields refer to the same
        // consumer object.
        quoteStatusEvent = new QuoteStatusEventConsumerPOATie(quoteStatusConsumer);
    }

    /**
     * Makes the consumer container-manageable and connects it to the event channel.
     */
    public void start()
    {
        // The consumer's identity hash code, as text, is the value passed to create().
        quoteStatusConsumer.create(String.valueOf(quoteStatusConsumer.hashCode()));
        addToContainer(quoteStatusConsumer);
        try
        {
            eventChannelFilterHelper.connectConsumer(CHANNEL_NAME, QuoteStatusEventConsumerHelper.id(), quoteStatusEvent);
        }
        catch (Exception e)
        {
            // A failed connection is only logged, so start() still returns normally, leaving the
            // consumer in the container but not connected to the channel.
            Log.exception(this, "Unable to connect the quote status consumer to the event channel", e);
        }
    }

    public void addFilter(ChannelKey channelKey)
    {
        eventChannelFilterHelper.addConstraint(channelKey);
    }

    public void removeFilter(ChannelKey channelKey)
    {
        eventChannelFilterHelper.removeConstraint(channelKey);
    }
}
