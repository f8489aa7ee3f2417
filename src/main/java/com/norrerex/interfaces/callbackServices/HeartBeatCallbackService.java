package com.norrerex.interfaces.callbackServices;

import com.norrerex.idl.callbackServices.HeartBeatCallbackServiceOperations;

/**
 * The heartbeat callback service.
 */
public interface HeartBeatCallbackService extends HeartBeatCallbackServiceOperations
{
}
