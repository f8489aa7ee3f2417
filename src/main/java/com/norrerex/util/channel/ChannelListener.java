package com.norrerex.util.channel;

/**
 * Receives the events of the supplier channels it is registered on.
 */
public interface ChannelListener
{
    /**
     * Called with each event of every channel the listener is registered on.
     */
    void channelUpdate(ChannelEvent event);
}
