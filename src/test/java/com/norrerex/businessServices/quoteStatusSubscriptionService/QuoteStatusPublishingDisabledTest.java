/*
 * Starts the CAS fixture from a properties file that turns status publishing off, then sends quote
 * status updates between other quote events and infers from the order of recorded callbacks that
 * each update was dropped. Its event constants, callback activators and gated consumer come from
 * QuoteStatusSubscriptionServiceJobsTest.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService;

import static com.norrerex.businessServices.quoteStatusSubscriptionService.QuoteStatusSubscriptionServiceJobsTest.GROUPS;
import static com.norrerex.businessServices.quoteStatusSubscriptionService.QuoteStatusSubscriptionServiceJobsTest.ROUTING;
import static com.norrerex.businessServices.quoteStatusSubscriptionService.QuoteStatusSubscriptionServiceJobsTest.v1;
import static com.norrerex.businessServices.quoteStatusSubscriptionService.QuoteStatusSubscriptionServiceJobsTest.v2;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norrerex.businessServices.quoteStatusSubscriptionService.QuoteStatusSubscriptionServiceJobsTest.GatedQuoteConsumer;
import com.norrerex.idl.businessServices.QuoteStatusSubscriptionService;
import com.norrerex.idl.cmiQuote.QuoteStruct;
import com.norrerex.idl.events.QuoteStatusEventConsumer;
import com.norrerex.testsupport.CasFixture;
import com.norrerex.testsupport.RecordingQuoteConsumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With disableNewAPIEnvStatusPublishing=true, quote status updates reach neither V1 nor blocked V2 callbacks.
 */
class QuoteStatusPublishingDisabledTest
{
    @BeforeAll
    static void start() throws Exception
    {
        CasFixture.start("quoteStatusPublishingDisabled.properties");
    }

    @Test
    void statusUpdatesAreLeftOut() throws Exception
    {
        QuoteStatusSubscriptionService service = CasFixture.quoteService();
        QuoteStatusEventConsumer channel = CasFixture.quoteChannel();
        RecordingQuoteConsumer plain = new RecordingQuoteConsumer();
        service.subscribeQuoteStatus("D1U", v1(plain), "D1CAS");
        channel.acceptQuoteStatusUpdate(ROUTING, new QuoteStruct(1, "D1U"), (short) 3);
        channel.acceptQuoteDeleteReport(GROUPS, "D1U", new int[] {2}, (short) 1, "D1U");
        // The update was sent before the delete, so the delete report being the first recorded
        // call shows the update never reached the V1 callback.
        assertEquals("acceptQuoteDeleteReport D1U [2] 1 D1U", plain.next());

        GatedQuoteConsumer blocked = new GatedQuoteConsumer();
        service.subscribeQuoteStatusV2("D2U", v2(blocked), "D1CAS", (short) 0);
        // This delete becomes the first block and holds the gated consumer, so the update and
        // delete sent next queue up behind it.
        channel.acceptQuoteDeleteReport(GROUPS, "D2U", new int[] {3}, (short) 1, "D2U");
        assertEquals("acceptQuoteStatus [3000] fills=0 deletes=1 deletesV2=0 busts=0 updates=0", blocked.next());
        channel.acceptQuoteStatusUpdate(ROUTING, new QuoteStruct(4, "D2U"), (short) 3);
        channel.acceptQuoteDeleteReport(GROUPS, "D2U", new int[] {5}, (short) 1, "D2U");
        blocked.gate.countDown();
        // The released block has one delete and no update, so the queued status update was left
        // out rather than delivered late.
        assertEquals("acceptQuoteStatus [3000] fills=0 deletes=1 deletesV2=0 busts=0 updates=0", blocked.next());
    }
}
