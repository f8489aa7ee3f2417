/*
 * Lazily builds one HeartBeatCallbackServiceNullImpl per home object and returns it from both
 * create and find. The first call constructs it and passes it to addToContainer, and later calls
 * return that same object. initialize only logs, so it imposes no call order.
 */
package com.norrerex.callbackServices.heartBeatCallbackService;

import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.callbackServices.HeartBeatCallbackService;
import com.norrerex.interfaces.callbackServices.HeartBeatCallbackServiceHome;

/**
 * HeartBeatCallbackServiceHomeNullImpl.java
 *
 * Factory which creates a HeartBeatCallbackServiceNullImpl
 */

public class HeartBeatCallbackServiceHomeNullImpl extends BOHome implements HeartBeatCallbackServiceHome {

    /**
     * Null until the first create or find call, then the object every later call returns.
     */
    private HeartBeatCallbackServiceNullImpl heartBeatCallbackServiceNullRef;

    /**
     * Create or find the only instance
     *
     * @return HeartBeatCallbackService An instance of the HeartBeatCallbackServiceNullImpl
     */
    public HeartBeatCallbackService create() {
        Log.information(this, "creating instance of NULL HeartBeatCallbackServiceHome");
        // Only the first call constructs and registers the instance.
        if (heartBeatCallbackServiceNullRef == null) {
            heartBeatCallbackServiceNullRef = new HeartBeatCallbackServiceNullImpl();
            addToContainer(heartBeatCallbackServiceNullRef);
        }
        return heartBeatCallbackServiceNullRef;
    }

    /**
     * A find before any create still builds and registers the instance.
     */
    public HeartBeatCallbackService find(){
        return create();
    }

    /**
     * Nothing to initialize; only logs.
     */
    public void initialize() {
        Log.information(this, "HeartBeatCallbackService Home Null initialize");
    }

}
