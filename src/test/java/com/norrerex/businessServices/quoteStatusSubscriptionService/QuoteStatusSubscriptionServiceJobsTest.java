/*
 * Drives the quote status subscription service through the CAS fixture: callbacks are tie servants
 * activated on the fixture's ORB, events are pushed into the quote channel, and recording
 * consumers are read back in arrival order. One service and one channel are set up once and shared
 * by every test, and no test resets them, so each test uses its own user, firm and CAS names.
 * Registration is checked through CasFixture.sms(), and channel routing is observed by listening
 * on the supplier directly. The event constants, v1, v2 and GatedQuoteConsumer are package-visible
 * so QuoteStatusPublishingDisabledTest can reuse them.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.QuoteStatusSupplier;
import com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.QuoteStatusSupplierFactory;
import com.norrerex.domain.util.ExchangeFirmStructContainer;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.idl.businessServices.QuoteStatusSubscriptionService;
import com.norrerex.idl.cmiOrder.BustReportStruct;
import com.norrerex.idl.cmiOrder.FilledReportStruct;
import com.norrerex.idl.cmiQuote.QuoteStruct;
import com.norrerex.idl.cmiUser.ExchangeFirmStruct;
import com.norrerex.idl.consumers.QuoteStatusConsumer;
import com.norrerex.idl.consumers.QuoteStatusConsumerHelper;
import com.norrerex.idl.consumers.QuoteStatusConsumerPOATie;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2Helper;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2POATie;
import com.norrerex.idl.events.QuoteStatusEventConsumer;
import com.norrerex.idl.quote.QuoteAcknowledgeStruct;
import com.norrerex.idl.quote.QuoteAcknowledgeStructV3;
import com.norrerex.idl.quote.QuoteInfoStruct;
import com.norrerex.idl.util.RoutingParameterStruct;
import com.norrerex.testsupport.Calls;
import com.norrerex.testsupport.CasFixture;
import com.norrerex.testsupport.Printed;
import com.norrerex.testsupport.RecordingQuoteConsumer;
import com.norrerex.util.ChannelKey;
import com.norrerex.util.channel.ChannelEvent;
import com.norrerex.util.channel.ChannelListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_OPERATION;

/**
 * The quote status jobs, run as a CAS runs them: callbacks on the CAS's own ORB, events pushed by the
 * back end into channel "ExternalQuoteStatus".
 */
class QuoteStatusSubscriptionServiceJobsTest
{
    /**
     * Class groups sent with every V1 event and wrapped into ROUTING for the V3 ones; the ack test
     * expects other groups, which are looked up by class key.
     */
    static final int[] GROUPS = {1};
    static final RoutingParameterStruct ROUTING = new RoutingParameterStruct(GROUPS, "W_MAIN", 100, (short) 0);
    /**
     * Set once in start and shared by all tests.
     */
    private static QuoteStatusSubscriptionService service;
    private static QuoteStatusEventConsumer channel;

    @BeforeAll
    static void start() throws Exception
    {
        CasFixture.start();
        service = CasFixture.quoteService();
        channel = CasFixture.quoteChannel();
    }

