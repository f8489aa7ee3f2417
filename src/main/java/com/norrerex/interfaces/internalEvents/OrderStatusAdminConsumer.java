/*
 * Declares the four calls that reach the order back end: two forms of order status ack, a request
 * to publish unacked statuses for a user, and a status subscription for a user. Each may fail with
 * a system, communication, validation or authorization error.
 */
package com.norrerex.interfaces.internalEvents;

import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.idl.order.OrderAcknowledgeStruct;
import com.norrerex.idl.order.OrderAcknowledgeStructV3;
import com.norrerex.idl.util.RoutingParameterStruct;

/**
 * The order back end: takes order status acks and publish requests.
 */
public interface OrderStatusAdminConsumer
{
    /**
     * The first form names its target groups as a bare array of group keys.
     */
    void ackOrderStatus(int[] groups, OrderAcknowledgeStruct orderAck)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException;

    /**
     * The V3 form carries its routing in a RoutingParameterStruct instead of a group array.
     */
    void ackOrderStatusV3(RoutingParameterStruct routingParameters, OrderAcknowledgeStructV3 orderAck)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException;

    void publishUnackedOrderStatus(RoutingParameterStruct routingParameters, String userId)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException;

    /**
     * Takes only the user id, with no groups or routing.
     */
    void subscribeOrderStatus(String userId)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException;
}
