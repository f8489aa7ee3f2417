package com.norrerex.util.event;

import com.norrerex.util.channel.ChannelEvent;

/**
 * The process-wide event channel adapter: makes the channel events that are dispatched
 * to the suppliers and holds the process default for dynamic channels, which every
 * new supplier starts with.
 */
public class EventChannelAdapter
{
    private volatile boolean dynamicChannels;

    EventChannelAdapter()
    {
    }

    /**
     * Sets whether channels are dropped when their last listener goes (the default for new suppliers).
     */
    public void setDynamicChannels(boolean dynamicChannels)
    {
        this.dynamicChannels = dynamicChannels;
    }

    public boolean isDynamicChannels()
    {
        return dynamicChannels;
    }

    /**
     * @return a new event for the channel
     */
    public ChannelEvent getChannelEvent(Object source, Object channel, Object eventData)
    {
        return new ChannelEvent(source, channel, eventData);
    }
}
