// Stand-in for the quote back end (quote status admin events): logs each ack and
// publish request with what it received.
package com.norrerex.stubs;

import com.norrerex.idl.quote.QuoteAcknowledgeStruct;
import com.norrerex.idl.quote.QuoteAcknowledgeStructV3;
import com.norrerex.idl.util.RoutingParameterStruct;
import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.internalEvents.QuoteStatusAdminConsumer;
import com.norrerex.interfaces.internalEvents.QuoteStatusAdminConsumerHome;

import java.util.Arrays;

public class QuoteStatusAdminConsumerHomeImpl extends BOHome implements QuoteStatusAdminConsumerHome
{
    private final QuoteStatusAdminConsumer quoteStatusAdminConsumer = new QuoteStatusAdminConsumerImpl();

    public QuoteStatusAdminConsumer find()
    {
        return quoteStatusAdminConsumer;
    }

    private static class QuoteStatusAdminConsumerImpl implements QuoteStatusAdminConsumer
    {
        public void ackQuoteStatus(int[] groups, QuoteAcknowledgeStruct quoteAck)
        {
            Log.information(this, "ackQuoteStatus groups:" + Arrays.toString(groups) +
                " classKey:" + quoteAck.classKey);
        }

        public void ackQuoteStatusV3(RoutingParameterStruct routing, QuoteAcknowledgeStructV3 quoteAck)
        {
            Log.information(this, "ackQuoteStatusV3 groups:" + Arrays.toString(routing.groups) +
                " classKey:" + quoteAck.classKey);
        }

        public void publishUnackedQuoteStatus(RoutingParameterStruct routing, String userId)
        {
            Log.information(this, "publishUnackedQuoteStatus groups:" + Arrays.toString(routing.groups) +
                " classKey:" + routing.classKey + " user:" + userId);
        }

        public void subscribeQuoteStatus(String userId)
        {
            Log.information(this, "subscribeQuoteStatus user:" + userId);
        }
    }
}
