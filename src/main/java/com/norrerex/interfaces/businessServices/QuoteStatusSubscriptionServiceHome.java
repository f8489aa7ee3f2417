package com.norrerex.interfaces.businessServices;

/**
 * Home of the quote status subscription service.
 */
public interface QuoteStatusSubscriptionServiceHome
{
    /**
     * Both methods return the subscription service with its SMS registration method.
     */
    QuoteStatusSubscriptionService create();

    QuoteStatusSubscriptionService find();
}
