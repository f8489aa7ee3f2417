/*
 * Pairs an order and a status-change code with a routing parameter struct instead of an int array
 * of groups, so the routing target travels as one IDL struct. All three fields are fixed at
 * construction.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiOrder.OrderStruct;
import com.norrerex.idl.util.RoutingParameterStruct;

/** Holds an order status update with its routing parameters. */
public class RoutingGroupOrderStructContainer
{
    private final RoutingParameterStruct routingParameters;
    private final OrderStruct orderStruct;
    private final short statusChange;

    /**
     * The argument order puts the status change last, unlike the group containers where it comes
     * before the order.
     */
    public RoutingGroupOrderStructContainer(RoutingParameterStruct routingParameters,
                                            OrderStruct order,
                                            short statusChange)
    {
        this.routingParameters = routingParameters;
        this.orderStruct = order;
        this.statusChange = statusChange;
    }

    public RoutingParameterStruct getRoutingParameters()
    {
        return routingParameters;
    }

    public OrderStruct getOrderStruct()
    {
        return orderStruct;
    }

    public short getStatusChange()
    {
        return statusChange;
    }
}
