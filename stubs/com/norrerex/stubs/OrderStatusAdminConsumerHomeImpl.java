// Stand-in for the order back end (order status admin events): logs each ack and
// publish request with what it received.
package com.norrerex.stubs;

import com.norrerex.idl.order.OrderAcknowledgeStruct;
import com.norrerex.idl.order.OrderAcknowledgeStructV3;
import com.norrerex.idl.util.RoutingParameterStruct;
import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.internalEvents.OrderStatusAdminConsumer;
import com.norrerex.interfaces.internalEvents.OrderStatusAdminConsumerHome;

import java.util.Arrays;

public class OrderStatusAdminConsumerHomeImpl extends BOHome implements OrderStatusAdminConsumerHome
{
    private final OrderStatusAdminConsumer orderStatusAdminConsumer = new OrderStatusAdminConsumerImpl();

    public OrderStatusAdminConsumer find()
    {
        return orderStatusAdminConsumer;
    }

    private static class OrderStatusAdminConsumerImpl implements OrderStatusAdminConsumer
    {
        public void ackOrderStatus(int[] groups, OrderAcknowledgeStruct orderAck)
        {
            Log.information(this, "ackOrderStatus groups:" + Arrays.toString(groups) +
                " classKey:" + orderAck.classKey);
        }

        public void ackOrderStatusV3(RoutingParameterStruct routing, OrderAcknowledgeStructV3 orderAck)
        {
            Log.information(this, "ackOrderStatusV3 groups:" + Arrays.toString(routing.groups) +
                " classKey:" + orderAck.classKey);
        }

        public void publishUnackedOrderStatus(RoutingParameterStruct routing, String userId)
        {
            Log.information(this, "publishUnackedOrderStatus groups:" + Arrays.toString(routing.groups) +
                " classKey:" + routing.classKey + " user:" + userId);
        }

        public void subscribeOrderStatus(String userId)
        {
            Log.information(this, "subscribeOrderStatus user:" + userId);
        }
    }
}
