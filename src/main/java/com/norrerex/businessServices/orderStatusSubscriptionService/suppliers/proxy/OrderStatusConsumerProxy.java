/*
 * Turns order-status channel events into remote callback calls on one client consumer object. Each
 * constructor turns the consumer reference into a string to use as the proxy's hash key. It also
 * checks whether the remote object implements the V2 consumer interface and records whether the
 * newer status-update callback may be used. channelUpdate reads the channel type from the event's
 * ChannelKey, casts the event data to the container class that type expects, and calls the
 * matching consumer method. Any exception during that dispatch is logged, passed to an optional
 * failure listener, and rethrown as LostConnectionException.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService.suppliers.proxy;

import com.norrerex.application.shared.ServicesHelper;
import com.norrerex.businessServices.orderStatusSubscriptionService.suppliers.OrderStatusSupplierFactory;
import com.norrerex.domain.supplier.proxy.BaseSupplierProxy;
import com.norrerex.domain.supplier.proxy.LostConnectionException;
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
import com.norrerex.idl.cmiOrder.OrderIdStruct;
import com.norrerex.idl.cmiOrder.OrderStruct;
import com.norrerex.idl.cmiUser.ExchangeFirmStruct;
import com.norrerex.idl.cmiUtil.CallbackInformationStruct;
import com.norrerex.idl.consumers.OrderStatusConsumer;
import com.norrerex.idl.consumers.OrderStatusConsumerV2;
import com.norrerex.idl.consumers.OrderStatusConsumerV2Helper;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.application.IORMaker;
import com.norrerex.interfaces.businessServices.OrderStatusCallbackFailureListener;
import com.norrerex.util.ChannelKey;
import com.norrerex.util.channel.ChannelEvent;

import java.text.SimpleDateFormat;

public class OrderStatusConsumerProxy extends BaseSupplierProxy {

    /**
     * Values for consumerVersion; VERSION_2 is the only value that allows the blocked order status
     * callback on channel type 2099.
     */
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;

    private OrderStatusConsumer orderStatusConsumer;
    private boolean newStatusMethodSupported=true; //used to switch off the method if an old consumer
    //does not support new method
    private OrderStatusCallbackFailureListener callbackFailureListener;
    /**
     * Reused by getCancelReportString on every call, so its state changes each time a cancel
     * report is formatted.
     */
    private DateWrapper dateWrapper = new DateWrapper();
    /**
     * The pattern uses a 12-hour clock with an AM/PM marker, so a time of 14:05:09 is written as
     * 02:05:09 PM.
     */
    private SimpleDateFormat standardDateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss aa");

    /**
     * Stays VERSION_1 unless the constructor finds that the consumer implements the V2 interface.
     */
    private int consumerVersion = VERSION_1;

    /**
     * Leaves callbackFailureListener null, so a failed callback with a proxy built this way only
     * logs and throws, with no listener call.
     */
    public OrderStatusConsumerProxy(OrderStatusConsumer consumer, boolean newStatusMethodActive){
        super(null, OrderStatusSupplierFactory.find());
        IORMaker iorMaker = ServicesHelper.getIORMaker();
        // The hash key is the stringified object reference, so two proxies built for the same
        // consumer reference get keys made from the same string.
        String ior = iorMaker.object_to_string(consumer);
        setHashKey(ior);
        orderStatusConsumer = consumer;
        this.newStatusMethodSupported=newStatusMethodActive;
        // _is_a asks the object itself whether it supports the V2 repository id; this is what
        // makes the later cast to OrderStatusConsumerV2 on channel type 2099 valid.
        if (consumer._is_a(OrderStatusConsumerV2Helper.id()))
        {
            consumerVersion = VERSION_2;
        }
    }
    /**
     * Same setup as the two-argument constructor, but also keeps a listener that is told about the
     * consumer when a callback throws.
     */
    public OrderStatusConsumerProxy(OrderStatusConsumer consumer, boolean newStatusMethodActive,
        OrderStatusCallbackFailureListener cbFailureListener)
    {
        super(null, OrderStatusSupplierFactory.find());
        IORMaker iorMaker = ServicesHelper.getIORMaker();
        String ior = iorMaker.object_to_string(consumer);
        setHashKey(ior);
        orderStatusConsumer = consumer;
        this.newStatusMethodSupported=newStatusMethodActive;
        callbackFailureListener = cbFailureListener;
        if (consumer._is_a(OrderStatusConsumerV2Helper.id()))
        {
            consumerVersion = VERSION_2;
        }
    }
