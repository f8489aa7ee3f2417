/*
 * Holds one fill report event: the routing groups, a status change code, the order with its fill
 * reports, and the event initiator. Each is returned unchanged, and unlike the cancel container it
 * carries no user id.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiOrder.FilledReportStruct;
import com.norrerex.idl.cmiOrder.OrderStruct;

/** Holds an order fill report event for a group of routing groups. */
public class GroupOrderIdFillReportContainer
{
    private final int[] groups;
    private final short statusChange;
    private final OrderStruct orderStruct;
    private final FilledReportStruct[] filledReportStruct;
    private final String eventInitiator;

    public GroupOrderIdFillReportContainer(int[] groups,
                                           short statusChange,
                                           OrderStruct order,
                                           FilledReportStruct[] filledOrders,
                                           String eventInitiator)
    {
        this.groups = groups;
        this.statusChange = statusChange;
        // The parameters order and filledOrders are stored under the names orderStruct and
        // filledReportStruct, which the getters use.
        this.orderStruct = order;
        // Both arrays are kept by reference without copying or null checks, so readers see
        // whatever the caller later writes into them.
        this.filledReportStruct = filledOrders;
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

    public FilledReportStruct[] getFilledReportStruct()
    {
        return filledReportStruct;
    }

    public String getEventInitiator()
    {
        return eventInitiator;
    }
}
