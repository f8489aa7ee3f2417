/*
 * Converts a batch of order-status channel events into one event. Each event's payload container
 * is repacked into a struct, and that struct is inserted into an Any made by the blocker's Orb.
 * The Any is then wrapped in a BlockedOrderStatus tagged with a short code chosen from the event's
 * channel type. The resulting array keeps the input positions, so slot i corresponds to events[i].
 * The array is published under channel type 2099 with the first event's key. getCancelReportString
 * only feeds debug logging and reuses the instance's DateWrapper and formatter on each call.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService.suppliers;

import com.norrerex.ORBInfra.ORB.Orb;
import com.norrerex.domain.util.BlockedOrderStatusContainer;
import com.norrerex.domain.util.DateWrapper;
import com.norrerex.domain.util.GroupCancelReportContainer;
import com.norrerex.domain.util.GroupOrderIdFillReportContainer;
import com.norrerex.domain.util.GroupOrderStructContainer;
import com.norrerex.domain.util.GroupOrderStructSequenceContainer;
import com.norrerex.domain.util.OrderIdBustStructContainer;
import com.norrerex.domain.util.OrderIdReinstateStructContainer;
import com.norrerex.domain.util.OrderQueryExceptionStructContainer;
import com.norrerex.domain.util.RoutingGroupOrderStructContainer;
import com.norrerex.idl.cmiOrder.CancelReportStruct;
import com.norrerex.idl.cmiUser.ExchangeFirmStruct;
import com.norrerex.idl.order.BlockedOrderStatus;
import com.norrerex.idl.order.GroupOrderBustReinstateStruct;
import com.norrerex.idl.order.GroupOrderBustReinstateStructHelper;
import com.norrerex.idl.order.GroupOrderBustStruct;
import com.norrerex.idl.order.GroupOrderBustStructHelper;
import com.norrerex.idl.order.GroupOrderCancelReportStruct;
import com.norrerex.idl.order.GroupOrderCancelReportStructHelper;
import com.norrerex.idl.order.GroupOrderFillReportStruct;
import com.norrerex.idl.order.GroupOrderFillReportStructHelper;
import com.norrerex.idl.order.GroupOrderQueryExceptionStruct;
import com.norrerex.idl.order.GroupOrderQueryExceptionStructHelper;
import com.norrerex.idl.order.GroupOrderSequenceStruct;
import com.norrerex.idl.order.GroupOrderSequenceStructHelper;
import com.norrerex.idl.order.GroupOrderStatusUpdateStruct;
import com.norrerex.idl.order.GroupOrderStatusUpdateStructHelper;
import com.norrerex.idl.order.GroupOrderStruct;
import com.norrerex.idl.order.GroupOrderStructHelper;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.util.ChannelKey;
import com.norrerex.util.channel.ChannelEvent;
import com.norrerex.util.event.ChannelEventBlocker;

import java.text.SimpleDateFormat;

import org.omg.CORBA.Any;

/**
 * The only state kept between batches is the DateWrapper and formatter that getCancelReportString
 * overwrites on each debug call; the block size and Orb are fixed after construction.
 */
public class OrderStatusBlocker implements ChannelEventBlocker
{
    /**
     * Used only as a factory for the Any values that carry each repacked struct, one new Any per
     * event.
     */
    private Orb m_orb = Orb.init();
    /**
     * Only stored and returned by getMaxBlockSize; blockEvents itself never compares the batch
     * length against it.
     */
    private int maxBlockSize;
    private DateWrapper dateWrapper = new DateWrapper();
    /**
     * Twelve-hour pattern with an AM/PM marker, so a time of 14:05:09 prints as 02:05:09 PM after
     * the date part; this one instance is reused for every cancel report logged.
     */
    private SimpleDateFormat standardDateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss aa");

