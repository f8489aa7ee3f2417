package com.norrerex.interfaces.businessServices;

import com.norrerex.idl.consumers.QuoteStatusConsumer;
import com.norrerex.util.channel.ChannelListener;

/**
 * Makes the channel listeners that deliver quote status events to a callback.
 */
public interface QuoteStatusConsumerProxyHome
{
    /**
     * Returns one listener per consumer; its failed calls are reported to callbackFailureListener.
     */
    ChannelListener create(QuoteStatusConsumer consumer, boolean newStatusMethodActive,
            QuoteStatusCallbackFailureListener callbackFailureListener);
}
