/*
 * Runs the order status service end to end through the shared fixture: callbacks are activated in
 * the test process, subscriptions go to the server over the ORB, and events are pushed into the
 * back-end channel. Each callback records its calls in arrival order, so a test proves that some
 * events were not delivered by pushing them, then pushing a marker, and checking that the next
 * recorded call is the marker. SMS registration is read with type 0 and the fixture's front-end
 * source. GatedConsumer holds the first block call so later events queue up, which lets the tests
 * see how blocks are cut.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrerex.exceptions.DataValidationException;
import com.norrerex.idl.businessServices.OrderStatusSubscriptionService;
import com.norrerex.idl.cmiOrder.BustReinstateReportStruct;
import com.norrerex.idl.cmiOrder.BustReportStruct;
import com.norrerex.idl.cmiOrder.CancelReportStruct;
import com.norrerex.idl.cmiOrder.FilledReportStruct;
import com.norrerex.idl.cmiOrder.OrderIdStruct;
import com.norrerex.idl.cmiOrder.OrderStruct;
import com.norrerex.idl.cmiUser.ExchangeFirmStruct;
import com.norrerex.idl.cmiUtil.DateStruct;
import com.norrerex.idl.cmiUtil.DateTimeStruct;
import com.norrerex.idl.cmiUtil.TimeStruct;
import com.norrerex.idl.consumers.OrderStatusConsumer;
import com.norrerex.idl.consumers.OrderStatusConsumerHelper;
import com.norrerex.idl.consumers.OrderStatusConsumerPOATie;
import com.norrerex.idl.consumers.OrderStatusConsumerV2;
import com.norrerex.idl.consumers.OrderStatusConsumerV2Helper;
import com.norrerex.idl.consumers.OrderStatusConsumerV2POATie;
import com.norrerex.idl.events.OrderStatusEventConsumer;
import com.norrerex.idl.order.BlockedOrderStatus;
import com.norrerex.idl.order.GroupOrderBustReinstateStructHelper;
import com.norrerex.idl.order.GroupOrderBustStructHelper;
import com.norrerex.idl.order.GroupOrderCancelReportStructHelper;
import com.norrerex.idl.order.GroupOrderFillReportStructHelper;
import com.norrerex.idl.order.GroupOrderQueryExceptionStructHelper;
import com.norrerex.idl.order.GroupOrderSequenceStructHelper;
import com.norrerex.idl.order.GroupOrderStatusUpdateStructHelper;
import com.norrerex.idl.order.GroupOrderStructHelper;
import com.norrerex.idl.order.OrderAcknowledgeStruct;
import com.norrerex.idl.order.OrderAcknowledgeStructV3;
import com.norrerex.idl.util.RoutingParameterStruct;
import com.norrerex.infrastructureServices.foundationFramework.HomeFactory;
import com.norrerex.infrastructureServices.sessionManagementService.SessionManagementServiceComponentConsumer;
import com.norrerex.interfaces.businessServices.OrderStatusSubscriptionServiceHome;
import com.norrerex.testsupport.CasFixture;
import com.norrerex.testsupport.Printed;
import com.norrerex.testsupport.RecordingOrderConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;

/**
 * The order status jobs, run as users run them: the server started as main starts it, a CAS
 * subscribing over the ORB with its own callbacks, the back end pushing into "ExternalOrderStatus".
 * All tests share one server, so each uses its own users, firms and CAS names. Firm "F0" and
 * user "Z" are never subscribed: events that name them only reach the channels under test.
 */
class OrderStatusSubscriptionServiceJobsTest
{
    /**
     * Every event and routing parameter uses group 1.
     */
    private static final int[] GROUPS = {1};
    /**
     * Set once before all tests and shared by every test, so state left by one test is seen by the
     * others.
     */
    private static OrderStatusSubscriptionService service;
    private static OrderStatusEventConsumer channel;

    @BeforeAll
    static void start() throws Exception
    {
        CasFixture.start();
        service = CasFixture.orderService();
        channel = CasFixture.orderChannel();
    }

