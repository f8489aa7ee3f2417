/*
 * Bundles a cancel of whole quote structs for routing groups with a cancel reason code and the
 * initiator, set once and read through getters.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiQuote.QuoteStruct;

/** Holds a quote cancel report (by quote structs) for a group of routing groups. */
public class QuoteCancelReportContainer
{
    private final int[] groups;
    private final QuoteStruct[] quotes;
    private final short cancelReason;
    private final String eventInitiator;

    /**
     * The reason parameter becomes the cancelReason field; both arrays are kept as passed, not
     * copied.
     */
    public QuoteCancelReportContainer(int[] groups, QuoteStruct[] quotes, short reason, String eventInitiator)
    {
        this.groups = groups;
        this.quotes = quotes;
        this.cancelReason = reason;
        this.eventInitiator = eventInitiator;
    }

    public int[] getGroups()
    {
        return groups;
    }

    public QuoteStruct[] getQuotes()
    {
        return quotes;
    }

    public short getCancelReason()
    {
        return cancelReason;
    }

    public String getEventInitiator()
    {
        return eventInitiator;
    }
}
