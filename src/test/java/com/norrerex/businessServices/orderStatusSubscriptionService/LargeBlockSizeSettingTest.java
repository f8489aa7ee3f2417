/*
 * Starts the server from largeBlockSizes.properties and checks that V2 order and quote
 * subscriptions asking for block size 0 still get their events as block calls. A callback is
 * activated in the test for each, one event for user B1U in group 1 is pushed into each back-end
 * channel, and the next call recorded by the callback is compared with its expected text.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norrerex.idl.cmiOrder.FilledReportStruct;
import com.norrerex.idl.cmiOrder.OrderIdStruct;
import com.norrerex.idl.cmiOrder.OrderStruct;
import com.norrerex.idl.cmiUser.ExchangeFirmStruct;
import com.norrerex.idl.consumers.OrderStatusConsumerV2Helper;
import com.norrerex.idl.consumers.OrderStatusConsumerV2POATie;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2Helper;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2POATie;
import com.norrerex.idl.quote.QuoteInfoStruct;
import com.norrerex.testsupport.CasFixture;
import com.norrerex.testsupport.RecordingOrderConsumer;
import com.norrerex.testsupport.RecordingQuoteConsumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Block sizes set above 32767 are taken as they are: V2 subscriptions that ask for block size 0 get blocks.
 */
class LargeBlockSizeSettingTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // Every test in the class shares the server started from this properties file, which holds
        // the block size settings under test.
        CasFixture.start("largeBlockSizes.properties");
    }

    @Test
    void subscriptionsWithTheConfiguredBlockSizeGetBlocks() throws Exception
    {
        RecordingOrderConsumer orders = new RecordingOrderConsumer();
        // Block size 0 leaves the size to the configured setting, so this subscription runs on the
        // large value.
        CasFixture.orderService().subscribeOrderStatusV2("B1U", OrderStatusConsumerV2Helper.narrow(
            CasFixture.activate(new OrderStatusConsumerV2POATie(orders))), "B1CAS", (short) 0);
        ExchangeFirmStruct firm = new ExchangeFirmStruct("CBOE", "B1F");
        // An order of user B1U in group 1, so it reaches the user subscription just made.
        CasFixture.orderChannel().acceptOrderUpdate(new int[] {1}, new OrderStruct(new OrderIdStruct(firm, "BR", 7, 1, 2), "B1U"));
        assertEquals("acceptOrderStatus 1", orders.next());

        RecordingQuoteConsumer quotes = new RecordingQuoteConsumer();
        CasFixture.quoteService().subscribeQuoteStatusV2("B1U", QuoteStatusConsumerV2Helper.narrow(
            CasFixture.activate(new QuoteStatusConsumerV2POATie(quotes))), "B1CAS", (short) 0);
        // A fill report for user B1U; the quote callback should see it as one acceptQuoteStatus
        // call holding one fill and no deletes, busts or updates.
        CasFixture.quoteChannel().acceptQuoteFillReport(new int[] {1}, new QuoteInfoStruct(firm, "B1U", 7, 1), (short) 10,
                                                        new FilledReportStruct[] {new FilledReportStruct(5)}, "B1U");
        assertEquals("acceptQuoteStatus [1000] fills=1 deletes=0 deletesV2=0 busts=0 updates=0", quotes.next());
    }
}
