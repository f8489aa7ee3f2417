/*
 * An immutable pair of routing-group ids and an order array, built once and read through getters;
 * the final fields keep both references fixed after construction.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiOrder.OrderStruct;

/** Holds a sequence of orders for a group of routing groups. */
public class GroupOrderStructSequenceContainer
{
    private final int[] groups;
    private final OrderStruct[] orderStructSequence;

    /**
     * Both arrays are kept as passed, not copied, so the caller and every reader share them.
     */
    public GroupOrderStructSequenceContainer(int[] groups, OrderStruct[] orders)
    {
        this.groups = groups;
        this.orderStructSequence = orders;
    }

    public int[] getGroups()
    {
        return groups;
    }

    public OrderStruct[] getOrderStructSequence()
    {
        return orderStructSequence;
    }
}
