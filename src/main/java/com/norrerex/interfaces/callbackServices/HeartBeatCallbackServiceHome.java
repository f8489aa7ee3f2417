package com.norrerex.interfaces.callbackServices;

/**
 * Home of the heartbeat callback service.
 */
public interface HeartBeatCallbackServiceHome
{
    /**
     * The server offers this service to the trader under its IDL type's name.
     */
    HeartBeatCallbackService create();

    HeartBeatCallbackService find();
}