    /** Job 1: per user, V1; SMS registration on the first subscription, counted, stopped at zero. */
    @Test
    void userSubscriptionsAreCountedAndTheLastUnsubscribeStopsDeliveryAndDeregisters() throws Exception
    {
        RecordingOrderConsumer calls = new RecordingOrderConsumer();
        // One callback serves both users.
        OrderStatusConsumer callback = v1(calls);
        // U1A subscribes twice and U1B once, so U1A's count is 2.
        service.subscribeOrderStatus("U1A", callback, "CAS1");
        service.subscribeOrderStatus("U1B", callback, "CAS1");
        service.subscribeOrderStatus("U1A", callback, "CAS1");
        assertTrue(registered("U1A") && registered("U1B"));
        // Status change 10 with initiator U1A sends the new order to user U1A.
        channel.acceptNewOrder(GROUPS, (short) 10, order("U1A", "F0"), "U1A");
        channel.acceptOrderUpdate(GROUPS, order("U1B", "F0"));
        assertEquals("acceptNewOrder U1A 10 U1A", calls.next());
        assertEquals("acceptOrderUpdate U1B", calls.next());

        // The count of U1A goes from 2 to 1: still registered and still delivered.
        service.unsubscribeOrderStatus("U1A", callback, "CAS1");
        assertTrue(registered("U1A"));
        channel.acceptOrderUpdate(GROUPS, order("U1A", "F0"));
        assertEquals("acceptOrderUpdate U1A", calls.next());

        // The count reaches 0, so the SMS registration goes too.
        service.unsubscribeOrderStatus("U1A", callback, "CAS1");
        assertFalse(registered("U1A"));
        // If any of these reached the callback, the next recorded call would not be the U1B
        // marker.
        pushUserEvents("U1A");                                      // every key the subscription listened on
        channel.acceptException(GROUPS, "U1B", 1, "marker");        // delivered in order after them
        assertEquals("acceptException U1B 1 marker", calls.next());

        service.unsubscribeOrderStatus("U1B", callback, "CAS1");
        // The count is already 0; the extra unsubscribe neither throws nor changes anything.
        service.unsubscribeOrderStatus("U1B", callback, "CAS1");    // one too many: ignored
        assertFalse(registered("U1B"));
    }

    /** Job 1: subscriptions of one user that arrive at once are each counted. */
    @Test
    void userSubscriptionsArrivingAtOnceAreEachCounted() throws Exception
    {
        RecordingOrderConsumer calls = new RecordingOrderConsumer();
        OrderStatusConsumer callback = v1(calls);
        // Eight subscriptions of the same user and callback run at once; each must be counted.
        CasFixture.atOnce(8, () ->
        {
            service.subscribeOrderStatus("U9", callback, "CAS9");
            return null;
        });
        // 8 subscriptions minus 7 unsubscribes leaves a count of 1, so U9 stays registered and
        // delivered.
        for (int i = 0; i < 7; i++)
        {
            service.unsubscribeOrderStatus("U9", callback, "CAS9");
        }
        assertTrue(registered("U9"));
        channel.acceptOrderUpdate(GROUPS, order("U9", "F0"));
        assertEquals("acceptOrderUpdate U9", calls.next());
    }

    /** Job 2: per firm, V1; only events whose executing firm is the firm; counted like users. */
    @Test
    void firmSubscriptionDeliversThatFirmsEventsUntilTheLastUnsubscribe() throws Exception
    {
        RecordingOrderConsumer calls = new RecordingOrderConsumer();
        OrderStatusConsumer callback = v1(calls);
        // F2 is subscribed twice and F2M once, on the same callback.
        service.subscribeOrderStatusForFirm(firm("F2"), callback, "CAS2");
        service.subscribeOrderStatusForFirm(firm("F2"), callback, "CAS2");
        service.subscribeOrderStatusForFirm(firm("F2M"), callback, "CAS2");
        // Firm F2X is not subscribed; the next call being Y2's update shows its event did not
        // arrive.
        channel.acceptOrderUpdate(GROUPS, order("X2", "F2X"));
        channel.acceptOrderUpdate(GROUPS, order("Y2", "F2"));
        assertEquals("acceptOrderUpdate Y2", calls.next());

        // The count of F2 goes from 2 to 1, so F2 events still arrive.
        service.unsubscribeOrderStatusForFirm(firm("F2"), callback, "CAS2");
        channel.acceptOrderAcceptedByBook(GROUPS, order("Y2", "F2"));
        assertEquals("acceptOrderAcceptedByBook Y2", calls.next());

        // The count of F2 reaches 0; the F2M marker after the pushes must be the next call.
        service.unsubscribeOrderStatusForFirm(firm("F2"), callback, "CAS2");
        pushFirmEvents("F2");
        channel.acceptOrderUpdate(GROUPS, order("M2", "F2M"));
        assertEquals("acceptOrderUpdate M2", calls.next());
        service.unsubscribeOrderStatusForFirm(firm("F2M"), callback, "CAS2");
    }

