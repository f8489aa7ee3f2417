package com.norrerex.callbackServices.heartBeatCallbackService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.norrerex.idl.clientCallbackServices.HeartBeatConsumer;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumerHelper;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumerPOATie;
import com.norrerex.infrastructureServices.foundationFramework.HomeFactory;
import com.norrerex.interfaces.callbackServices.HeartBeatCallbackService;
import com.norrerex.testsupport.CasFixture;
import com.norrerex.testsupport.Printed;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With the Null home listed (heartBeatNullHome.properties) the server starts, and the heartbeat
 * service, which the Null home does not offer to the trader, accepts and only logs the calls.
 */
class HeartBeatCallbackServiceNullHomeTest
{
    @BeforeAll
    static void start() throws Exception
    {
        CasFixture.start("heartBeatNullHome.properties");
    }

    @Test
    void serverStartsAndRegistrationsAreOnlyLogged() throws Exception
    {
        // The order service answers, so the server started even with the Null home listed.
        assertFalse(CasFixture.orderService()._non_existent());
        // The Null home's service is not offered to the trader, so it is found through
        // HomeFactory; assertInstanceOf also does the cast.
        Object home = HomeFactory.getInstance().findHome("HeartBeatCallbackServiceHome");
        HeartBeatCallbackService service = assertInstanceOf(HeartBeatCallbackServiceHomeNullImpl.class, home).find();
        HeartBeatConsumer consumer = HeartBeatConsumerHelper.narrow(
            CasFixture.activate(new HeartBeatConsumerPOATie((heartBeat, requestId) -> { })));

        String log;
        try (Printed out = new Printed())
        {
            service.registerHeartBeatCallback("U4", consumer, "CAS4");
            service.deregisterHeartBeatCallback("U4", consumer, "CAS4", (short) 0, "done");
            // Copied before close, because only what is printed inside the try is captured.
            log = out.text();
        }
        // Only lines containing "HeartBeat" are kept, because other output printed meanwhile is
        // captured too.
        assertEquals(List.of("DEBUG HeartBeatCallbackServiceNullImpl: Registration HeartBeat Callback for user:U4 cas source:CAS4",
                             "DEBUG HeartBeatCallbackServiceNullImpl: Remove Registration HeartBeat Callback for user:U4 cas source:CAS4"),
                     log.lines().filter(line -> line.contains("HeartBeat")).toList());
    }
}
