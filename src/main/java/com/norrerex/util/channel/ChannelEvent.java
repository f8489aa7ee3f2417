package com.norrerex.util.channel;

/**
 * An event on a channel: who sent it, the channel (usually a ChannelKey) and the data.
 */
public class ChannelEvent
{
    private final Object source;
    private final Object channel;
    private final Object eventData;

    public ChannelEvent(Object source, Object channel, Object eventData)
    {
        this.source = source;
        this.channel = channel;
        this.eventData = eventData;
    }

    public Object getSource()
    {
        return source;
    }

    public Object getChannel()
    {
        return channel;
    }

    public Object getEventData()
    {
        return eventData;
    }
}