    /** Job 3: V2 user and firm; blocks of at most orderStatusBlockSize (10) when 0 or less is asked for. */
    @Test
    void blockedSubscriptionsDeliverBlocksOfTypedEntries() throws Exception
    {
        GatedConsumer calls = new GatedConsumer();
        OrderStatusConsumerV2 callback = v2(calls);
        // Block size 0 for the user and -1 for the firm both fall back to the configured size of
        // 10.
        service.subscribeOrderStatusV2("U3", callback, "CAS3", (short) 0);
        service.subscribeOrderStatusForFirmV2(firm("F3"), callback, "CAS3", (short) -1);
        // The first event is delivered alone and held inside the gate.
        channel.acceptOrderUpdate(GROUPS, order("U3", "F0"));
        assertTrue(calls.entered.await(10, TimeUnit.SECONDS));     // held: the next 21 events queue up
        // The user pushes are 13 events and the firm pushes 8, so 21 queue up behind the held
        // call.
        pushUserEvents("U3");
        pushFirmEvents("F3");
        // Once opened, the 21 queued events go out in blocks of at most 10: 10, 10 and 1.
        calls.open.countDown();
        assertEquals("3:U3", block(calls));
        // The type differs by channel: a fill is 7 on the user key and 8 on the route and firm
        // keys, and a bust is 13 for the user but 14 for the route and firm.
        assertEquals("1:U3 3:U3 18:42 5:U3 7:60 8:62 9:U3 11:U3 17:e90 13:91", block(calls));
        assertEquals("14:95 15:93 16:96 2:Z 4:Z 6:Z 8:61 10:Z 12:Z 14:92", block(calls));
        assertEquals("16:94", block(calls));

        // With only the firm subscription left, the next block holds just the F3 firm update, so
        // none of the user events came.
        service.unsubscribeOrderStatusV2("U3", callback, "CAS3");
        pushUserEvents("U3");
        channel.acceptOrderUpdate(GROUPS, order("M3", "F3"));
        assertEquals("4:M3", block(calls));

        // With both subscriptions gone, no further call is expected for either key.
        service.unsubscribeOrderStatusForFirmV2(firm("F3"), callback, "CAS3");
        pushUserEvents("U3");
        pushFirmEvents("F3");
        calls.none();
    }

    /** Job 4: trading-firm user; only route-internal events ("user&..."), in blocks of the size asked for. */
    @Test
    void tradingFirmUserGetsRouteInternalEventsOnly() throws Exception
    {
        GatedConsumer calls = new GatedConsumer();
        OrderStatusConsumerV2 callback = v2(calls);
        // Block size 2 is taken as asked.
        service.subscribeOrderStatusForTradingFirmUser("T4", "G4", callback, "CAS4", (short) 2);
        // An order update for user T4 is not route-internal, so it must not be delivered; the
        // first block holding fill 1 shows it was not.
        channel.acceptOrderUpdate(GROUPS, order("T4", "F0"));
        channel.acceptOrderFillReport(GROUPS, (short) 10, order("Z", "F0"), fill(1), "T4&G4");
        assertTrue(calls.entered.await(10, TimeUnit.SECONDS));
        // Three events queue behind the held fill; with block size 2 they leave as two then one.
        channel.acceptOrderBustReport(GROUPS, (short) 10, order("Z", "F0"), bust(2), "T4&G4");
        channel.acceptOrderBustReinstateReport(GROUPS, (short) 10, order("Z", "F0"), reinstate(3), "T4&G4");
        channel.acceptOrderFillReport(GROUPS, (short) 10, order("Z", "F0"), fill(4), "T4&G4");
        calls.open.countDown();
        assertEquals("8:1", block(calls));
        assertEquals("14:2 16:3", block(calls));
        assertEquals("8:4", block(calls));

        // After unsubscribing, route-internal events for T4&G4 reach nobody.
        service.unsubscribeOrderStatusForTradingFirmUser("T4", "G4", callback, "CAS4");
        channel.acceptOrderFillReport(GROUPS, (short) 10, order("Z", "F0"), fill(5), "T4&G4");
        channel.acceptOrderBustReport(GROUPS, (short) 10, order("Z", "F0"), bust(6), "T4&G4");
        channel.acceptOrderBustReinstateReport(GROUPS, (short) 10, order("Z", "F0"), reinstate(7), "T4&G4");
        calls.none();
    }

