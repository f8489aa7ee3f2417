package com.norrerex.callbackServices.heartBeatCallbackService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrerex.idl.callbackServices.HeartBeatCallbackService;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumer;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumerHelper;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumerPOATie;
import com.norrerex.idl.consumers.OrderStatusConsumer;
import com.norrerex.idl.consumers.OrderStatusConsumerHelper;
import com.norrerex.idl.consumers.OrderStatusConsumerPOATie;
import com.norrerex.idl.consumers.QuoteStatusConsumerHelper;
import com.norrerex.idl.consumers.QuoteStatusConsumerPOATie;
import com.norrerex.testsupport.CasFixture;
import com.norrerex.testsupport.Printed;
import com.norrerex.testsupport.RecordingOrderConsumer;
import com.norrerex.testsupport.RecordingQuoteConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The heartbeat service as CAS processes use it, with a 200 ms pulse and 3 buckets (heartBeatJobs.properties).
 */
class HeartBeatCallbackServiceJobsTest
{
    /**
     * Must equal the pulse interval in heartBeatJobs.properties, because both the beat detail and
     * the spacing between beats are checked against it.
     */
    private static final int PULSE = 200;
    /**
     * Static and shared by every servant this class activates, so beats from one test can still
     * sit here in the next; a test clears it before it counts beats that matter.
     */
    private static final BlockingQueue<Beat> BEATS = new LinkedBlockingQueue<>();

    /**
     * cas is the name the servant was made for, not a value the service sent; at is the client's
     * arrival time in ms; detail is "pulseInterval requestID requestId".
     */
    private record Beat(String cas, long at, String detail)
    {
    }

    @BeforeAll
    static void start() throws Exception
    {
        CasFixture.start("heartBeatJobs.properties");
    }

    @Test
    void eachCasIsPulsedOncePerRoundOfTheBucketsUntilItsLastDeregistration() throws Exception
    {
        BEATS.clear();
        HeartBeatCallbackService service = CasFixture.heartBeatService();
        Map<String, HeartBeatConsumer> consumers = new HashMap<>();
        // A1 is registered twice with the same consumer, so it takes two deregistrations before A1
        // stops being pulsed.
        for (String cas : List.of("A1", "B1", "C1", "A1"))
        {
            consumers.putIfAbsent(cas, consumer(cas));
            service.registerHeartBeatCallback("U1", consumers.get(cas), cas);
        }
        // The six beats kept are two full rounds of the three CAS.
        List<Beat> beats = take(9).subList(3, 9);       // the first round may carry the connection set-up
        assertEquals(Set.of("A1", "B1", "C1"), casNames(beats.subList(0, 3)));
        for (int i = 0; i < beats.size(); i++)
        {
            String orbName = CasFixture.feSource();
            // Both the heartbeat's requestID and the call's requestId carry the process name, e.g.
            // "200 P P" for process P.
            assertEquals(PULSE + " " + orbName + " " + orbName, beats.get(i).detail());
            if (i > 0)
            {
                // Consecutive beats must be at least 100 ms apart, half the 200 ms pulse, which
                // leaves room for timer jitter.
                assertTrue(beats.get(i).at() - beats.get(i - 1).at() >= PULSE / 2, "one bucket, one CAS per pulse");
            }
            if (i >= 3)
            {
                // The order of the CAS within a round stays the same from round to round.
                assertEquals(beats.get(i - 3).cas(), beats.get(i).cas(), "one beat per CAS per round of 3 buckets");
            }
        }

        service.deregisterHeartBeatCallback("U1", consumers.get("A1"), "A1", (short) 0, "one of two");
        service.deregisterHeartBeatCallback("U1", consumers.get("C1"), "C1", (short) 0, "last one");
        // An unknown CAS must be ignored without an exception, or the test stops here.
        service.deregisterHeartBeatCallback("U1", consumers.get("C1"), "N1", (short) 0, "never registered");
        // Lets a beat already scheduled for C1 arrive before the queue is cleared.
        Thread.sleep(PULSE);
        BEATS.clear();
        // Only B1 and the still-registered A1 are pulsed, so four beats show that C1 is gone.
        assertEquals(Set.of("A1", "B1"), casNames(take(4)));
        // Deregisters both so their beats do not reach a later test's take.
        service.deregisterHeartBeatCallback("U1", consumers.get("A1"), "A1", (short) 0, "done");
        service.deregisterHeartBeatCallback("U1", consumers.get("B1"), "B1", (short) 0, "done");
    }

