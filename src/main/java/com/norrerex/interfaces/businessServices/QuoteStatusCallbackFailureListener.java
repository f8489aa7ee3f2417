package com.norrerex.interfaces.businessServices;

import com.norrerex.idl.consumers.QuoteStatusConsumer;

/**
 * Told when a quote status callback fails.
 */
public interface QuoteStatusCallbackFailureListener
{
    /**
     * Gets only the callback whose call failed, not the event being delivered.
     */
    void callbackFailed(QuoteStatusConsumer consumer);
}
