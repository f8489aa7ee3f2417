package com.norrerex.domain.util;

import com.norrerex.idl.cmiOrder.OrderStruct;

/** Holds an order event (new order, order update, accepted by book) for a group of routing groups. */
public class GroupOrderStructContainer
{
    private final int[] groups;
    private final short statusChange;
    private final OrderStruct orderStruct;
    private final String eventInitiator;

    /** Form without a status change: the status change is set to 0. */
    public GroupOrderStructContainer(int[] groups, OrderStruct order, String eventInitiator)
    {
        this(groups, (short) 0, order, eventInitiator);
    }

    public GroupOrderStructContainer(int[] groups, short statusChange, OrderStruct order, String eventInitiator)
    {
        this.groups = groups;
        this.statusChange = statusChange;
        this.orderStruct = order;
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

    public String getEventInitiator()
    {
        return eventInitiator;
    }
}
