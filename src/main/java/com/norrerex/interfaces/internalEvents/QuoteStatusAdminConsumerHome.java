package com.norrerex.interfaces.internalEvents;

/**
 * Home of the quote back end's admin consumer.
 */
public interface QuoteStatusAdminConsumerHome
{
    /**
     * Lookup only: this home has no create method.
     */
    QuoteStatusAdminConsumer find();
}