/**
 * This is the method in which the private order messages will be pushed down to clients
 *
 */

public void channelUpdate(ChannelEvent event) {
    // Built as a string on every event, unlike the debug calls below, which are guarded by
    // Log.isDebugOn().
    Log.debug("Calling channelUpdate on callback proxy = " + getHashKey());

    ChannelKey channelKey=null;
    try {
        // A null event is ignored and produces no callback and no exception.
        if(event!=null){
            Object orderStatusObject =event.getEventData();
            channelKey = (ChannelKey) event.getChannel();
            // userId is only used for logging in most branches, and a null key gives the literal
            // "null" in those messages; the cancel and reinstate branches replace it with the
            // container's own user id, and acceptOrders passes it to the consumer.
            String userId = channelKey.key == null ? null : channelKey.key.toString();

            // Each group of case labels expects one container class, and a mismatched payload
            // makes the cast throw, which takes the failure path in the catch block.
            switch ( channelKey.channelType ) {
                case 2030:
                case 2031:
                    //this calls acceptnewOrder
                    GroupOrderStructContainer orderDataContainer = (GroupOrderStructContainer)orderStatusObject;
                    if(Log.isDebugOn()){
                        Log.debug("calling callback acceptNewOrder::"+ userId + orderDataContainer.getOrderStruct().hashCode());
                    }
                    orderStatusConsumer.acceptNewOrder(orderDataContainer.getGroups(),
                        orderDataContainer.getStatusChange(), orderDataContainer.getOrderStruct(), orderDataContainer.getEventInitiator());
                    break;
                case 2040:
                case 2041:
                    //this calls acceptorderUpdate
                    GroupOrderStructContainer groupOrderStructContainer = (GroupOrderStructContainer)orderStatusObject;
                    if(Log.isDebugOn()){
                        Log.debug("calling callback acceptOrderUpdate::"+ userId + groupOrderStructContainer.getOrderStruct().hashCode());
                    }
                    orderStatusConsumer.acceptOrderUpdate(groupOrderStructContainer.getGroups(),
                            groupOrderStructContainer.getOrderStruct());
                    break;
                // When the flag is false, the event is dropped without a log line, so consumers
                // that lack the newer method are not called with it.
                case 2042:
                    //this calls the new acceptOrderStatusUpdate
                    if (newStatusMethodSupported) {//do we have an updated consumer

                        RoutingGroupOrderStructContainer routingOrderDataContainer = (RoutingGroupOrderStructContainer)orderStatusObject;
                        if(Log.isDebugOn()){
                            Log.debug("calling callback acceptOrderStatusUpdate::"+ userId);
                        }
                        orderStatusConsumer.acceptOrderStatusUpdate(routingOrderDataContainer.getRoutingParameters(),
                        routingOrderDataContainer.getOrderStruct(), routingOrderDataContainer.getStatusChange());
                    }
                    break;
                case 2050:
                case 2051:
                    //this calls acceptCancelReport
                    GroupCancelReportContainer cancelDataContainer = (GroupCancelReportContainer)orderStatusObject;
                    // For cancel reports, the user id comes from the container rather than from
                    // the channel key.
                    userId = cancelDataContainer.getUserId();
                    if(Log.isDebugOn()){
                        Log.debug("calling callback acceptCancelReport::"+ userId);
                    }

                    CancelReportStruct[] cancelRptStructs = cancelDataContainer.getCancelReport().getCancelReportStruct ();
                    OrderStruct orderStruct = cancelDataContainer.getCancelReport().getOrderStruct();

                    // The per-report dump formats every report's time and ids, so it runs only
                    // when debug logging is on.
                    if(Log.isDebugOn()){
                        for(int rptCnt = 0;rptCnt<cancelRptStructs.length;rptCnt++){
                            CancelReportStruct rpt = cancelRptStructs[rptCnt];
                                Log.debug("CancelReport: Seq # " + rpt.transactionSequenceNumber + getCancelReportString(rpt));
                        }
                    }

                    orderStatusConsumer.acceptCancelReport(cancelDataContainer.getGroups(),
                        cancelDataContainer.getStatusChange(), orderStruct, cancelRptStructs, cancelDataContainer.getEventInitiator());
                    break;
                case 2060:
                case 2061:
                case 2062:
                    //this calls acceptOrderFillReport
                    GroupOrderIdFillReportContainer eventGroupStructContainer =
                        (GroupOrderIdFillReportContainer)orderStatusObject;
                    if(Log.isDebugOn()) {
                        Log.debug("calling callback acceptOrderFillReport::"+ userId);
                    }
                    orderStatusConsumer.acceptOrderFillReport( eventGroupStructContainer.getGroups(),
                        eventGroupStructContainer.getStatusChange(),
                        eventGroupStructContainer.getOrderStruct(),
                        eventGroupStructContainer.getFilledReportStruct(),
                        eventGroupStructContainer.getEventInitiator());
                    break;
                case 2070:
                case 2071:
                    //this calls acceptOrderAcceptedByBook
                    GroupOrderStructContainer bookDataContainer = (GroupOrderStructContainer)orderStatusObject;
                    if (Log.isDebugOn()){
                        Log.debug("calling callback acceptOrderAcceptedByBook::"+ userId);
                    }
                    orderStatusConsumer.acceptOrderAcceptedByBook(bookDataContainer.getGroups(), bookDataContainer.getOrderStruct());
                    break;
                case 2080:
                case 2081:
                    //this calls acceptOrders
                    GroupOrderStructSequenceContainer groupOrderStructSequenceContainer=(GroupOrderStructSequenceContainer)orderStatusObject;
                    OrderStruct orders[] =  groupOrderStructSequenceContainer.getOrderStructSequence();
                    ExchangeFirmStruct firm = orders[0].orderId.executingOrGiveUpFirm;

                    if(Log.isDebugOn()) {
                        // orders.toString() prints the array's type and identity hash, not its
                        // contents.
                        Log.debug("calling callback acceptOrders::"+ userId + ":" + firm.firmNumber  + ":" + orders.toString());
                    }
                    orderStatusConsumer.acceptOrders(groupOrderStructSequenceContainer.getGroups(), userId, firm, orders);
                    break;
                case 2090:
                    //this calls acceptException
                    OrderQueryExceptionStructContainer orderQueryExceptionStructContainer =
                                                (OrderQueryExceptionStructContainer)orderStatusObject;
                    // The query exception container supplies its own user id for both the log and
                    // the callback, and the channel-key user id is not used.
                    if(Log.isDebugOn()){
                        Log.debug("calling callback acceptException::" + orderQueryExceptionStructContainer.getUserId() + "::" +
                                  Integer.toString(orderQueryExceptionStructContainer.getExceptionMapNumber()) + "::" +
                                  orderQueryExceptionStructContainer.getDescription());
                    }
                    orderStatusConsumer.acceptException(
                        orderQueryExceptionStructContainer.getGroups(),
                        orderQueryExceptionStructContainer.getUserId(),
                        orderQueryExceptionStructContainer.getExceptionMapNumber(),
                        orderQueryExceptionStructContainer.getDescription());
                    break;
                case 2091:
                case 2092:
                case 2095:
                    //this calls acceptOrderBustReport
                    if(Log.isDebugOn()){
                        Log.debug("calling callback acceptOrderBustReport::"+ userId);
                    }
                    OrderIdBustStructContainer bustedOrder = (OrderIdBustStructContainer)orderStatusObject;
                    orderStatusConsumer.acceptOrderBustReport(bustedOrder.getGroups(),
                            bustedOrder.getStatusChange(),
                            bustedOrder.getOrderStruct(), bustedOrder.getBustReportStruct(), bustedOrder.getEventInitiator());
                    break;
                case 2093:
                case 2094:
                case 2096:
                    //this calls acceptOrderBustReinstateReport
                    OrderIdReinstateStructContainer bustReinstatedOrder = (OrderIdReinstateStructContainer)orderStatusObject;
                    // As with cancel reports, the user id comes from the container, not the
                    // channel key.
                    userId = bustReinstatedOrder.getUserId();
                    if(Log.isDebugOn()){
                        Log.debug("calling callback acceptOrderBustReinstateReport::"+ userId);
                    }
                    orderStatusConsumer.acceptOrderBustReinstateReport(bustReinstatedOrder.getGroups(),
                            bustReinstatedOrder.getStatusChange(),
                            bustReinstatedOrder.getOrderStruct(), bustReinstatedOrder.getBustReinstateReportStruct(),
                            bustReinstatedOrder.getEventInitiator());
                    break;
                
                case 2099:
                    //this calls acceptOrderStatus
                    if(consumerVersion == VERSION_2)
                    {
                        BlockedOrderStatusContainer blockedStatusContainer = (BlockedOrderStatusContainer)orderStatusObject;
                        if (Log.isDebugOn())
                        {
                            Log.debug("calling callback acceptOrderStatus::"+ userId
                                      + " : blockSize=" + blockedStatusContainer.getBlockedOrderStatus().length);
                        }
                        ((OrderStatusConsumerV2)orderStatusConsumer).acceptOrderStatus(blockedStatusContainer.getBlockedOrderStatus());
                        break;
                    }
                    else
                    {
                        // A V1 consumer gets no call; the event raises an alarm and is otherwise
                        // discarded without an exception.
                        Log.alarm(this, "Blocked Order Status generated for an inappropriate consumer! Consumer Version=" + consumerVersion);
                        break;
                    }

                default:
                    // An unknown channel type raises an alarm but does not throw, so it does not
                    // count as a lost connection.
                    Log.alarm("Invalid channel type::OrderStatusConsumerProxy");
                    break;
            }
        }
    } catch (Exception e) {
            // most likely a connection error to the client side
            Log.exception("OrderStatusConsumerProxy::Unable to process event::lost connection.",e);
            // The listener is told before the exception is rethrown, so it sees the failing
            // consumer while the proxy still holds it.
            if (callbackFailureListener != null)
            {
                if (Log.isDebugOn())
                {
                    Log.debug("Calling the callbackFailureListener ...");
                }
                try
                {
                    // Any exception from the listener is logged and swallowed, so
                    // LostConnectionException below is still thrown.
                    callbackFailureListener.callbackFailed(orderStatusConsumer);
                }
                catch (Exception exx)
                {
                    Log.exception("Exception from callbackFailureListener.callbackFailed",exx);
                }
            }
            if (Log.isDebugOn())
            {
                Log.debug("Removing listener from callback proxy = " + getHashKey());
            }
            // The original exception is only logged; callers get a new LostConnectionException
            // without the original cause attached.
            throw (new LostConnectionException());
    }
}
    /**
     * The event argument is not used: the result is always the fixed consumer and method names, an
     * empty string, and this proxy's hash key.
     */
    public CallbackInformationStruct getCallbackInformationStruct(ChannelEvent event){
        return new CallbackInformationStruct("OrderStatusConsumer","channelUpdate","",getHashKey().toString());
    }
    //
    // help method to dump a Cancel Report
    //
    private String getCancelReportString ( CancelReportStruct crs )
     {
         OrderIdStruct orderId = crs.orderId;
         // The report's time is loaded into the shared DateWrapper and then formatted with the
         // shared formatter, so this method changes both fields.
         dateWrapper.setDateTime(crs.timeSent);
         String timeSent = standardDateFormatter.format( dateWrapper.getDate() );
         // Assumes orderId and its executingOrGiveUpFirm are non-null; a null there throws inside
         // channelUpdate and takes its failure path.
         return
            ":firm=" + orderId.executingOrGiveUpFirm.firmNumber
             +":exchange="  +orderId.executingOrGiveUpFirm.exchange
             +":branch="+orderId.branch
             +":"   +orderId.branchSequenceNumber
             +":h=" + orderId.highCboeId
            +":l=" + orderId.lowCboeId
            +":type=" + crs.cancelReportType
            +":reason=" + crs.cancelReason
            +":productKey=" + crs.productKey
            +":sessionName=" + crs.sessionName
            +":cancelledQuant=" + crs.cancelledQuantity
            +":tlcQuant=" + crs.tlcQuantity
            +":mismatchedQuant=" + crs.mismatchedQuantity
            +":timeSent=" + timeSent
            +":orsId=" + crs.orsId
            +":totalCancelledQuant=" + crs.totalCancelledQuantity
            +":userAssignedCancelId=" + crs.userAssignedCancelId
            ;
     }

  /**
   * Does nothing, so calling it has no effect on this proxy.
   */
  public void startMethodInstrumentation(boolean instrument){
  }

/**
 * Does nothing, like startMethodInstrumentation.
 */
public void stopMethodInstrumentation(){

}}