    @Test
    void userSubscriptionIsCountedRegisteredAndLeavesNoChannelBehind() throws Exception
    {
        RecordingQuoteConsumer calls = new RecordingQuoteConsumer();
        QuoteStatusConsumer callback = v1(calls);
        service.subscribeQuoteStatus("J1U", callback, "J1CAS");
        // The second subscribe with the same callback raises a count rather than adding a second
        // subscription: one fill gives one call, and the first unsubscribe below still leaves
        // delivery in place.
        service.subscribeQuoteStatus("J1U", callback, "J1CAS");
        assertTrue(registered("J1U"));
        fill("J1U", "J1F", 1, 10, "J1U");
        assertEquals("acceptQuoteFillReport J1U 1 10 J1U", calls.next());

        // Count two goes to one, so the user stays registered and the status update is still
        // delivered.
        service.unsubscribeQuoteStatus("J1U", callback, "J1CAS");
        assertTrue(registered("J1U"));
        channel.acceptQuoteStatusUpdate(ROUTING, new QuoteStruct(2, "J1U"), (short) 3);
        assertEquals("acceptQuoteStatusUpdate J1U 2 3", calls.next());

        // Count one goes to zero, which deregisters the user.
        service.unsubscribeQuoteStatus("J1U", callback, "J1CAS");
        assertFalse(registered("J1U"));
        fill("J1U", "J1F", 3, 5, "J1U");         // channels 2100 and 2103
        fill("J1X", "J1F", 4, 10, "J1U&RT");     // channel 2103
        bust("J1U", "J1F", 5, 5, "J1U");         // channels 2104 and 2108
        // None of the three events arrives, including the fill routed only through the &RT
        // initiator.
        calls.none();
    }

    @Test
    void userSubscriptionsArrivingAtOnceAreEachCounted() throws Exception
    {
        RecordingQuoteConsumer calls = new RecordingQuoteConsumer();
        QuoteStatusConsumer callback = v1(calls);
        // Eight subscribes run at once; if the race lost any, seven unsubscribes would bring the
        // count to zero and the user would be deregistered with no fill delivered.
        CasFixture.atOnce(8, () ->
        {
            service.subscribeQuoteStatus("J8U", callback, "J8CAS");
            return null;
        });
        for (int i = 0; i < 7; i++)
        {
            service.unsubscribeQuoteStatus("J8U", callback, "J8CAS");
        }
        assertTrue(registered("J8U"));
        fill("J8U", "J8F", 1, 10, "J8U");
        assertEquals("acceptQuoteFillReport J8U 1 10 J8U", calls.next());
    }

    @Test
    void oneCallbackForAUserAndItsFirmGetsNothingOnceBothAreUnsubscribed() throws Exception
    {
        RecordingQuoteConsumer calls = new RecordingQuoteConsumer();
        QuoteStatusConsumer callback = v1(calls);
        ExchangeFirmStruct firm = new ExchangeFirmStruct("CBOE", "J9F");
        service.subscribeQuoteStatus("J9U", callback, "J9CAS");
        service.subscribeQuoteStatusForFirm(firm, callback, "J9CAS");
        service.unsubscribeQuoteStatus("J9U", callback, "J9CAS");
        service.unsubscribeQuoteStatusForFirm(firm, callback, "J9CAS");
        // A :GU initiator with status change 10 goes to the firm channel alone (see
        // statusChangeAndInitiatorChooseTheChannels), so nothing arriving shows the firm
        // subscription is gone even though the same callback was also subscribed for the user.
        fill("J9X", "J9F", 1, 10, "J9X:GU");
        calls.none();
    }

    @Test
    void firmSubscriptionGetsTheFirmsFillsAndBustsUntilTheLastUnsubscribe() throws Exception
    {
        RecordingQuoteConsumer calls = new RecordingQuoteConsumer();
        QuoteStatusConsumer callback = v1(calls);
        ExchangeFirmStruct firm = new ExchangeFirmStruct("CBOE", "J2F");
        service.subscribeQuoteStatusForFirm(firm, callback, "J2CAS");
        // Two firm subscriptions from one CAS count up like user ones: the first unsubscribe keeps
        // the bust coming, the second stops the fill.
        service.subscribeQuoteStatusForFirm(firm, callback, "J2CAS");
        fill("J2U", "J2F", 1, 10, "J2U:GU");
        assertEquals("acceptQuoteFillReport J2U 1 10 J2U:GU", calls.next());

        service.unsubscribeQuoteStatusForFirm(firm, callback, "J2CAS");
        bust("J2U", "J2F", 2, 10, "J2U:GU");
        assertEquals("acceptQuoteBustReport J2U 2 10 J2U:GU", calls.next());

        service.unsubscribeQuoteStatusForFirm(firm, callback, "J2CAS");
        // A status 5 fill with a plain initiator still goes to the firm channel of J2F, so silence
        // here proves the firm subscription itself ended.
        fill("J2U", "J2F", 3, 5, "J2U");
        calls.none();
    }

