package com.norrerex.idl.businessServices;

/**
 * The tie of the QuoteStatusSubscriptionService servant, under the name that the server's code uses:
 * it hands every call of the generated QuoteStatusSubscriptionServicePOATie on to its delegate.
 */
public class POA_QuoteStatusSubscriptionService_tie extends QuoteStatusSubscriptionServicePOATie
{
    public POA_QuoteStatusSubscriptionService_tie(QuoteStatusSubscriptionServiceOperations delegate)
    {
        super(delegate);
    }
}
