/*
 * The quote counterpart of RoutingGroupOrderStructContainer: a quote struct and a status-change
 * code tied to a routing parameter struct, all fixed at construction and read through getters.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiQuote.QuoteStruct;
import com.norrerex.idl.util.RoutingParameterStruct;

/** Holds a quote status update with its routing parameters. */
public class RoutingGroupQuoteContainer
{
    private final RoutingParameterStruct routingParameters;
    private final QuoteStruct quoteStruct;
    private final short statusChange;

    /**
     * Like the order version, the status change comes last among the arguments; nothing is checked
     * for null.
     */
    public RoutingGroupQuoteContainer(RoutingParameterStruct routingParameters,
                                      QuoteStruct quote,
                                      short statusChange)
    {
        this.routingParameters = routingParameters;
        this.quoteStruct = quote;
        this.statusChange = statusChange;
    }

    public RoutingParameterStruct getRoutingParameters()
    {
        return routingParameters;
    }

    public QuoteStruct getQuoteStruct()
    {
        return quoteStruct;
    }

    public short getStatusChange()
    {
        return statusChange;
    }
}
