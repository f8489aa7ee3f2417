package com.norrerex.businessServices.orderStatusSubscriptionService.eventChannel;

import com.norrerex.businessServices.orderStatusSubscriptionService.suppliers.OrderStatusSupplier;
import com.norrerex.businessServices.orderStatusSubscriptionService.suppliers.OrderStatusSupplierFactory;
import com.norrerex.domain.util.ExchangeFirmStructContainer;
import com.norrerex.domain.util.GroupCancelReportContainer;
import com.norrerex.domain.util.GroupOrderIdFillReportContainer;
import com.norrerex.domain.util.GroupOrderStructContainer;
import com.norrerex.domain.util.GroupOrderStructSequenceContainer;
import com.norrerex.domain.util.OrderIdBustStructContainer;
import com.norrerex.domain.util.OrderIdCancelReportContainer;
import com.norrerex.domain.util.OrderIdReinstateStructContainer;
import com.norrerex.domain.util.OrderQueryExceptionStructContainer;
import com.norrerex.domain.util.RoutingGroupOrderStructContainer;
import com.norrerex.idl.cmiOrder.BustReinstateReportStruct;
import com.norrerex.idl.cmiOrder.BustReportStruct;
import com.norrerex.idl.cmiOrder.CancelReportStruct;
import com.norrerex.idl.cmiOrder.FilledReportStruct;
import com.norrerex.idl.cmiOrder.OrderStruct;
import com.norrerex.idl.cmiUser.ExchangeFirmStruct;
import com.norrerex.idl.util.RoutingParameterStruct;
import com.norrerex.infrastructureServices.foundationFramework.BObject;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.events.OrderStatusConsumer;
import com.norrerex.util.ChannelKey;
import com.norrerex.util.channel.ChannelEvent;
import com.norrerex.util.event.EventChannelAdapterFactory;

/**
 * Contains internal implementation logic for dispatching events to a supplier event channel.
 */
public class OrderStatusConsumerSupplierImpl extends BObject implements OrderStatusConsumer
{
    // supplier event channel proxy
    private OrderStatusSupplier orderStatusSupplier = OrderStatusSupplierFactory.create();

    // reusable channel event objects
    private ChannelKey channelKey;
    private ChannelEvent event;

    public OrderStatusConsumerSupplierImpl()
    {
        orderStatusSupplier.setDynamicChannels(true);
    }

