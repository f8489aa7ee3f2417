package com.norrerex.status.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrerex.idl.consumers.OrderStatusConsumerHelper;
import com.norrerex.idl.consumers.OrderStatusConsumerPOATie;
import com.norrerex.idl.consumers.QuoteStatusConsumerHelper;
import com.norrerex.idl.consumers.QuoteStatusConsumerPOATie;
import com.norrerex.testsupport.CasFixture;
import com.norrerex.testsupport.RecordingOrderConsumer;
import com.norrerex.testsupport.RecordingQuoteConsumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With spowRolloutInProgress=true (smsRollout.properties) every SMS registration is made a second
 * time with the rollout source.
 */
class SMSRegistrarRolloutTest
{
    @BeforeAll
    static void start() throws Exception
    {
        CasFixture.start("smsRollout.properties");
    }

    @Test
    void subscribedUsersAreRegisteredAgainWithTheRolloutSource() throws Exception
    {
        CasFixture.orderService().subscribeOrderStatus("R5", OrderStatusConsumerHelper.narrow(
            CasFixture.activate(new OrderStatusConsumerPOATie(new RecordingOrderConsumer()))), "CAS5");
        CasFixture.quoteService().subscribeQuoteStatus("R5", QuoteStatusConsumerHelper.narrow(
            CasFixture.activate(new QuoteStatusConsumerPOATie(new RecordingQuoteConsumer()))), "CAS5");
        // Type 0 is order status and type 1 is quote status.
        for (short type = 0; type <= 1; type++)
        {
            assertTrue(CasFixture.sms().isRegistered("R5", type, CasFixture.feSource()));
            // The rollout source in smsRollout.properties makes the second registration appear
            // under the process name followed by "BOGUS".
            assertTrue(CasFixture.sms().isRegistered("R5", type, CasFixture.feSource() + "BOGUS"));
        }
    }
}
