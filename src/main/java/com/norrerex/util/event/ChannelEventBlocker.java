package com.norrerex.util.event;

import com.norrerex.util.channel.ChannelEvent;

/**
 * Combines several channel events into one blocked event.
 */
public interface ChannelEventBlocker
{
    /**
     * @return the largest number of events to combine into one block
     */
    int getMaxBlockSize();

    /**
     * @param events the events to combine, in arrival order (none null)
     * @return the one event that carries them all
     */
    ChannelEvent blockEvents(ChannelEvent[] events);
}
