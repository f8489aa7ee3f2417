/*
 * Pairs one order with the cancel reports that belong to it, fixed at construction; unlike the
 * group containers beside it, it carries no routing groups or event initiator.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.cmiOrder.CancelReportStruct;
import com.norrerex.idl.cmiOrder.OrderStruct;

/** Holds an order with its cancel reports. */
public class OrderIdCancelReportContainer
{
    private final OrderStruct orderStruct;
    private final CancelReportStruct[] cancelReportStruct;

    /**
     * The report array is stored as passed, without a copy.
     */
    public OrderIdCancelReportContainer(OrderStruct order, CancelReportStruct[] cancelReports)
    {
        this.orderStruct = order;
        this.cancelReportStruct = cancelReports;
    }

    public OrderStruct getOrderStruct()
    {
        return orderStruct;
    }

    public CancelReportStruct[] getCancelReportStruct()
    {
        return cancelReportStruct;
    }
}