    @Test
    void blockedSubscriptionsGetBlocksOfAtMostTheBlockSize() throws Exception
    {
        GatedQuoteConsumer user = new GatedQuoteConsumer();
        service.subscribeQuoteStatusV2("J3U", v2(user), "J3CAS", (short) 2);
        fill("J3U", "J3F", 1, 10, "J3U");
        assertEquals("acceptQuoteStatus [1000] fills=1 deletes=0 deletesV2=0 busts=0 updates=0", user.next());
        // four events queue up while the callback holds the first block
        channel.acceptQuoteDeleteReportV2(GROUPS, "J3U", new QuoteStruct[] {new QuoteStruct(2, "J3U")}, (short) 1, "J3U");
        bust("J3U", "J3F", 3, 10, "J3U");
        channel.acceptQuoteStatusUpdate(ROUTING, new QuoteStruct(4, "J3U"), (short) 3);
        channel.acceptQuoteDeleteReport(GROUPS, "J3U", new int[] {5}, (short) 1, "J3U");
        user.gate.countDown();
        // Block size 2 splits the four queued events into two blocks of two, and the counts show
        // each block took the next two events in the order they were sent.
        assertEquals("acceptQuoteStatus [4000, 6000] fills=0 deletes=0 deletesV2=1 busts=1 updates=0", user.next());
        assertEquals("acceptQuoteStatus [8000, 3000] fills=0 deletes=1 deletesV2=0 busts=0 updates=1", user.next());

        GatedQuoteConsumer firm = new GatedQuoteConsumer();   // block size 0: quoteStatusBlockSize (50)
        service.subscribeQuoteStatusForFirmV2(new ExchangeFirmStruct("CBOE", "J3G"), v2(firm), "J3CAS", (short) 0);
        fill("J3X", "J3G", 6, 10, "J3X:GU");
        assertEquals("acceptQuoteStatus [1000] fills=1 deletes=0 deletesV2=0 busts=0 updates=0", firm.next());
        // These three fills queue while the first is held and, being fewer than the default block
        // size, come out together in one block.
        for (int key = 7; key <= 9; key++)
        {
            fill("J3X", "J3G", key, 10, "J3X:GU");
        }
        firm.gate.countDown();
        assertEquals("acceptQuoteStatus [1000, 1001, 1002] fills=3 deletes=0 deletesV2=0 busts=0 updates=0", firm.next());
    }

    @Test
    void tradingFirmUserGetsRouteInternalFillsAndBusts() throws Exception
    {
        RecordingQuoteConsumer calls = new RecordingQuoteConsumer();
        QuoteStatusConsumerV2 callback = v2(calls);
        // The quote below belongs to user J4X of firm J4F; it matches this subscription only
        // through its initiator J4U&RT, whose part before &RT is the subscribed user.
        service.subscribeQuoteStatusForTradingFirmUser("J4U", "J4G", callback, "J4CAS", (short) 0);
        // Unlike subscribeQuoteStatus, this subscription registers no user.
        assertFalse(registered("J4U"));
        fill("J4X", "J4F", 1, 10, "J4U&RT");
        assertEquals("acceptQuoteStatus [1000] fills=1 deletes=0 deletesV2=0 busts=0 updates=0", calls.next());
        channel.acceptQuoteBustReportV3(ROUTING, quote("J4X", "J4F", 2), (short) 10, busts(), "J4U&RT");
        assertEquals("acceptQuoteStatus [6000] fills=0 deletes=0 deletesV2=0 busts=1 updates=0", calls.next());

        service.unsubscribeQuoteStatusForTradingFirmUser("J4U", "J4G", callback, "J4CAS");
        fill("J4X", "J4F", 3, 10, "J4U&RT");
        calls.none();
    }

