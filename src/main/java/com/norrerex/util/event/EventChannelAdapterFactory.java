package com.norrerex.util.event;

/**
 * Gives access to the one EventChannelAdapter of the process.
 */
public class EventChannelAdapterFactory
{
    private static final EventChannelAdapter eventChannelAdapter = new EventChannelAdapter();

    private EventChannelAdapterFactory()
    {
    }

    public static EventChannelAdapter find()
    {
        return eventChannelAdapter;
    }
}