    public OrderStatusBlocker(int maxBlockSize)
    {
        this.maxBlockSize = maxBlockSize;
    }
    public int getMaxBlockSize()
    {
        return maxBlockSize;
    }
    /**
     * Walks the events in order and switches on each event's channel type to choose the container
     * class to cast to, the struct to build and the status code. The cast must match the channel
     * type, or a ClassCastException escapes. Null events and unrecognised types leave a null slot
     * rather than shrinking the array.
     */
    public ChannelEvent blockEvents(ChannelEvent[] events)
    {
        // Sized to the input so positions line up; entries stay null for any event that is
        // skipped.
        BlockedOrderStatus[] statusMsgs = new BlockedOrderStatus[events.length];
        // Reassigned for every non-null event; after the loop it holds the last such event's key,
        // which the block key below does not use.
        ChannelKey channelKey = null;
        for (int i = 0; i < events.length; i++)
        {
            ChannelEvent event = events[i];
            if (event != null)
            {
                Object orderStatusObject = event.getEventData();
                channelKey = ((ChannelKey) event.getChannel());
                // A null key gives a null userId, which the debug lines print as "null"; the
                // cancel and reinstate cases later replace it with the id held in their container.
                String userId = channelKey.key == null ? null : channelKey.key.toString();
                switch (channelKey.channelType)
                {
                    // Both types build the same GroupOrderStruct and differ only in the code: 2030
                    // gives 1 and 2031 gives 2.
                    case 2030:
                    case 2031:
                    {
                        GroupOrderStructContainer newOrderContainer = (GroupOrderStructContainer) orderStatusObject;

                        // The guard skips building the message, including the hashCode call, when
                        // debug logging is off.
                        if (Log.isDebugOn())
                            Log.debug("adding NEW_ORDER::" + userId + newOrderContainer.getOrderStruct().hashCode());
                        GroupOrderStruct orderStruct = new GroupOrderStruct(newOrderContainer.getGroups(), newOrderContainer.getStatusChange(), newOrderContainer.getOrderStruct());
                        // The helper's insert writes the struct into this fresh Any together with
                        // its type code, so each slot carries its own typed payload.
                        Any any = m_orb.create_any();
                        GroupOrderStructHelper.insert(any, orderStruct);

                        if (channelKey.channelType == 2030)
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 1, any);
                        }
                        else
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 2, any);
                        }
                        break;

                    }
                    // Packed the same way as the 2030 pair, but mapped to 3 for 2040 and 4 for
                    // 2041.
                    case 2040:
                    case 2041:
                    {
                        GroupOrderStructContainer orderStructContainer = (GroupOrderStructContainer) orderStatusObject;
                        if (Log.isDebugOn())
                            Log.debug("adding ORDER_UPDATE::" + userId + orderStructContainer.getOrderStruct().hashCode());
                        GroupOrderStruct orderStruct = new GroupOrderStruct(orderStructContainer.getGroups(), orderStructContainer.getStatusChange(), orderStructContainer.getOrderStruct());
                        Any any = m_orb.create_any();
                        GroupOrderStructHelper.insert(any, orderStruct);

                        if (channelKey.channelType == 2040)
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 3, any);
                        }
                        else
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 4, any);
                        }
                        break;
                    }
                    // The only case that builds a GroupOrderStatusUpdateStruct, carrying routing
                    // parameters in place of groups; it always maps to code 18.
                    case 2042:
                    {
                        RoutingGroupOrderStructContainer orderDataContainer = (RoutingGroupOrderStructContainer) orderStatusObject;
                        if (Log.isDebugOn())
                            Log.debug("adding ORDER_STATUS_UPDATE::" + userId);
                        GroupOrderStatusUpdateStruct orderStatusUpdateStruct =
                            new GroupOrderStatusUpdateStruct(orderDataContainer.getRoutingParameters(), orderDataContainer.getOrderStruct(), orderDataContainer.getStatusChange());
                        Any any = m_orb.create_any();
                        GroupOrderStatusUpdateStructHelper.insert(any, orderStatusUpdateStruct);
                        statusMsgs[i] = new BlockedOrderStatus((short) 18, any);
                        break;
                    }
                    case 2050:
                    case 2051:
                    {
                        GroupCancelReportContainer cancelDataContainer = (GroupCancelReportContainer) orderStatusObject;
                        // The container's user id replaces the value taken from the channel key,
                        // so the debug line shows it even when the key is null.
                        userId = cancelDataContainer.getUserId();
                        if (Log.isDebugOn())
                            Log.debug("adding CANCEL_REPORT::" + userId);
                        CancelReportStruct[] cancelRptStructs = cancelDataContainer.getCancelReport().getCancelReportStruct();
                        com.norrerex.idl.cmiOrder.OrderStruct orderStruct = cancelDataContainer.getCancelReport().getOrderStruct();
                        // Per-report logging runs only with debug on, because each line formats a
                        // date through getCancelReportString.
                        if (Log.isDebugOn())
                        {
                            for (int k = 0; k < cancelRptStructs.length; k++)
                            {
                                CancelReportStruct cancelReport = cancelRptStructs[k];
                                Log.debug("CancelReport: Seq # " + cancelReport.transactionSequenceNumber + getCancelReportString(cancelReport));
                            }
                        }

                        GroupOrderCancelReportStruct cancelStruct =
                            new GroupOrderCancelReportStruct(cancelDataContainer.getGroups(), cancelDataContainer.getStatusChange(), orderStruct, cancelRptStructs);
                        Any any = m_orb.create_any();
                        GroupOrderCancelReportStructHelper.insert(any, cancelStruct);
                        // 2050 maps to 5 and 2051 maps to 6; the cancel reports travel alongside
                        // the order struct in the same struct.
                        if (channelKey.channelType == 2050)
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 5, any);
                        }
                        else
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 6, any);
                        }
                        break;
                    }
                    // Three types share the fill struct; only 2060 maps to 7, while 2061 and 2062
                    // both reach the else branch and map to 8.
                    case 2060:
                    case 2061:
                    case 2062:
                    {
                        GroupOrderIdFillReportContainer fillReportContainer = (GroupOrderIdFillReportContainer) orderStatusObject;
                        if (Log.isDebugOn())
                            Log.debug("adding ORDER_FILL_REPORT::" + userId + fillReportContainer.getOrderStruct().hashCode());
                        GroupOrderFillReportStruct fillStruct =
                            new GroupOrderFillReportStruct(fillReportContainer.getGroups(), fillReportContainer.getStatusChange(), fillReportContainer.getOrderStruct(), fillReportContainer.getFilledReportStruct());
                        Any any = m_orb.create_any();
                        GroupOrderFillReportStructHelper.insert(any, fillStruct);

                        if (channelKey.channelType == 2060)
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 7, any);
                        }
                        else
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 8, any);
                        }
                        break;
                    }
                    // Packed exactly like the new-order case; 2070 maps to 9 and 2071 maps to 10.
                    case 2070:
                    case 2071:
                    {
                        GroupOrderStructContainer bookDataContainer = (GroupOrderStructContainer) orderStatusObject;
                        if (Log.isDebugOn())
                            Log.debug("adding ORDER_ACCEPTED_BY_BOOK::" + userId);
                        GroupOrderStruct orderStruct = new GroupOrderStruct(bookDataContainer.getGroups(), bookDataContainer.getStatusChange(), bookDataContainer.getOrderStruct());
                        Any any = m_orb.create_any();
                        GroupOrderStructHelper.insert(any, orderStruct);

                        if (channelKey.channelType == 2070)
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 9, any);
                        }
                        else
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 10, any);
                        }
                        break;
                    }
                    case 2080:
                    case 2081:
                    {

                        GroupOrderStructSequenceContainer orderStructSequence = (GroupOrderStructSequenceContainer) orderStatusObject;
                        com.norrerex.idl.cmiOrder.OrderStruct[] orders = orderStructSequence.getOrderStructSequence();
                        // The firm is read from the first order only, so the sequence must hold at
                        // least one order or an ArrayIndexOutOfBoundsException escapes.
                        ExchangeFirmStruct firm = orders[0].orderId.executingOrGiveUpFirm;
                        if (Log.isDebugOn())
                            Log.debug("adding ACCEPT_ORDERS::" + userId + ":" + firm.firmNumber + ":" + orders.toString());
                        // Unlike the other cases, this struct carries userId and firm directly and
                        // no status-change value; 2080 maps to 11 and 2081 maps to 12.
                        GroupOrderSequenceStruct ordersStruct = new GroupOrderSequenceStruct(orderStructSequence.getGroups(), userId, firm, orders);
                        Any any = m_orb.create_any();
                        GroupOrderSequenceStructHelper.insert(any, ordersStruct);

                        if (channelKey.channelType == 2080)
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 11, any);
                        }
                        else
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 12, any);
                        }
                        break;
                    }
                    case 2090:
                    {
                        // Always maps to 17; the user id, map number and description all come from
                        // the container rather than the channel key.
                        OrderQueryExceptionStructContainer orderQueryException = (OrderQueryExceptionStructContainer) orderStatusObject;
                        if (Log.isDebugOn())
                            Log.debug("adding ORDER_QUERY_EXCEPTION::" + orderQueryException.getUserId() + "::" + Integer.toString(orderQueryException.getExceptionMapNumber()) + "::" + orderQueryException.getDescription());
                        GroupOrderQueryExceptionStruct exceptionStruct = new GroupOrderQueryExceptionStruct(orderQueryException.getGroups(), orderQueryException.getUserId(), orderQueryException.getExceptionMapNumber(), orderQueryException.getDescription());
                        Any any = m_orb.create_any();
                        GroupOrderQueryExceptionStructHelper.insert(any, exceptionStruct);
                        statusMsgs[i] = new BlockedOrderStatus((short) 17, any);
                        break;
                    }
                    // 2091 maps to 13; 2092 and 2095 both fall to the else branch and map to 14.
                    case 2091:
                    case 2092:
                    case 2095:
                    {
                        OrderIdBustStructContainer bustedOrder = (OrderIdBustStructContainer) orderStatusObject;
                        if (Log.isDebugOn())
                            Log.debug("adding ORDER_BUST_REPORT::" + userId);
                        GroupOrderBustStruct bustStruct = new GroupOrderBustStruct(bustedOrder.getGroups(), bustedOrder.getStatusChange(), bustedOrder.getOrderStruct(), bustedOrder.getBustReportStruct());
                        Any any = m_orb.create_any();
                        GroupOrderBustStructHelper.insert(any, bustStruct);

                        if (channelKey.channelType == 2091)
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 13, any);
                        }
                        else
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 14, any);
                        }
                        break;
                    }
                    case 2093:
                    case 2094:
                    case 2096:
                    {
                        OrderIdReinstateStructContainer bustReinstatedOrder = (OrderIdReinstateStructContainer) orderStatusObject;
                        // As in the cancel case, the container's user id replaces the key's; 2093
                        // maps to 15 while 2094 and 2096 map to 16.
                        userId = bustReinstatedOrder.getUserId();
                        if (Log.isDebugOn())
                            Log.debug("adding ORDER_BUST_REINSTATE_REPORT::" + userId);
                        GroupOrderBustReinstateStruct bustReinstateStruct = new GroupOrderBustReinstateStruct(
                            bustReinstatedOrder.getGroups(), bustReinstatedOrder.getStatusChange(), bustReinstatedOrder.getOrderStruct(), bustReinstatedOrder.getBustReinstateReportStruct());
                        Any any = m_orb.create_any();
                        GroupOrderBustReinstateStructHelper.insert(any, bustReinstateStruct);
                        if (channelKey.channelType == 2093)
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 15, any);
                        }
                        else
                        {
                            statusMsgs[i] = new BlockedOrderStatus((short) 16, any);
                        }
                        break;
                    }

                    // An unknown type raises an alarm and leaves its slot null; the loop carries
                    // on with the next event.
                    default:
                        Log.alarm("Invalid orderstatus message type:" + channelKey.channelType);
                } //end switch
            }
        } //end for
        // the whole block is published under the first event's key
        ChannelKey blockedKey = new ChannelKey(2099, ((ChannelKey) events[0].getChannel()).key);
        // Callers must pass at least one event with a non-null first element, because the key
        // above reads events[0] directly. The container wraps the array with any null slots still
        // in place.
        BlockedOrderStatusContainer blockedMsg = new BlockedOrderStatusContainer(statusMsgs);
        // The source name is a fixed string, so every block from every instance reports the same
        // source.
        return new ChannelEvent("OrderStatusBlocker", blockedKey, blockedMsg);
    }
    /**
     * Builds a colon-separated debug line for one report. timeSent is loaded into the shared
     * DateWrapper, which is overwritten on each call, and then formatted with the twelve-hour
     * pattern.
     */
    private String getCancelReportString(CancelReportStruct cancelReport)
    {
        com.norrerex.idl.cmiOrder.OrderIdStruct orderId = cancelReport.orderId;
        dateWrapper.setDateTime(cancelReport.timeSent);
        String timeSent = standardDateFormatter.format(dateWrapper.getDate());
        return
            ":firm=" + orderId.executingOrGiveUpFirm.firmNumber + ":exchange=" + orderId.executingOrGiveUpFirm.exchange + ":branch=" + orderId.branch + ":" +
            orderId.branchSequenceNumber + ":h=" + orderId.highCboeId + ":l=" + orderId.lowCboeId + ":type=" +
            cancelReport.cancelReportType + ":reason=" + cancelReport.cancelReason + ":productKey=" + cancelReport.productKey +
            ":sessionName=" + cancelReport.sessionName + ":cancelledQuant=" + cancelReport.cancelledQuantity + ":tlcQuant=" + cancelReport.tlcQuantity +
            ":mismatchedQuant=" + cancelReport.mismatchedQuantity + ":timeSent=" + timeSent + ":orsId=" + cancelReport.orsId + ":totalCancelledQuant=" +
            cancelReport.totalCancelledQuantity + ":userAssignedCancelId=" + cancelReport.userAssignedCancelId;
    }
}
