/*
 * Implements the V1 and V2 order status callbacks for tests by handing the inherited add one
 * space-separated line per call: the method name, then the user id and selected fields such as
 * status change, event initiator or a count. The groups and routing parameters are never put into
 * a line. acceptOrderStatus is the only callback that also keeps its argument, queuing each array
 * in blocks so a test can inspect the statuses themselves.
 */
package com.norrerex.testsupport;

import com.norrerex.idl.cmiOrder.BustReinstateReportStruct;
import com.norrerex.idl.cmiOrder.BustReportStruct;
import com.norrerex.idl.cmiOrder.CancelReportStruct;
import com.norrerex.idl.cmiOrder.FilledReportStruct;
import com.norrerex.idl.cmiOrder.OrderStruct;
import com.norrerex.idl.cmiUser.ExchangeFirmStruct;
import com.norrerex.idl.consumers.OrderStatusConsumerV2Operations;
import com.norrerex.idl.order.BlockedOrderStatus;
import com.norrerex.idl.util.RoutingParameterStruct;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A CAS's order status callback: records each call as "method user initiator/detail".
 * Serve it as V1 with OrderStatusConsumerPOATie, as V2 with OrderStatusConsumerV2POATie.
 */
public class RecordingOrderConsumer extends Calls implements OrderStatusConsumerV2Operations
{
    /** The blocks that acceptOrderStatus received. */
    public final BlockingQueue<BlockedOrderStatus[]> blocks = new LinkedBlockingQueue<>();

    public void acceptNewOrder(int[] groups, short statusChange, OrderStruct newOrder, String eventInitiator)
    {
        // Example: user id "u1", statusChange 3 and initiator "cas1" give "acceptNewOrder u1 3
        // cas1".
        add("acceptNewOrder " + newOrder.userId + " " + statusChange + " " + eventInitiator);
    }

    public void acceptOrderUpdate(int[] groups, OrderStruct updatedOrder)
    {
        add("acceptOrderUpdate " + updatedOrder.userId);
    }

    public void acceptOrderStatusUpdate(RoutingParameterStruct routingParameters, OrderStruct updatedOrder, short statusChange)
    {
        // Unlike most callbacks here, this line has no event initiator because the call carries
        // none.
        add("acceptOrderStatusUpdate " + updatedOrder.userId + " " + statusChange);
    }

    public void acceptCancelReport(int[] groups, short statusChange, OrderStruct orderData, CancelReportStruct[] cancelReports,
                                   String eventInitiator)
    {
        // Only the number of cancel reports is recorded, so an empty array ends the line with 0.
        add("acceptCancelReport " + orderData.userId + " " + statusChange + " " + eventInitiator + " " + cancelReports.length);
    }

    public void acceptOrderFillReport(int[] groups, short statusChange, OrderStruct orderData, FilledReportStruct[] filledOrders,
                                      String eventInitiator)
    {
        // Only the traded quantity of the first fill report goes into the line; an empty
        // filledOrders array throws ArrayIndexOutOfBoundsException here.
        add("acceptOrderFillReport " + orderData.userId + " " + statusChange + " " + eventInitiator + " "
            + filledOrders[0].tradedQuantity);
    }

    public void acceptOrderAcceptedByBook(int[] groups, OrderStruct orderData)
    {
        add("acceptOrderAcceptedByBook " + orderData.userId);
    }

    public void acceptOrders(int[] groups, String userId, ExchangeFirmStruct firm, OrderStruct[] orders)
    {
        // The userId argument is used rather than a user id taken from the orders, and only the
        // number of orders is recorded.
        add("acceptOrders " + userId + " " + firm.firmNumber + " " + orders.length);
    }

    public void acceptException(int[] groups, String userId, int exceptionMapNumber, String description)
    {
        add("acceptException " + userId + " " + exceptionMapNumber + " " + description);
    }

    public void acceptOrderBustReport(int[] groups, short statusChange, OrderStruct orderData, BustReportStruct[] bustedData,
                                      String eventInitiator)
    {
        add("acceptOrderBustReport " + orderData.userId + " " + statusChange + " " + eventInitiator);
    }

    public void acceptOrderBustReinstateReport(int[] groups, short statusChange, OrderStruct orderData,
                                               BustReinstateReportStruct bustReinstatedData, String eventInitiator)
    {
        add("acceptOrderBustReinstateReport " + orderData.userId + " " + statusChange + " " + eventInitiator);
    }

    public void acceptOrderStatus(BlockedOrderStatus[] orderStatus)
    {
        // The array is queued before the line is added, so once a test sees the line the matching
        // block is already in blocks.
        blocks.add(orderStatus);
        add("acceptOrderStatus " + orderStatus.length);
    }
}