    /**
     * Job 5: each event reaches the user, firm or route channel the code names (status change 10 or
     * not; initiator plain, "...:firm:..." or "route&...") and the proxy calls the matching method.
     */
    @Test
    void eachEventReachesTheChannelsItIsRoutedTo() throws Exception
    {
        RecordingOrderConsumer user = new RecordingOrderConsumer();
        RecordingOrderConsumer firm = new RecordingOrderConsumer();
        RecordingOrderConsumer route = new RecordingOrderConsumer();
        OrderStatusConsumer userCallback = v1(user);
        OrderStatusConsumer firmCallback = v1(firm);
        OrderStatusConsumer routeCallback = v1(route);
        service.subscribeOrderStatus("U5", userCallback, "CAS5");
        service.subscribeOrderStatusForFirm(firm("F5"), firmCallback, "CAS5");
        // R5 subscribes as an ordinary user; events whose initiator is "R5&G" reach it.
        service.subscribeOrderStatus("R5", routeCallback, "CAS5");
        OrderStruct order = order("U5", "F5");
        // A plain user, the firm form "0:firm:X" and the route form "route&G" initiators.
        String[] initiators = {"U5", "0:F5:X", "R5&G"};
        for (String initiator : initiators)
        {
            // With status change 10 the initiator decides the channel: plain U5 sends all five to
            // the user, the firm form sends all five to the firm, and R5&G sends the new order and
            // cancel to the order's user but the fill, bust and reinstate to R5.
            channel.acceptNewOrder(GROUPS, (short) 10, order, initiator);
            channel.acceptCancelReport(GROUPS, (short) 10, order, cancels(), initiator);
            channel.acceptOrderFillReport(GROUPS, (short) 10, order, fill(1), initiator);
            channel.acceptOrderBustReport(GROUPS, (short) 10, order, bust(1), initiator);
            channel.acceptOrderBustReinstateReport(GROUPS, (short) 10, order, reinstate(1), initiator);
        }
        // With status change 3 and a plain initiator, the firm callback also gets each event, and
        // the user callback gets the fill, bust and reinstate twice each.
        channel.acceptNewOrder(GROUPS, (short) 3, order, "U5");
        channel.acceptCancelReport(GROUPS, (short) 3, order, cancels(), "U5");
        channel.acceptOrderFillReport(GROUPS, (short) 3, order, fill(2), "U5");
        channel.acceptOrderBustReport(GROUPS, (short) 3, order, bust(2), "U5");
        channel.acceptOrderBustReinstateReport(GROUPS, (short) 3, order, reinstate(2), "U5");
        // These events take no initiator; the firm callback gets the update, accepted-by-book and
        // orders events but not the status update or the exception.
        channel.acceptOrderUpdate(GROUPS, order);
        channel.acceptOrderStatusUpdate(routing(), order, (short) 4);
        channel.acceptOrderAcceptedByBook(GROUPS, order);
        channel.acceptOrders(GROUPS, "U5", firm("F5"), new OrderStruct[] {order});
        channel.acceptException(GROUPS, "U5", 7, "bad");

        assertLinesMatch(List.of("acceptNewOrder U5 10 U5", "acceptCancelReport U5 10 U5 1",
                                 "acceptOrderFillReport U5 10 U5 1", "acceptOrderBustReport U5 10 U5",
                                 "acceptOrderBustReinstateReport U5 10 U5",
                                 "acceptNewOrder U5 10 R5&G", "acceptCancelReport U5 10 R5&G 1",
                                 "acceptNewOrder U5 3 U5", "acceptCancelReport U5 3 U5 1",
                                 "acceptOrderFillReport U5 3 U5 2", "acceptOrderFillReport U5 3 U5 2",
                                 "acceptOrderBustReport U5 3 U5", "acceptOrderBustReport U5 3 U5",
                                 "acceptOrderBustReinstateReport U5 3 U5", "acceptOrderBustReinstateReport U5 3 U5",
                                 "acceptOrderUpdate U5", "acceptOrderStatusUpdate U5 4", "acceptOrderAcceptedByBook U5",
                                 "acceptOrders U5 F5 1", "acceptException U5 7 bad"),
                         next(user, 20));
        // 13 calls for the firm: 5 from the firm-form initiator, 5 with status change 3, and 3
        // without an initiator.
        assertLinesMatch(List.of("acceptNewOrder U5 10 0:F5:X", "acceptCancelReport U5 10 0:F5:X 1",
                                 "acceptOrderFillReport U5 10 0:F5:X 1", "acceptOrderBustReport U5 10 0:F5:X",
                                 "acceptOrderBustReinstateReport U5 10 0:F5:X",
                                 "acceptNewOrder U5 3 U5", "acceptCancelReport U5 3 U5 1",
                                 "acceptOrderFillReport U5 3 U5 2", "acceptOrderBustReport U5 3 U5",
                                 "acceptOrderBustReinstateReport U5 3 U5",
                                 "acceptOrderUpdate U5", "acceptOrderAcceptedByBook U5",
                                 "acceptOrders CBOEF5 F5 1"),                    // user id: the firm key's text
                         next(firm, 13));
        assertLinesMatch(List.of("acceptOrderFillReport U5 10 R5&G 1", "acceptOrderBustReport U5 10 R5&G",
                                 "acceptOrderBustReinstateReport U5 10 R5&G"),
                         next(route, 3));

        // nothing else came: each callback's next call is the marker pushed to it last
        channel.acceptException(GROUPS, "U5", 0, "end");
        // An order of user Z and firm F5 reaches only the firm callback, so it serves as the
        // firm's marker.
        channel.acceptOrderUpdate(GROUPS, order("Z", "F5"));
        channel.acceptException(GROUPS, "R5", 0, "end");
        assertEquals("acceptException U5 0 end", user.next());
        assertEquals("acceptOrderUpdate Z", firm.next());
        assertEquals("acceptException R5 0 end", route.next());
        service.unsubscribeOrderStatus("U5", userCallback, "CAS5");
        service.unsubscribeOrderStatusForFirm(firm("F5"), firmCallback, "CAS5");
        service.unsubscribeOrderStatus("R5", routeCallback, "CAS5");
    }

