package com.norrerex.domain.util;

import com.norrerex.idl.order.BlockedOrderStatus;

/** Holds a block of order statuses delivered together to a V2 consumer. */
public class BlockedOrderStatusContainer
{
    private final BlockedOrderStatus[] blockedOrderStatus;

    public BlockedOrderStatusContainer(BlockedOrderStatus[] blockedOrderStatus)
    {
        this.blockedOrderStatus = blockedOrderStatus;
    }

    public BlockedOrderStatus[] getBlockedOrderStatus()
    {
        return blockedOrderStatus;
    }
}
