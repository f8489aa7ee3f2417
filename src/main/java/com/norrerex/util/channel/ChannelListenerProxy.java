package com.norrerex.util.channel;

/**
 * Stands between a supplier and one of its listeners: the supplier hands every event
 * for the listener to the proxy, which delivers it to the listener.
 */
public abstract class ChannelListenerProxy implements ChannelListener
{
    /** The listener that the events are delivered to. */
    protected final ChannelListener channelListener;
    /** The supplier that the listener is registered with. */
    protected final Object supplier;

    /**
     * Both references are final, so neither can change after construction; subclasses decide how
     * each event reaches channelListener.
     */
    protected ChannelListenerProxy(ChannelListener channelListener, Object supplier)
    {
        this.channelListener = channelListener;
        this.supplier = supplier;
    }
}