    /** Job 6: acks and publish requests reach the back end with the class's groups; unknown class keys fail. */
    @Test
    void acksAndPublishRequestsReachTheBackEndWithTheClassGroups() throws Exception
    {
        String received;
        // Collects what the back end prints while the block runs.
        try (Printed out = new Printed())
        {
            // Class key 100 maps to groups [1, 2] and 200 to [3], as the expected lines show.
            service.ackOrderStatus(new OrderAcknowledgeStruct(100));
            service.ackOrderStatusV3(new OrderAcknowledgeStructV3(200));
            // A publish for a user reaches the back end as a status subscription for that user.
            service.publishOrderStatus("U6");
            service.publishOrderStatusByClass("U6", 100);
            received = out.text();
        }
        for (String line : new String[] {"ackOrderStatus groups:[1, 2] classKey:100", "ackOrderStatusV3 groups:[3] classKey:200",
                                         "subscribeOrderStatus user:U6",
                                         "publishUnackedOrderStatus groups:[1, 2] classKey:100 user:U6"})
        {
            assertTrue(received.contains("OrderStatusAdminConsumerImpl: " + line), line);
        }
        // Class key 999 has no groups, so each call that needs a class's groups fails with a
        // validation error.
        assertThrows(DataValidationException.class, () -> service.ackOrderStatus(new OrderAcknowledgeStruct(999)));
        assertThrows(DataValidationException.class, () -> service.ackOrderStatusV3(new OrderAcknowledgeStructV3(999)));
        assertThrows(DataValidationException.class, () -> service.publishOrderStatusByClass("U6", 999));
    }