    @Test
    void eachEventReachesTheCallbackMethodOfItsKind() throws Exception
    {
        RecordingQuoteConsumer calls = new RecordingQuoteConsumer();
        service.subscribeQuoteStatus("J5U", v1(calls), "J5CAS");
        channel.acceptQuoteFillReportV3(ROUTING, quote("J5U", "J5F", 1), (short) 10, fills(), "J5U");
        channel.acceptQuoteDeleteReport(GROUPS, "J5U", new int[] {2, 3}, (short) 1, "J5U");
        channel.acceptQuoteDeleteReportV3(ROUTING, "J5U", new QuoteStruct[] {new QuoteStruct(4, "J5U")}, (short) 1, "J5U");
        channel.acceptQuoteBustReportV3(ROUTING, quote("J5U", "J5F", 5), (short) 10, busts(), "J5U");
        channel.acceptQuoteStatusUpdate(ROUTING, new QuoteStruct(6, "J5U"), (short) 3);
        // A V1 consumer gets the V3 fill and bust through its V1 fill and bust methods, and the V3
        // delete through acceptQuoteDeleteReportV2.
        assertEquals("acceptQuoteFillReport J5U 1 10 J5U", calls.next());
        assertEquals("acceptQuoteDeleteReport J5U [2, 3] 1 J5U", calls.next());
        assertEquals("acceptQuoteDeleteReportV2 J5U 1 1 J5U", calls.next());
        assertEquals("acceptQuoteBustReport J5U 5 10 J5U", calls.next());
        assertEquals("acceptQuoteStatusUpdate J5U 6 3", calls.next());

        // a consumer without acceptQuoteDeleteReportV2 gets the quote keys, and is not asked again
        RecordingQuoteConsumer old = new RecordingQuoteConsumer()
        {
            // Records the refusal before throwing, so the test can count how often the service
            // tried this method.
            public void acceptQuoteDeleteReportV2(int[] groups, String userId, QuoteStruct[] quotes, short reason, String initiator)
            {
                add("acceptQuoteDeleteReportV2 refused");
                throw new BAD_OPERATION();
            }
        };
        service.subscribeQuoteStatus("J5O", v1(old), "J5CAS");
        QuoteStruct[] quotes = {new QuoteStruct(7, "J5O"), new QuoteStruct(8, "J5O")};
        channel.acceptQuoteDeleteReportV2(GROUPS, "J5O", quotes, (short) 1, "J5O");
        channel.acceptQuoteDeleteReportV3(ROUTING, "J5O", new QuoteStruct[] {new QuoteStruct(9, "J5O")}, (short) 1, "J5O");
        // The refusal shows up once: the V2 delete falls back to acceptQuoteDeleteReport with the
        // keys 7 and 8, and the later V3 delete goes straight to it with key 9.
        assertEquals("acceptQuoteDeleteReportV2 refused", old.next());
        assertEquals("acceptQuoteDeleteReport J5O [7, 8] 1 J5O", old.next());
        assertEquals("acceptQuoteDeleteReport J5O [9] 1 J5O", old.next());
    }

