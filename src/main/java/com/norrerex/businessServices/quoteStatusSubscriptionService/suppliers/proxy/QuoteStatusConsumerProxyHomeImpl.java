/*
 * Creates quote status consumer proxies: each create call builds a proxy for the given consumer,
 * registers it with the inherited container, initialises it under a name made from its hash code,
 * and returns it as a channel listener. The two overloads differ only in whether a callback
 * failure listener is passed through to the proxy.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.proxy;

import com.norrerex.domain.supplier.proxy.BaseConsumerProxyHomeImpl;
import com.norrerex.idl.consumers.QuoteStatusConsumer;
import com.norrerex.interfaces.businessServices.QuoteStatusCallbackFailureListener;
import com.norrerex.interfaces.businessServices.QuoteStatusConsumerProxyHome;
import com.norrerex.util.channel.ChannelListener;

public class QuoteStatusConsumerProxyHomeImpl extends BaseConsumerProxyHomeImpl
                                              implements QuoteStatusConsumerProxyHome
{

    public QuoteStatusConsumerProxyHomeImpl()
    {
        super();
    }

    
    public ChannelListener create(QuoteStatusConsumer consumer, boolean newStatusMethodActive)
    {
        QuoteStatusConsumerProxy bo = new QuoteStatusConsumerProxy(consumer, newStatusMethodActive);
        addToContainer(bo);
        // The proxy is added to the container before create is called on it, and its name is its
        // hashCode as decimal text, so a hash code of 12345 gives "12345".
        bo.create(String.valueOf(bo.hashCode()));
        return bo;
    }

	@Override
	public ChannelListener create(QuoteStatusConsumer consumer, boolean newStatusMethodActive, QuoteStatusCallbackFailureListener callbackFailureListener)
	{
        QuoteStatusConsumerProxy bo = new QuoteStatusConsumerProxy(consumer, newStatusMethodActive, callbackFailureListener);
        addToContainer(bo);
        bo.create(String.valueOf(bo.hashCode()));
        return bo;
	}
}