    @Test
    void casThatStopsAnsweringIsDroppedWithTheSmsUsersItRegistered() throws Exception
    {
        HeartBeatCallbackService service = CasFixture.heartBeatService();
        // The servant itself is kept, because deactivate needs it and not just the reference.
        HeartBeatConsumerPOATie dying = servant("D2");
        service.registerHeartBeatCallback("U2", HeartBeatConsumerHelper.narrow(CasFixture.activate(dying)), "D2");
        OrderStatusConsumer orders = OrderStatusConsumerHelper.narrow(
            CasFixture.activate(new OrderStatusConsumerPOATie(new RecordingOrderConsumer())));
        // U2D is subscribed through D2 for orders (type 0) and quotes (type 1); U2L goes through
        // L2 and must survive D2's drop.
        CasFixture.orderService().subscribeOrderStatus("U2D", orders, "D2");
        CasFixture.quoteService().subscribeQuoteStatus("U2D", QuoteStatusConsumerHelper.narrow(
            CasFixture.activate(new QuoteStatusConsumerPOATie(new RecordingQuoteConsumer()))), "D2");
        CasFixture.orderService().subscribeOrderStatus("U2L", orders, "L2");

        CasFixture.deactivate(dying);
        String fe = CasFixture.feSource();
        // The drop takes at least a pulse and a timeout, so this polls for up to 10 s instead of
        // checking once.
        long deadline = System.currentTimeMillis() + 10000;
        while ((CasFixture.sms().isRegistered("U2D", (short) 0, fe) || CasFixture.sms().isRegistered("U2D", (short) 1, fe))
               && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(50);
        }
        assertFalse(CasFixture.sms().isRegistered("U2D", (short) 0, fe));
        assertFalse(CasFixture.sms().isRegistered("U2D", (short) 1, fe));
        assertTrue(CasFixture.sms().isRegistered("U2L", (short) 0, fe));

        // the registration is gone: a new consumer of D2 is pulsed (a kept one would go on holding the dead consumer)
        BEATS.clear();
        HeartBeatConsumer fresh = consumer("D2");
        service.registerHeartBeatCallback("U2", fresh, "D2");
        assertEquals("D2", take(1).get(0).cas());
        service.deregisterHeartBeatCallback("U2", fresh, "D2", (short) 0, "done");
        CasFixture.orderService().unsubscribeOrderStatus("U2L", orders, "L2");
    }

    @Test
    void bucketWhosePassFailedIsTestedAgainOnItsNextTurn() throws Exception
    {
        // a service object created while ORB.OrbName is unset leaves no process name: each pass over E3's bucket throws
        String orbName = CasFixture.feSource();
        System.clearProperty("ORB.OrbName");
        // Created while the name is cleared, so its passes fail.
        new HeartBeatCallbackServiceImpl().create("HeartBeatCallbackService");
        // Restored at once so that no other object is created without a process name.
        System.setProperty("ORB.OrbName", orbName);
        HeartBeatCallbackService service = CasFixture.heartBeatService();
        HeartBeatConsumer consumer = consumer("E3");
        service.registerHeartBeatCallback("U3", consumer, "E3");
        // 4 × 200 = 800 ms, more than one 600 ms round of the three buckets, so E3's bucket fails
        // at least once.
        Thread.sleep(4 * PULSE);
        // Created again with the name set; the passes from here on succeed.
        new HeartBeatCallbackServiceImpl().create("HeartBeatCallbackService");
        BEATS.clear();
        // E3 is pulsed again, so a failed bucket stays scheduled.
        assertEquals("E3", take(1).get(0).cas());
        service.deregisterHeartBeatCallback("U3", consumer, "E3", (short) 0, "done");
    }

