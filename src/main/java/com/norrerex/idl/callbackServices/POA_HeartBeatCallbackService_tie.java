package com.norrerex.idl.callbackServices;

/**
 * The tie of the HeartBeatCallbackService servant, under the name that the server's code uses:
 * it hands every call of the generated HeartBeatCallbackServicePOATie on to its delegate.
 */
public class POA_HeartBeatCallbackService_tie extends HeartBeatCallbackServicePOATie
{
    public POA_HeartBeatCallbackService_tie(HeartBeatCallbackServiceOperations delegate)
    {
        super(delegate);
    }
}
