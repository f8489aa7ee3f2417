package com.norrerex.interfaces.businessServices;

import com.norrerex.exceptions.SystemException;
import com.norrerex.idl.businessServices.QuoteStatusSubscriptionServiceOperations;

/**
 * The quote status subscription service (QSSS).
 */
public interface QuoteStatusSubscriptionService extends QuoteStatusSubscriptionServiceOperations
{
    /**
     * Registers the service with the SMS for CAS status changes.
     */
    void registerConsumerForProcessBackReferences() throws SystemException;
}
