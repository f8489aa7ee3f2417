/*
 * Declares the four calls that reach the quote back end: two forms of quote status ack, a request
 * to publish unacked statuses for a user, and a status subscription for a user. Each may fail with
 * a system, communication, validation or authorization error.
 */
package com.norrerex.interfaces.internalEvents;

import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.idl.quote.QuoteAcknowledgeStruct;
import com.norrerex.idl.quote.QuoteAcknowledgeStructV3;
import com.norrerex.idl.util.RoutingParameterStruct;

/**
 * The quote back end: takes quote status acks and publish requests.
 */
public interface QuoteStatusAdminConsumer
{
    /**
     * The first form names its target groups as a bare array of group keys.
     */
    void ackQuoteStatus(int[] groups, QuoteAcknowledgeStruct quoteAck)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException;

    /**
     * The V3 form carries its routing in a RoutingParameterStruct instead of a group array.
     */
    void ackQuoteStatusV3(RoutingParameterStruct routingParameters, QuoteAcknowledgeStructV3 quoteAck)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException;

    void publishUnackedQuoteStatus(RoutingParameterStruct routingParameters, String userId)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException;

    /**
     * Takes only the user id, with no groups or routing.
     */
    void subscribeQuoteStatus(String userId)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException;
}
