/*
 * Bundles one bust-reinstate event of an order for delivery to routing groups: the groups, the
 * user, a status-change code, the order, a single reinstate report and the event initiator. All
 * six values are fixed by the constructor and read back unchanged through the getters.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiOrder.BustReinstateReportStruct;
import com.norrerex.idl.cmiOrder.OrderStruct;

/** Holds an order bust reinstate event for a group of routing groups. */
public class OrderIdReinstateStructContainer
{
    private final int[] groups;
    private final String userId;
    private final short statusChange;
    private final OrderStruct orderStruct;
    /**
     * One report here, not an array as in the bust containers.
     */
    private final BustReinstateReportStruct bustReinstateReportStruct;
    private final String eventInitiator;

    /**
     * Takes the values in field order and keeps them as given; the groups array is not copied, so
     * later changes the caller makes to it are seen through getGroups.
     */
    public OrderIdReinstateStructContainer(int[] groups,
                                           String userId,
                                           short statusChange,
                                           OrderStruct order,
                                           BustReinstateReportStruct data,
                                           String eventInitiator)
    {
        this.groups = groups;
        this.userId = userId;
        this.statusChange = statusChange;
        this.orderStruct = order;
        this.bustReinstateReportStruct = data;
        this.eventInitiator = eventInitiator;
    }

    public int[] getGroups()
    {
        return groups;
    }

    public String getUserId()
    {
        return userId;
    }

    public short getStatusChange()
    {
        return statusChange;
    }

    public OrderStruct getOrderStruct()
    {
        return orderStruct;
    }

    public BustReinstateReportStruct getBustReinstateReportStruct()
    {
        return bustReinstateReportStruct;
    }

    public String getEventInitiator()
    {
        return eventInitiator;
    }
}