    @Test
    void statusChangeAndInitiatorChooseTheChannels() throws Exception
    {
        Calls channels = new Calls();
        // Records type and key of each dispatched channel, writing firm for the non-String firm
        // container key.
        ChannelListener recorder = event ->
        {
            ChannelKey key = (ChannelKey) event.getChannel();
            channels.add(key.channelType + ":" + (key.key instanceof String ? key.key : "firm"));
        };
        QuoteStatusSupplier supplier = QuoteStatusSupplierFactory.find();
        ExchangeFirmStructContainer firm = new ExchangeFirmStructContainer(new ExchangeFirmStruct("CBOE", "R5F"));
        // Listens on every channel type from 2100 to 2108 for user R5U, except 2102 and 2105,
        // which are keyed by firm R5F; the extra R5G keys catch the &RT initiator channels.
        for (int type = 2100; type <= 2108; type++)
        {
            supplier.addChannelListener(this, recorder, new ChannelKey(type, type == 2102 || type == 2105 ? firm : "R5U"), -1);
        }
        supplier.addChannelListener(this, recorder, new ChannelKey(2103, "R5G"), -1);
        supplier.addChannelListener(this, recorder, new ChannelKey(2108, "R5G"), -1);
        // End marker listener that dispatched relies on to know where one event's channels stop.
        supplier.addChannelListener(this, recorder, new ChannelKey(0, "end"), -1);

        String[][] cases = { // status change, initiator, channels of a fill, channels of a bust
            {"5", "R5U", "2100:R5U 2102:firm 2103:R5U", "2104:R5U 2105:firm 2108:R5U"},
            {"10", "R5G:GU", "2102:firm", "2105:firm"},
            {"10", "R5G&RT", "2103:R5G", "2108:R5G"},
            {"10", "R5U", "2100:R5U", "2104:R5U"}};
        for (String[] c : cases)
        {
            // Worked cases: status 5 reaches the user, firm and initiator channels at once, while
            // with status 10 a :GU initiator reaches only the firm, &RT only the channel keyed by
            // the initiator's prefix (R5G), and a plain initiator only the user.
            short status = Short.parseShort(c[0]);
            channel.acceptQuoteFillReport(GROUPS, quote("R5U", "R5F", 1), status, fills(), c[1]);
            assertEquals(c[2], dispatched(channels), "fill " + c[0] + " " + c[1]);
            // V1 and V3 forms of a fill or bust must land on the same channels.
            channel.acceptQuoteFillReportV3(ROUTING, quote("R5U", "R5F", 2), status, fills(), c[1]);
            assertEquals(c[2], dispatched(channels), "fill V3 " + c[0] + " " + c[1]);
            channel.acceptQuoteBustReport(GROUPS, quote("R5U", "R5F", 3), status, busts(), c[1]);
            assertEquals(c[3], dispatched(channels), "bust " + c[0] + " " + c[1]);
            channel.acceptQuoteBustReportV3(ROUTING, quote("R5U", "R5F", 4), status, busts(), c[1]);
            assertEquals(c[3], dispatched(channels), "bust V3 " + c[0] + " " + c[1]);
        }
        channel.acceptQuoteDeleteReport(GROUPS, "R5U", new int[] {5}, (short) 1, "R5U");
        assertEquals("2101:R5U", dispatched(channels));
        channel.acceptQuoteDeleteReportV2(GROUPS, "R5U", new QuoteStruct[] {new QuoteStruct(6, "R5U")}, (short) 1, "R5U");
        assertEquals("2106:R5U", dispatched(channels));
        // The V2 and V3 deletes share channel 2106; the V1 delete and the status update each have
        // their own.
        channel.acceptQuoteDeleteReportV3(ROUTING, "R5U", new QuoteStruct[] {new QuoteStruct(7, "R5U")}, (short) 1, "R5U");
        assertEquals("2106:R5U", dispatched(channels));
        channel.acceptQuoteStatusUpdate(ROUTING, new QuoteStruct(8, "R5U"), (short) 3);
        assertEquals("2107:R5U", dispatched(channels));
    }

