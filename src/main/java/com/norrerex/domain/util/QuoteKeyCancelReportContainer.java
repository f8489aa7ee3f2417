/*
 * Carries a quote cancel by key: plain int quote keys rather than quote structs, so it needs no
 * IDL imports, plus the groups, a cancel reason code and the initiator.
 */
package com.norrerex.domain.util;

/** Holds a quote cancel report (by quote keys) for a group of routing groups. */
public class QuoteKeyCancelReportContainer
{
    private final int[] groups;
    private final int[] quoteKeys;
    private final short cancelReason;
    private final String eventInitiator;

    /**
     * Both int arrays are stored as given, without copies.
     */
    public QuoteKeyCancelReportContainer(int[] groups, int[] quoteKeys, short reason, String eventInitiator)
    {
        this.groups = groups;
        this.quoteKeys = quoteKeys;
        this.cancelReason = reason;
        this.eventInitiator = eventInitiator;
    }

    public int[] getGroups()
    {
        return groups;
    }

    public int[] getQuoteKeys()
    {
        return quoteKeys;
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