    /** Job 7: a callback that stops answering loses all its user subscriptions and SMS registrations. */
    @Test
    void callbackThatStopsAnsweringIsDroppedAndItsUsersDeregistered() throws Exception
    {
        OrderStatusConsumerPOATie servant = new OrderStatusConsumerPOATie(new RecordingOrderConsumer());
        OrderStatusConsumer callback = OrderStatusConsumerHelper.narrow(CasFixture.activate(servant));
        service.subscribeOrderStatus("U7A", callback, "CAS7");
        service.subscribeOrderStatus("U7B", callback, "CAS7");
        // After deactivation, calls to this callback fail.
        CasFixture.deactivate(servant);
        // One event for U7A makes the delivery fail; both users on the dead callback must then be
        // dropped.
        channel.acceptOrderUpdate(GROUPS, order("U7A", "F0"));
        // Deregistration may come after the push returns, so the state is polled.
        awaitDeregistered("U7A");
        awaitDeregistered("U7B");

        // the CAS subscribes again with a new callback: a first subscription, not a second
        RecordingOrderConsumer calls = new RecordingOrderConsumer();
        OrderStatusConsumer newCallback = v1(calls);
        // A new callback starts from a count of 1: one unsubscribe deregisters U7B.
        service.subscribeOrderStatus("U7B", newCallback, "CAS7");
        assertTrue(registered("U7B"));
        channel.acceptOrderUpdate(GROUPS, order("U7B", "F0"));
        assertEquals("acceptOrderUpdate U7B", calls.next());
        service.unsubscribeOrderStatus("U7B", newCallback, "CAS7");
        assertFalse(registered("U7B"));
    }

    /** Job 8: the SMS reports a CAS failed (or all): its subscriptions go and its users are deregistered. */
    @Test
    void failedCasLosesItsSubscriptionsAndUsers() throws Exception
    {
        OrderStatusConsumerPOATie servant = new OrderStatusConsumerPOATie(new RecordingOrderConsumer());
        OrderStatusConsumer callback = OrderStatusConsumerHelper.narrow(CasFixture.activate(servant));
        RecordingOrderConsumer otherCalls = new RecordingOrderConsumer();
        service.subscribeOrderStatus("U8", callback, "CAS8");
        service.subscribeOrderStatusForFirm(firm("F8"), callback, "CAS8");
        // Another CAS with its own user, which the failure of CAS8 must not touch.
        service.subscribeOrderStatus("U8O", v1(otherCalls), "CAS8O");
        CasFixture.deactivate(servant);                             // the CAS process is gone
        // The user of the failed CAS is deregistered by the time this returns; the other CAS's
        // user stays.
        CasFixture.sms().reportComponentFailed("CAS8");
        assertFalse(registered("U8"));
        assertTrue(registered("U8O"));

        // CAS8 restarts and subscribes afresh
        RecordingOrderConsumer calls = new RecordingOrderConsumer();
        OrderStatusConsumer newCallback = v1(calls);
        service.subscribeOrderStatus("U8", newCallback, "CAS8");
        service.subscribeOrderStatusForFirm(firm("F8"), newCallback, "CAS8");
        assertTrue(registered("U8"));
        // Order of user U8O in firm F8: it reaches the new firm subscription of CAS8 and the user
        // subscription of CAS8O.
        channel.acceptOrderUpdate(GROUPS, order("U8O", "F8"));
        assertEquals("acceptOrderUpdate U8O", calls.next());         // through the firm
        assertEquals("acceptOrderUpdate U8O", otherCalls.next());    // the other CAS kept its user

        // The service home's find() returns an object that also takes SMS component notices, so it
        // is cast to call them directly.
        SessionManagementServiceComponentConsumer smsConsumer = (SessionManagementServiceComponentConsumer)
            ((OrderStatusSubscriptionServiceHome) HomeFactory.getInstance().findHome("OrderStatusSubscriptionServiceHome")).find();
        // Every CAS counts as failed, so the other CAS's user is deregistered as well.
        smsConsumer.allRegisteredComponentsFailed();
        assertFalse(registered("U8") || registered("U8O"));
        service.subscribeOrderStatus("U8", newCallback, "CAS8");
        // Not-master also drops the fresh subscription and its registration.
        smsConsumer.allRegisteredComponentsNotMaster();
        assertFalse(registered("U8"));
        // No call follows, so the firm subscription of CAS8 is gone too.
        channel.acceptOrderUpdate(GROUPS, order("U8", "F8"));
        calls.none();
    }