    @Test
    void acksAndPublishRequestsReachTheBackEndWithTheClassGroups() throws Exception
    {
        String printed;
        try (Printed out = new Printed())
        {
            // The acks and publish requests are logged by the back-end consumer; Printed captures
            // that output until it is closed.
            service.ackQuoteStatus(new QuoteAcknowledgeStruct(100));
            service.ackQuoteStatusV3(new QuoteAcknowledgeStructV3(200));
            service.publishQuoteStatus("J6U");
            service.publishQuoteStatusByClass("J6U", 100);
            // Class key 999 is rejected by the service with a DataValidationException for each of
            // the three calls.
            assertThrows(DataValidationException.class, () -> service.ackQuoteStatus(new QuoteAcknowledgeStruct(999)));
            assertThrows(DataValidationException.class, () -> service.ackQuoteStatusV3(new QuoteAcknowledgeStructV3(999)));
            assertThrows(DataValidationException.class, () -> service.publishQuoteStatusByClass("J6U", 999));
            // Read before the try block closes the capture.
            printed = out.text();
        }
        for (String line : new String[] {"ackQuoteStatus groups:[1, 2] classKey:100", "ackQuoteStatusV3 groups:[3] classKey:200",
                                         "subscribeQuoteStatus user:J6U", "publishUnackedQuoteStatus groups:[1, 2] classKey:100 user:J6U"})
        {
            // Ack class key 100 carries groups 1 and 2, while 200 carries group 3, and
            // publishQuoteStatus shows up at the back end as subscribeQuoteStatus.
            assertTrue(printed.contains("QuoteStatusAdminConsumerImpl: " + line + "\n"), line);
        }
        // None of the rejected requests reached the back end.
        assertFalse(printed.contains("classKey:999"));
    }

    @Test
    void failedCallbacksAndFailedCasesLoseTheirSubscriptions() throws Exception
    {
        QuoteStatusConsumerPOATie user = new QuoteStatusConsumerPOATie(new RecordingQuoteConsumer());
        QuoteStatusConsumerPOATie firm = new QuoteStatusConsumerPOATie(new RecordingQuoteConsumer());
        ExchangeFirmStruct j7f = new ExchangeFirmStruct("CBOE", "J7F");
        service.subscribeQuoteStatus("J7U", QuoteStatusConsumerHelper.narrow(CasFixture.activate(user)), "J7CAS");
        service.subscribeQuoteStatusForFirm(j7f, QuoteStatusConsumerHelper.narrow(CasFixture.activate(firm)), "J7CAS");
        // Deactivating the servants makes any later callback to them fail.
        CasFixture.deactivate(user);
        CasFixture.deactivate(firm);
        try (Printed out = new Printed())
        {
            // A status 5 fill reaches both the user and the firm channel, so both dead callbacks
            // are tried; await waits for each removal to be logged.
            fill("J7U", "J7F", 1, 5, "J7U");
            out.await("deregistered Registration[userId=J7U, callbackType=1");
            out.await("removeFirm: firmId=CBOEJ7F : casSource=J7CAS");
        }
        assertFalse(registered("J7U"));

        // the CAS subscribes anew: new subscriptions, not counts on the failed ones
        RecordingQuoteConsumer userCalls = new RecordingQuoteConsumer();
        RecordingQuoteConsumer firmCalls = new RecordingQuoteConsumer();
        service.subscribeQuoteStatus("J7U", v1(userCalls), "J7CAS");
        service.subscribeQuoteStatusForFirm(j7f, v1(firmCalls), "J7CAS");
        // A fresh subscribe registers the user again, showing the failed subscription was removed
        // and not just left with a count of zero.
        assertTrue(registered("J7U"));
        fill("J7U", "J7F", 2, 10, "J7U");
        fill("J7X", "J7F", 3, 10, "J7X:GU");
        assertEquals("acceptQuoteFillReport J7U 2 10 J7U", userCalls.next());
        assertEquals("acceptQuoteFillReport J7X 3 10 J7X:GU", firmCalls.next());

        RecordingQuoteConsumer otherCas = new RecordingQuoteConsumer();
        // A subscription for the same firm from another CAS, which must survive the J7CAS failure.
        service.subscribeQuoteStatusForFirm(j7f, v1(otherCas), "J7KEEP");
        // Drops every subscription of CAS J7CAS: the user is deregistered and only the J7KEEP firm
        // callback gets the status 5 fill.
        CasFixture.sms().reportComponentFailed("J7CAS");
        assertFalse(registered("J7U"));
        fill("J7U", "J7F", 4, 5, "J7U");
        assertEquals("acceptQuoteFillReport J7U 4 5 J7U", otherCas.next());
        userCalls.none();
        firmCalls.none();
    }

