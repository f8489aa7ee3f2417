/*
 * Bundles one bust event of an order: the routing groups it goes to, a status-change code, the
 * order, its bust reports and who started the event. Every value is set once in the constructor
 * and only read afterwards through the getters.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiOrder.BustReportStruct;
import com.norrerex.idl.cmiOrder.OrderStruct;

/** Holds an order bust report event for a group of routing groups. */
public class OrderIdBustStructContainer
{
    private final int[] groups;
    private final short statusChange;
    private final OrderStruct orderStruct;
    private final BustReportStruct[] bustReportStruct;
    private final String eventInitiator;

    /**
     * Stores every argument as given, with no null checks and no copies of the group or bust
     * report arrays, so both stay shared with the caller.
     */
    public OrderIdBustStructContainer(int[] groups,
                                      short statusChange,
                                      OrderStruct order,
                                      BustReportStruct[] bustedData,
                                      String eventInitiator)
    {
        this.groups = groups;
        this.statusChange = statusChange;
        this.orderStruct = order;
        this.bustReportStruct = bustedData;
        this.eventInitiator = eventInitiator;
    }

    public int[] getGroups()
    {
        return groups;
    }

    public short getStatusChange()
    {
        return statusChange;
    }

    public OrderStruct getOrderStruct()
    {
        return orderStruct;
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
