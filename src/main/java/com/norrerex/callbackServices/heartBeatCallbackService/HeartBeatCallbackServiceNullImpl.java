package com.norrerex.callbackServices.heartBeatCallbackService;

import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumer;
import com.norrerex.infrastructureServices.foundationFramework.BObject;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.callbackServices.HeartBeatCallbackService;

public class HeartBeatCallbackServiceNullImpl extends BObject
        implements HeartBeatCallbackService {

    public static final int NULL_BUCKET = -1;       /* no buckets available */
    public static final int NUM_THREADS = 10;       /* number of available threads */
    public static final int NUM_BUCKETS = 10;       /* number of HB lists */
    public static final int PULSE_INTERVAL = 30000; /* interval between heart beat pulses */
    public static final int HB_TIMEOUT = 25000;  /* HeartBeat method timeout value */

    /* verbose logging to give event for N verification check intervals */
    public static final int PACEMAKER_INTERVAL = 100; /* enabled when non-zero */

    /**
     * Passes the name to BObject's create; this class adds no setup of its own.
     */
    public void create(String name) {
        super.create(name);
    }

    public HeartBeatCallbackServiceNullImpl() {
    }

    /**
     * Neither stores nor calls heartBeatConsumer, and none of the declared exceptions is thrown
     * here.
     */
    public void registerHeartBeatCallback(String userId, HeartBeatConsumer heartBeatConsumer, String casSource) throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        // Checking isDebugOn first skips building the concatenated message when debug logging is
        // off.
        if (Log.isDebugOn()) {
            Log.debug(this, "Registration HeartBeat Callback for user:" +
                      userId + " cas source:" + casSource);
        }
        return;
    }

    /**
     * Like registration, it only logs; deregistrationMode, message and the consumer are ignored.
     */
    public void deregisterHeartBeatCallback(String userId, HeartBeatConsumer heartBeatConsumer, String casSource, short deregistrationMode, String message) throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn()) {
            Log.debug(this, "Remove Registration HeartBeat Callback for user:" +
                      userId + " cas source:" + casSource);
        }
        return;
    }
}