    /** A V2 callback whose first acceptOrderStatus call waits until opened, so that events queue up. */
    private static class GatedConsumer extends RecordingOrderConsumer
    {
        /**
         * Counted down by the first call; later counts change nothing.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        /**
         * Counted down by the test to let the held call go on.
         */
        final CountDownLatch open = new CountDownLatch(1);

        @Override
        public void acceptOrderStatus(BlockedOrderStatus[] orderStatus)
        {
            entered.countDown();
            try
            {
                // The wait is bounded, so a test that never opens the gate still moves on after 10
                // seconds.
                open.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
            }
            // Records the block after the wait, so it is seen only once the gate opens.
            super.acceptOrderStatus(orderStatus);
        }
    }

    /** One event for each channel key of a user subscription: user keys, then route keys ("user&G"). */
    private static void pushUserEvents(String user)
    {
        OrderStruct order = order(user, "F0");
        // Plain user key with status change 10.
        channel.acceptNewOrder(GROUPS, (short) 10, order, user);
        channel.acceptOrderUpdate(GROUPS, order);
        channel.acceptOrderStatusUpdate(routing(), order, (short) 42);
        channel.acceptCancelReport(GROUPS, (short) 10, order, cancels(), user);
        channel.acceptOrderFillReport(GROUPS, (short) 10, order, fill(60), user);
        // Route keys: initiator "user&G" on orders of user Z, so only the route key can carry them
        // to the user subscription.
        channel.acceptOrderFillReport(GROUPS, (short) 10, order("Z", "F0"), fill(62), user + "&G");
        channel.acceptOrderAcceptedByBook(GROUPS, order);
        channel.acceptOrders(GROUPS, user, firm("F0"), new OrderStruct[] {order});
        channel.acceptException(GROUPS, user, 90, "e90");
        channel.acceptOrderBustReport(GROUPS, (short) 10, order, bust(91), user);
        channel.acceptOrderBustReport(GROUPS, (short) 10, order("Z", "F0"), bust(95), user + "&G");
        channel.acceptOrderBustReinstateReport(GROUPS, (short) 10, order, reinstate(93), user);
        channel.acceptOrderBustReinstateReport(GROUPS, (short) 10, order("Z", "F0"), reinstate(96), user + "&G");
    }

    /** One event for each channel key of a firm subscription (orders of user "Z"). */
    private static void pushFirmEvents(String firm)
    {
        OrderStruct order = order("Z", firm);
        // The firm form of initiator, which the firm key picks up.
        String giveUp = "0:" + firm + ":X";
        channel.acceptNewOrder(GROUPS, (short) 10, order, giveUp);
        channel.acceptOrderUpdate(GROUPS, order);
        channel.acceptCancelReport(GROUPS, (short) 10, order, cancels(), giveUp);
        channel.acceptOrderFillReport(GROUPS, (short) 10, order, fill(61), giveUp);
        channel.acceptOrderAcceptedByBook(GROUPS, order);
        // The orders event is routed by the firm passed with it.
        channel.acceptOrders(GROUPS, "Z", firm(firm), new OrderStruct[] {order});
        channel.acceptOrderBustReport(GROUPS, (short) 10, order, bust(92), giveUp);
        channel.acceptOrderBustReinstateReport(GROUPS, (short) 10, order, reinstate(94), giveUp);
    }

    /** The next acceptOrderStatus block, as "type:detail" per entry, read from each entry's Any. */
    private static String block(RecordingOrderConsumer calls) throws InterruptedException
    {
        // Consumes the recorded call text, then takes the block array recorded for that call.
        calls.next();
        return Stream.of(calls.blocks.poll()).map(OrderStatusSubscriptionServiceJobsTest::entry).collect(Collectors.joining(" "));
    }

