/*
 * Implements the V1 and V2 quote status callbacks for tests by handing the inherited add one
 * space-separated line per call: the method name, the user id and, depending on the callback, the
 * quote key, status change, reason and event initiator. Quote key arrays and the sequence map are
 * written with Arrays.toString, while arrays of quotes or reports are reduced to their lengths or
 * left out. Groups and routing parameters are never recorded.
 */
package com.norrerex.testsupport;

import com.norrerex.idl.cmiOrder.BustReportStruct;
import com.norrerex.idl.cmiOrder.FilledReportStruct;
import com.norrerex.idl.cmiQuote.QuoteStruct;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2Operations;
import com.norrerex.idl.quote.GroupQuoteBustReportStruct;
import com.norrerex.idl.quote.GroupQuoteBustReportV3Struct;
import com.norrerex.idl.quote.GroupQuoteDeleteReportStruct;
import com.norrerex.idl.quote.GroupQuoteDeleteReportV2Struct;
import com.norrerex.idl.quote.GroupQuoteDeleteReportV3Struct;
import com.norrerex.idl.quote.GroupQuoteFillReportStruct;
import com.norrerex.idl.quote.GroupQuoteFillReportV3Struct;
import com.norrerex.idl.quote.GroupQuoteStatusUpdateStruct;
import com.norrerex.idl.quote.QuoteInfoStruct;
import com.norrerex.idl.util.RoutingParameterStruct;

import java.util.Arrays;

/**
 * A CAS's quote status callback: records each call as "method user detail".
 * Serve it as V1 with QuoteStatusConsumerPOATie, as V2 with QuoteStatusConsumerV2POATie.
 */
public class RecordingQuoteConsumer extends Calls implements QuoteStatusConsumerV2Operations
{
    public void acceptQuoteFillReport(int[] groups, QuoteInfoStruct quoteInfo, short statusChange,
                                      FilledReportStruct[] filledQuotes, String eventInitiator)
    {
        // The fill reports themselves are not recorded, only the quote info and call arguments.
        add("acceptQuoteFillReport " + quoteInfo.userId + " " + quoteInfo.quoteKey + " " + statusChange + " " + eventInitiator);
    }

    public void acceptQuoteDeleteReport(int[] groups, String userId, int[] quoteKeys, short reason, String eventInitiator)
    {
        // Example: user "u1", keys {7, 8}, reason 2 and initiator "cas1" give
        // "acceptQuoteDeleteReport u1 [7, 8] 2 cas1".
        add("acceptQuoteDeleteReport " + userId + " " + Arrays.toString(quoteKeys) + " " + reason + " " + eventInitiator);
    }

    public void acceptQuoteDeleteReportV2(int[] groups, String userId, QuoteStruct[] quotes, short reason, String eventInitiator)
    {
        // Only the number of deleted quotes is recorded, not their keys.
        add("acceptQuoteDeleteReportV2 " + userId + " " + quotes.length + " " + reason + " " + eventInitiator);
    }

    public void acceptQuoteBustReport(int[] groups, QuoteInfoStruct quoteInfo, short statusChange,
                                      BustReportStruct[] bustedQuotingInfo, String eventInitiator)
    {
        add("acceptQuoteBustReport " + quoteInfo.userId + " " + quoteInfo.quoteKey + " " + statusChange + " " + eventInitiator);
    }

    public void acceptQuoteStatusUpdate(RoutingParameterStruct routingParameters, QuoteStruct fullQuote, short statusChange)
    {
        // The user id and quote key come from the full quote, since this callback has no separate
        // user argument.
        add("acceptQuoteStatusUpdate " + fullQuote.userId + " " + fullQuote.quoteKey + " " + statusChange);
    }

    public void acceptQuoteStatus(short[] seqmap, GroupQuoteFillReportStruct[] fillReports,
                                  GroupQuoteFillReportV3Struct[] fillReportsV3, GroupQuoteDeleteReportStruct[] deleteReports,
                                  GroupQuoteDeleteReportV2Struct[] deleteReportsV2, GroupQuoteDeleteReportV3Struct[] deleteReportsV3,
                                  GroupQuoteBustReportStruct[] bustReports, GroupQuoteBustReportV3Struct[] bustReportsV3,
                                  GroupQuoteStatusUpdateStruct[] statusUpdates)
    {
        // The V3 fill, delete and bust arrays are not counted; the other five arrays are
        // dereferenced for length. Example: seqmap {1, 2} with one fill report and all other
        // arrays empty gives "acceptQuoteStatus [1, 2] fills=1 deletes=0 deletesV2=0 busts=0
        // updates=0".
        add("acceptQuoteStatus " + Arrays.toString(seqmap) + " fills=" + fillReports.length + " deletes=" + deleteReports.length
            + " deletesV2=" + deleteReportsV2.length + " busts=" + bustReports.length + " updates=" + statusUpdates.length);
    }
}
