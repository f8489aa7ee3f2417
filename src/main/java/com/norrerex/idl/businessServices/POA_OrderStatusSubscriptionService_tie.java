package com.norrerex.idl.businessServices;

/**
 * The tie of the OrderStatusSubscriptionService servant, under the name that the server's code uses:
 * it hands every call of the generated OrderStatusSubscriptionServicePOATie on to its delegate.
 */
public class POA_OrderStatusSubscriptionService_tie extends OrderStatusSubscriptionServicePOATie
{
    public POA_OrderStatusSubscriptionService_tie(OrderStatusSubscriptionServiceOperations delegate)
    {
        super(delegate);
    }
}