    /**
     *
     * @see OrderStatusConsumer#acceptOrderFillReport
     */
    public void acceptOrderFillReport(int[] groups, short statusChange, OrderStruct order,
                                       FilledReportStruct[] filledOrders, String eventInitiator)
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "-> OrderFillReport : " + order.userId + ":"
                    + order.orderId.executingOrGiveUpFirm + ":"
                    + order.orderId.branchSequenceNumber);
        }

        GroupOrderIdFillReportContainer eventGroupStructContainer
                = new GroupOrderIdFillReportContainer(groups, statusChange, order, filledOrders, eventInitiator);

        if (statusChange != 10) // fill is resend or other status change
        {
            // Send fill report to user channel.
            channelKey = new ChannelKey(2060, order.userId);
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
            orderStatusSupplier.dispatch(event);

            // Send fill report to firm channel.
            channelKey = new ChannelKey(2061, new ExchangeFirmStructContainer(order.orderId.executingOrGiveUpFirm));
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
            orderStatusSupplier.dispatch(event);

            // Send fill report to route internal channel.
            channelKey = new ChannelKey(2062, order.userId);
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
            orderStatusSupplier.dispatch(event);
        }
        else // fill is a true fill
        {
            if(eventInitiator.indexOf(":") != -1)  // Designated or "give up" in ExecutingFirm
            {
                // Send report to firm if the firm is not at execution firm, but at giveup firm.
                channelKey = new ChannelKey(2061, new ExchangeFirmStructContainer(order.orderId.executingOrGiveUpFirm));
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
                orderStatusSupplier.dispatch(event);
            }
            else if(eventInitiator.indexOf("&") != -1)  //trading system in CallOverrideField
            {
                String groupUserId = eventInitiator.substring(0, eventInitiator.indexOf("&"));
                channelKey = new ChannelKey(2062, groupUserId);
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
                orderStatusSupplier.dispatch(event);
            }
            else  // client, clearing or sending firm
            {
                // Send fill report to the user channel always -
                // that is, if it's a client, member or sending firm.
                channelKey = new ChannelKey(2060, order.userId);
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
                orderStatusSupplier.dispatch(event);
            }
        }

    }

    /**
     *
     * @see OrderStatusConsumer#acceptCancelReport
     */
    public void acceptCancelReport(int[] groups, short statusChange, OrderStruct order,
                                    CancelReportStruct[] cancelReports, String eventInitiator)
    {
        if (Log.isDebugOn()) Log.debug(this, "-> CancelReport : " + order.orderId);
        OrderIdCancelReportContainer orderCancel = new OrderIdCancelReportContainer(order, cancelReports);
        GroupCancelReportContainer eventGroupStructContainer
                = new GroupCancelReportContainer(order.userId, groups, statusChange, orderCancel, eventInitiator);

        if (statusChange != 10)  // cancel is resend or other status change
        {
            // Send channel event to the user cancel reports resend firm channel.
            channelKey = new ChannelKey(2050, order.userId);
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
            orderStatusSupplier.dispatch(event);

            // Send cancel reports resend channel to to the firm channel
            channelKey = new ChannelKey(2051,
                new ExchangeFirmStructContainer(order.orderId.executingOrGiveUpFirm));
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
            orderStatusSupplier.dispatch(event);
        }
        else                                               // cancel is not a resend
        {
            if(eventInitiator.indexOf(":") != -1)          // Designated or "give up" in Executing Firm
            {
                // Send cancel to firm if the firm is not at execution firm, but at giveup firm.
                channelKey = new ChannelKey(2051, new ExchangeFirmStructContainer(order.orderId.executingOrGiveUpFirm));
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
                orderStatusSupplier.dispatch(event);
            }
            else  // client, clearing or sending firm
            {
                //Send channel event to the user group cancel report channel.
                channelKey = new ChannelKey(2050, order.userId);
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
                orderStatusSupplier.dispatch(event);
            }
        }

    }

    public void acceptOrderAcceptedByBook(int[] groups, OrderStruct order)
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "-> OrderAcceptedByBook : " + order.userId + ":"
                    + order.orderId.executingOrGiveUpFirm);
        }

        // Send channel event to the user group order status channel.
        channelKey = new ChannelKey(2070, order.userId);
        GroupOrderStructContainer eventGroupStructContainer =
                new GroupOrderStructContainer(groups, order, "");
        event =  EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);

        orderStatusSupplier.dispatch(event);

        // Send channel event to the execution firm group order status channel.
        channelKey = new ChannelKey(2071,
                new ExchangeFirmStructContainer(order.orderId.executingOrGiveUpFirm));
        event =  EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, eventGroupStructContainer);
        orderStatusSupplier.dispatch(event);
    }


    /**
     *
     * @see OrderStatusConsumer#acceptOrderUpdate
     */
    public void acceptOrderUpdate(int[] groups, OrderStruct updatedOrder)
    {
        if (Log.isDebugOn()) Log.debug(this, "-> OrderUpdate : " + updatedOrder.userId + ":"
                + updatedOrder.orderId.executingOrGiveUpFirm + ":"
                + updatedOrder.orderId.branchSequenceNumber);

        GroupOrderStructContainer orderStructContainer = new GroupOrderStructContainer(groups, updatedOrder, "");

            //Send channel event to the user group order status dispatcher.
        channelKey = new ChannelKey(2040, updatedOrder.userId);
        event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderStructContainer);
        orderStatusSupplier.dispatch(event);

        //Send channel event to the execution firm group order status dispatcher.
        channelKey = new ChannelKey(2041,
                          new ExchangeFirmStructContainer(updatedOrder.orderId.executingOrGiveUpFirm));
        event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderStructContainer);
        orderStatusSupplier.dispatch(event);
    }


    /**
     *
     * @see OrderStatusConsumer#acceptNewOrder
     * @param statusChange a StatusUpdateStatus constant
     * @param eventInitiator as user id indicates user that created an order
     */
    public void acceptNewOrder(int[] groups, short statusChange, OrderStruct newOrder, String eventInitiator)
    {
        if (Log.isDebugOn()) Log.debug(this, "-> NewOrder : " + newOrder.userId + ":"
                + newOrder.orderId.executingOrGiveUpFirm + ":"
                + newOrder.orderId.branchSequenceNumber);

        GroupOrderStructContainer newOrderContainer
                = new GroupOrderStructContainer(groups, statusChange, newOrder, eventInitiator);

        if (statusChange != 10)  // new order is a resend
        {
            channelKey = new ChannelKey(2030, newOrder.userId);
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, newOrderContainer);
            orderStatusSupplier.dispatch(event);

            channelKey = new ChannelKey(2031,
                new ExchangeFirmStructContainer(newOrder.orderId.executingOrGiveUpFirm));
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, newOrderContainer);
            orderStatusSupplier.dispatch(event);
        }
        else   // new order is not a resend
        {
            if(eventInitiator.indexOf(":") != -1)     // Designated or "give up" in Executing Firm
            {
                // The order was created by CAS, so sending firm Id contains branch sequence number or "0"
                // + ":" + Executing firm Id + ":" + Designated firm Id or give up firm id or "null"

                // Send channel event to the execution firm group order status channel.
                channelKey = new ChannelKey(2031,
                    new ExchangeFirmStructContainer(newOrder.orderId.executingOrGiveUpFirm));
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, newOrderContainer);
                orderStatusSupplier.dispatch(event);
            }
            else // client, clearing or sending firm
            {
                // client sent the order
                // Send channel event to the user group order status channel.
                channelKey = new ChannelKey(2030, newOrder.userId);
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, newOrderContainer);
                orderStatusSupplier.dispatch(event);
            }
        }
    }

    /**
     *
     * @see OrderStatusConsumer#acceptOrders
     */
    public void acceptOrders(int[] groups, String userId, ExchangeFirmStruct firm, OrderStruct[] orders)
    {
        if (Log.isDebugOn()) Log.debug(this, "-> Orders : " + userId);

        GroupOrderStructSequenceContainer orderStructSequence = new GroupOrderStructSequenceContainer(groups, orders);

            // Send channel event to the user group order status channel.
            channelKey = new ChannelKey(2080, userId);
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderStructSequence);
            orderStatusSupplier.dispatch(event);

            // Send channel event to the execution firm group order status channel.
            channelKey = new ChannelKey(2081, new ExchangeFirmStructContainer(firm));
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderStructSequence);
            orderStatusSupplier.dispatch(event);
    }

    /**
     *
     * @see OrderStatusConsumer#acceptException
     */
    public void acceptException(int[] groups, String userId, int exceptionMapNumber, String description)
    {
        OrderQueryExceptionStructContainer orderQueryExceptionStructContainer = null;

        if (Log.isDebugOn()) Log.debug(this, "-> OrderQueryException : "
                + userId + "::" + description);

        orderQueryExceptionStructContainer
                = new OrderQueryExceptionStructContainer(groups, userId, exceptionMapNumber, description);

        // Send channel event to the user group order status channel.
        channelKey = new ChannelKey(2090, userId);
        event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderQueryExceptionStructContainer);
        orderStatusSupplier.dispatch(event);

    }

    public void acceptOrderBustReport(int[] groups, short statusChange, OrderStruct order,
                                      BustReportStruct[] bustedData, String eventInitiator)
    {
        if (Log.isDebugOn()) Log.debug(this, "event received -> BustReportStruct : " + order.userId);
        ChannelKey channelKey = null;
        ChannelEvent event = null;

        OrderIdBustStructContainer orderBusted = new OrderIdBustStructContainer(groups, statusChange, order, bustedData, eventInitiator);

        if(statusChange != 10)  // bust report is a resend or status change
        {
            // Send channel event to the user order resends channel.
            channelKey = new ChannelKey(2091, order.userId);
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderBusted);
            orderStatusSupplier.dispatch(event);

            // Send channel event to the execution firm group order status channel.
            channelKey = new ChannelKey(2092,
                                        new ExchangeFirmStructContainer(order.orderId.executingOrGiveUpFirm));
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderBusted);
            orderStatusSupplier.dispatch(event);

            // Send channel event to the route internal order id resends channel.
            channelKey = new ChannelKey(2095, order.userId);
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderBusted);
            orderStatusSupplier.dispatch(event);
        }
        else    // bust reports is not a resend
        {
            if(eventInitiator.indexOf(":") != -1)  // Designated or "give up" in ExecutingFirm
            {
                // Send report to firm if the firm is not at execution firm, but at giveup firm.
                channelKey = new ChannelKey(2092,
                                            new ExchangeFirmStructContainer(order.orderId.executingOrGiveUpFirm));
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderBusted);
                orderStatusSupplier.dispatch(event);

            }
            else if(eventInitiator.indexOf("&") != -1)  //trading system in CallOverrideField
            {
                String groupUserId = eventInitiator.substring(0, eventInitiator.indexOf("&"));
                channelKey = new ChannelKey(2095, groupUserId);
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderBusted);
                orderStatusSupplier.dispatch(event);
            }
            else
            {
                // Send channel event to the user group order status channel.
                channelKey = new ChannelKey(2091, order.userId);
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderBusted);
                orderStatusSupplier.dispatch(event);
            }
        }
    }

    public void acceptOrderBustReinstateReport(int[] groups, short statusChange, OrderStruct order,
                                      BustReinstateReportStruct bustReinstatedData, String eventInitiator)
    {
        if (Log.isDebugOn()) Log.debug(this, "event received -> OrderBustReinstateReportStruct : " + order.userId);

        ChannelKey channelKey = null;
        ChannelEvent event = null;

        OrderIdReinstateStructContainer bustReinstatedOrder =
            new OrderIdReinstateStructContainer(groups, order.userId, statusChange, order, bustReinstatedData, eventInitiator);

        if(statusChange != 10)  // bust reinstate is a resend
        {
            // Send channel event to the user order resends channel.
            channelKey = new ChannelKey(2093, order.userId);
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, bustReinstatedOrder);
            orderStatusSupplier.dispatch(event);

            // Send channel event to the execution firm group order status channel.
            channelKey = new ChannelKey(2094,
                                         new ExchangeFirmStructContainer(order.orderId.executingOrGiveUpFirm));
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, bustReinstatedOrder);
            orderStatusSupplier.dispatch(event);

            // Send channel event to the route internal order id resends channel.
            channelKey = new ChannelKey(2096, order.userId);
            event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, bustReinstatedOrder);
            orderStatusSupplier.dispatch(event);
        }
        else
        {
            if(eventInitiator.indexOf(":") != -1)  // Designated or "give up" in ExecutingFirm
            {
                // Send report to firm if the firm is not at execution firm, but at giveup firm.
                channelKey = new ChannelKey(2094,
                                            new ExchangeFirmStructContainer(order.orderId.executingOrGiveUpFirm));
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, bustReinstatedOrder);
                orderStatusSupplier.dispatch(event);
            }
            else if(eventInitiator.indexOf("&") != -1)  //trading system in CallOverrideField
            {
                String groupUserId = eventInitiator.substring(0, eventInitiator.indexOf("&"));
                channelKey = new ChannelKey(2096, groupUserId);
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, bustReinstatedOrder);
                orderStatusSupplier.dispatch(event);
            }
            else
            {
                // Send channel event to the user group order status channel.
                channelKey = new ChannelKey(2093, order.userId);
                event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, bustReinstatedOrder);
                orderStatusSupplier.dispatch(event);
            }
        }
    }


    /**
     *
     * @see OrderStatusConsumer#acceptOrderStatusUpdate(RoutingParameterStruct, OrderStruct, short)
     */
    public void acceptOrderStatusUpdate(RoutingParameterStruct routingParameters, OrderStruct updatedOrder,
                                         short statusChange)
    {
        if (Log.isDebugOn()) Log.debug(this, "-> acceptOrderStatusUpdate : " + updatedOrder.userId + ":"
                + updatedOrder.orderId.executingOrGiveUpFirm + ":"
                + updatedOrder.orderId.branchSequenceNumber);

        RoutingGroupOrderStructContainer orderStructContainer
                = new RoutingGroupOrderStructContainer(routingParameters, updatedOrder, statusChange);

        // user should be receiving this so we broadcast
        channelKey = new ChannelKey(2042, updatedOrder.userId);
        event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, orderStructContainer);
        orderStatusSupplier.dispatch(event);
    }
}
