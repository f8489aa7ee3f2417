/*
 * Bundles one quote fill event for routing groups: the groups, the quote's info struct, a
 * status-change code, the fill reports and the event initiator. It has the same shape as
 * QuoteKeyBustReportContainer, with FilledReportStruct in place of BustReportStruct, and all
 * fields are final.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiOrder.FilledReportStruct;
import com.norrerex.idl.quote.QuoteInfoStruct;

/** Holds a quote fill report for a group of routing groups. */
public class QuoteKeyFillReportContainer
{
    private final int[] groups;
    private final QuoteInfoStruct quoteInfoStruct;
    private final short statusChange;
    private final FilledReportStruct[] filledReportStruct;
    private final String eventInitiator;

    /**
     * The filledQuotes array becomes filledReportStruct as is; readers and the caller share the
     * same array.
     */
    public QuoteKeyFillReportContainer(int[] groups,
                                       QuoteInfoStruct quoteInfo,
                                       short statusChange,
                                       FilledReportStruct[] filledQuotes,
                                       String eventInitiator)
    {
        this.groups = groups;
        this.quoteInfoStruct = quoteInfo;
        this.statusChange = statusChange;
        this.filledReportStruct = filledQuotes;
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

    public FilledReportStruct[] getFilledReportStruct()
    {
        return filledReportStruct;
    }

    public String getEventInitiator()
    {
        return eventInitiator;
    }
}