    private static String entry(BlockedOrderStatus status)
    {
        // The Any holds a different struct for each status type, so the type selects the helper
        // used to read it.
        Any any = status.statusData;
        String detail = switch (status.statusType)
        {
            // Order struct types give the order's user id; fill, bust and reinstate types give the
            // first report's quantity; the exception gives its description; the status update
            // gives its change.
            case 1, 2, 3, 4, 9, 10 -> GroupOrderStructHelper.extract(any).orderData.userId;
            case 5, 6 -> GroupOrderCancelReportStructHelper.extract(any).orderData.userId;
            case 7, 8 -> "" + GroupOrderFillReportStructHelper.extract(any).fillReports[0].tradedQuantity;
            case 11, 12 -> GroupOrderSequenceStructHelper.extract(any).orders[0].userId;
            case 13, 14 -> "" + GroupOrderBustStructHelper.extract(any).bustReports[0].bustedQuantity;
            case 15, 16 -> "" + GroupOrderBustReinstateStructHelper.extract(any).bustReinstateReport.bustedQuantity;
            case 17 -> GroupOrderQueryExceptionStructHelper.extract(any).description;
            case 18 -> "" + GroupOrderStatusUpdateStructHelper.extract(any).statusChange;
            // An unexpected type shows as "?" and so fails the comparison.
            default -> "?";
        };
        return status.statusType + ":" + detail;
    }

    private static List<String> next(RecordingOrderConsumer calls, int count) throws InterruptedException
    {
        List<String> received = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            // Each next() call takes one recorded call, in arrival order.
            received.add(calls.next());
        }
        return received;
    }

    private static OrderStatusConsumer v1(RecordingOrderConsumer calls) throws Exception
    {
        return OrderStatusConsumerHelper.narrow(CasFixture.activate(new OrderStatusConsumerPOATie(calls)));
    }

    private static OrderStatusConsumerV2 v2(RecordingOrderConsumer calls) throws Exception
    {
        return OrderStatusConsumerV2Helper.narrow(CasFixture.activate(new OrderStatusConsumerV2POATie(calls)));
    }

    private static boolean registered(String user)
    {
        // Type 0 is the order registration, checked for the fixture's front-end source.
        return CasFixture.sms().isRegistered(user, (short) 0, CasFixture.feSource());
    }

    private static void awaitDeregistered(String user) throws InterruptedException
    {
        // Up to 100 checks 100 ms apart, about 10 seconds in all.
        for (int i = 0; i < 100 && registered(user); i++)
        {
            Thread.sleep(100);
        }
        assertFalse(registered(user), user);
    }

    private static ExchangeFirmStruct firm(String firmNumber)
    {
        return new ExchangeFirmStruct("CBOE", firmNumber);
    }

    private static OrderStruct order(String user, String firmNumber)
    {
        // Every order shares the same id numbers; only the firm number and user differ.
        return new OrderStruct(new OrderIdStruct(firm(firmNumber), "BR", 7, 1, 2), user);
    }

    private static RoutingParameterStruct routing()
    {
        return new RoutingParameterStruct(GROUPS, "W_MAIN", 100, (short) 0);
    }

    private static CancelReportStruct[] cancels()
    {
        DateTimeStruct sent = new DateTimeStruct(new DateStruct((byte) 1, (byte) 2, (short) 2024), new TimeStruct((byte) 9, (byte) 30, (byte) 0, (byte) 0));
        // One cancel report, for an order of user Z in firm F0; expected cancel lines end with its
        // count of 1.
        return new CancelReportStruct[] {new CancelReportStruct(order("Z", "F0").orderId, sent, 1, (short) 1, (short) 1, 5, "W_MAIN",
                                                                 1, 0, 0, "ORS", 1, "C1")};
    }

    private static FilledReportStruct[] fill(int quantity)
    {
        return new FilledReportStruct[] {new FilledReportStruct(quantity)};
    }

    private static BustReportStruct[] bust(int quantity)
    {
        return new BustReportStruct[] {new BustReportStruct(quantity)};
    }

    private static BustReinstateReportStruct reinstate(int quantity)
    {
        return new BustReinstateReportStruct(quantity);
    }
}