    @Test
    void homePropertiesOutsideTheRulesFallBackToTheDefaultsWithAnAlarm()
    {
        // Each getter reads its property at call time, so the properties can be set after
        // construction.
        HeartBeatCallbackServiceHomeImpl home = new HeartBeatCallbackServiceHomeImpl();
        home.setName("HeartBeatCallbackServiceHome");
        String prefix = "HeartBeatCallbackServiceHome.";
        Map<String, String> saved = new HashMap<>();
        for (String key : List.of("numberOfCASSchedulingBuckets", "numberOfCASSchedulingThreads", "pulseIntervalInMilliSeconds",
                                  "heartBeatTimeoutInMilliSeconds", "verboseLoggingInterval"))
        {
            saved.put(prefix + key, System.getProperty(prefix + key));
        }
        Printed log = new Printed();
        try
        {
            // 7 is accepted without an alarm, which is why the expected alarm list leaves this key
            // out.
            System.setProperty(prefix + "numberOfCASSchedulingBuckets", "7");
            System.clearProperty(prefix + "numberOfCASSchedulingThreads");
            System.setProperty(prefix + "pulseIntervalInMilliSeconds", "fast");
            System.setProperty(prefix + "heartBeatTimeoutInMilliSeconds", "0");
            System.setProperty(prefix + "verboseLoggingInterval", "0");
            // Expected results: an unset key, a non-number or 0 fall back to the default with an
            // alarm, while 0 is accepted for verboseLoggingInterval and -1 is not.
            assertEquals(7, home.getNumberOfSchedulingBuckets());
            assertEquals(5, home.getNumberOfSchedulingThreads());
            assertEquals(30000, home.getHeartBeatRate());
            assertEquals(25000, home.getHeartBeatTimeout());
            assertEquals(0, home.getVerboseLoggingInterval());
            System.setProperty(prefix + "verboseLoggingInterval", "-1");
            assertEquals(100, home.getVerboseLoggingInterval());
        }
        finally
        {
            log.close();
            saved.forEach(System::setProperty);
        }
        // Alarms appear in the order the getters ran; field 3 of "ALARM
        // HeartBeatCallbackServiceHomeImpl: property <name> ..." is the name.
        assertEquals(List.of("numberOfCASSchedulingThreads", "pulseIntervalInMilliSeconds", "heartBeatTimeoutInMilliSeconds",
                             "verboseLoggingInterval"),
                     log.text().lines().filter(line -> line.startsWith("ALARM HeartBeatCallbackServiceHomeImpl: property "))
                        .map(line -> line.split(" ")[3]).toList());
    }

    private static HeartBeatConsumerPOATie servant(String cas)
    {
        // The arrival time is taken here, on the CAS side, when the call is received.
        return new HeartBeatConsumerPOATie((heartBeat, requestId) -> BEATS.add(
            new Beat(cas, System.currentTimeMillis(), heartBeat.pulseInterval + " " + heartBeat.requestID + " " + requestId)));
    }

    private static HeartBeatConsumer consumer(String cas) throws Exception
    {
        return HeartBeatConsumerHelper.narrow(CasFixture.activate(servant(cas)));
    }

    private static List<Beat> take(int count) throws InterruptedException
    {
        List<Beat> beats = new ArrayList<>();
        while (beats.size() < count)
        {
            // Each beat gets up to 5 s, so a stopped service fails the test instead of hanging it.
            Beat beat = BEATS.poll(5, TimeUnit.SECONDS);
            assertNotNull(beat, "no heartbeat arrived");
            beats.add(beat);
        }
        return beats;
    }

    private static Set<String> casNames(List<Beat> beats)
    {
        // Order and duplicates are dropped; only which CAS were pulsed is compared.
        return beats.stream().map(Beat::cas).collect(Collectors.toSet());
    }
}
