package com.norrerex.interfaces.events;

import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.util.ChannelKey;

/**
 * Home of the order status event consumer: sets the channel keys taken from the event channel.
 */
public interface IECOrderStatusConsumerHome
{
    /**
     * Adds channelKey to the keys this consumer takes from the event channel.
     */
    void addFilter(ChannelKey channelKey)
            throws SystemException, CommunicationException, AuthorizationException, DataValidationException;

    /**
     * Undoes addFilter for channelKey; both calls can throw all four exception kinds.
     */
    void removeFilter(ChannelKey channelKey)
            throws SystemException, CommunicationException, AuthorizationException, DataValidationException;
}
