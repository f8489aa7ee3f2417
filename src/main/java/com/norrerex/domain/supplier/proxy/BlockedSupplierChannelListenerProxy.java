package com.norrerex.domain.supplier.proxy;

import com.norrerex.domain.supplier.BaseSupplier;
import com.norrerex.util.ThreadPool;
import com.norrerex.util.channel.ChannelEvent;
import com.norrerex.util.channel.ChannelListener;
import com.norrerex.util.event.ChannelEventBlocker;

/**
 * A SupplierChannelListenerProxy that delivers blocks: each delivery takes up to the
 * blocker's maximum block size of queued events and delivers the one event that the
 * blocker makes of them.
 */
public class BlockedSupplierChannelListenerProxy extends SupplierChannelListenerProxy
{
    private volatile ChannelEventBlocker channelEventBlocker;

    public BlockedSupplierChannelListenerProxy(ChannelListener listener, BaseSupplier supplier, ThreadPool threadPool)
    {
        super(listener, supplier, threadPool);
    }

    public void setChannelEventBlocker(ChannelEventBlocker channelEventBlocker)
    {
        this.channelEventBlocker = channelEventBlocker;
    }

    /**
     * Blocks up to getMaxBlockSize() (at least 1) queued events into one; without a
     * blocker, takes a single event.
     */
    protected ChannelEvent nextEvent()
    {
        ChannelEventBlocker blocker = channelEventBlocker;
        if (blocker == null)
        {
            return super.nextEvent();
        }
        return blocker.blockEvents(takeEvents(Math.max(1, blocker.getMaxBlockSize())));
    }
}
