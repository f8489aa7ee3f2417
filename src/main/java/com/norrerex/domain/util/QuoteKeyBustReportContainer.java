/*
 * Bundles one quote bust event for routing groups: the groups, the quote's info struct, a
 * status-change code, the bust reports and the event initiator. It mirrors
 * OrderIdBustStructContainer with a QuoteInfoStruct in place of the order, and like it fixes all
 * fields in the constructor.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiOrder.BustReportStruct;
import com.norrerex.idl.quote.QuoteInfoStruct;

/** Holds a quote bust report for a group of routing groups. */
public class QuoteKeyBustReportContainer
{
    private final int[] groups;
    private final QuoteInfoStruct quoteInfoStruct;
    private final short statusChange;
    private final BustReportStruct[] bustReportStruct;
    private final String eventInitiator;

    /**
     * Stores the bustedQuotingInfo array as the bustReportStruct field, sharing it with the caller
     * rather than copying it.
     */
    public QuoteKeyBustReportContainer(int[] groups,
                                       QuoteInfoStruct quoteInfo,
                                       short statusChange,
                                       BustReportStruct[] bustedQuotingInfo,
                                       String eventInitiator)
    {
        this.groups = groups;
        this.quoteInfoStruct = quoteInfo;
        this.statusChange = statusChange;
        this.bustReportStruct = bustedQuotingInfo;
        this.eventInitiator = eventInitiator;
    }

    public int[] getGroups()
    {
        return groups;
    }

    public QuoteInfoStruct getQuoteInfoStruct()
    {
        return quoteInfoStruct;
    }

    public short getStatusChange()
    {
        return statusChange;
    }

    public BustReportStruct[] getBustReportStruct()
    {
        return bustReportStruct;
    }

    public String getEventInitiator()
    {
        return eventInitiator;
    }
}