    /** The channels that the supplier dispatched to since the last call, up to an end marker sent now. */
    private static String dispatched(Calls channels) throws InterruptedException
    {
        // Pushes the end marker through the supplier; the loop then collects the channel names
        // recorded before it, and only works because the listener for ChannelKey(0, "end") is
        // added in statusChangeAndInitiatorChooseTheChannels.
        QuoteStatusSupplierFactory.find().dispatch(new ChannelEvent("test", new ChannelKey(0, "end"), null));
        StringBuilder seen = new StringBuilder();
        for (String next = channels.next(); !next.equals("0:end"); next = channels.next())
        {
            // Spaces go only between names, so no channels gives an empty string.
            seen.append(seen.length() == 0 ? "" : " ").append(next);
        }
        return seen.toString();
    }

    /**
     * Activates a V1 tie servant around the recorder on the fixture's ORB and narrows its
     * reference to a subscribable callback.
     */
    static QuoteStatusConsumer v1(RecordingQuoteConsumer calls) throws Exception
    {
        return QuoteStatusConsumerHelper.narrow(CasFixture.activate(new QuoteStatusConsumerPOATie(calls)));
    }

    static QuoteStatusConsumerV2 v2(RecordingQuoteConsumer calls) throws Exception
    {
        return QuoteStatusConsumerV2Helper.narrow(CasFixture.activate(new QuoteStatusConsumerV2POATie(calls)));
    }

    /**
     * True when CasFixture.sms() has the user registered with callback type 1 from the fixture's
     * feSource.
     */
    static boolean registered(String userId)
    {
        return CasFixture.sms().isRegistered(userId, (short) 1, CasFixture.feSource());
    }

    static QuoteInfoStruct quote(String userId, String firm, int quoteKey)
    {
        // Builds a quote on exchange CBOE for the given firm, user and quote key, with the
        // remaining field fixed.
        return new QuoteInfoStruct(new ExchangeFirmStruct("CBOE", firm), userId, 7, quoteKey);
    }

    private static FilledReportStruct[] fills()
    {
        return new FilledReportStruct[] {new FilledReportStruct(5)};
    }

    private static BustReportStruct[] busts()
    {
        return new BustReportStruct[] {new BustReportStruct(3)};
    }

    /**
     * Sends a V1 fill report with GROUPS and a single fill, narrowing statusChange to short.
     */
    private static void fill(String userId, String firm, int quoteKey, int statusChange, String initiator)
    {
        channel.acceptQuoteFillReport(GROUPS, quote(userId, firm, quoteKey), (short) statusChange, fills(), initiator);
    }

    private static void bust(String userId, String firm, int quoteKey, int statusChange, String initiator)
    {
        channel.acceptQuoteBustReport(GROUPS, quote(userId, firm, quoteKey), (short) statusChange, busts(), initiator);
    }

    /** Holds its first call until the gate opens (at most 10 s), so that events queue up behind it. */
    static class GatedQuoteConsumer extends RecordingQuoteConsumer
    {
        /**
         * Package-visible so tests can open it after they have queued events behind the first
         * call.
         */
        final CountDownLatch gate = new CountDownLatch(1);
        /**
         * Only the first call waits, even if later calls come in on other threads, because
         * getAndSet hands true to exactly one caller.
         */
        private final AtomicBoolean first = new AtomicBoolean(true);

        public void add(String call)
        {
            // Recorded before waiting, so next() sees the first call while the consumer is still
            // blocked.
            super.add(call);
            try
            {
                // After 10 s without the gate opening, the call fails with an
                // IllegalStateException instead of blocking the service forever.
                if (first.getAndSet(false) && !gate.await(10, TimeUnit.SECONDS))
                {
                    throw new IllegalStateException("gate not opened");
                }
            }
            catch (InterruptedException e)
            {
                // On interruption the flag is restored and the call returns without further
                // waiting.
                Thread.currentThread().interrupt();
            }
        }
    }
}
