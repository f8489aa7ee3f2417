/*
 * Supplies order-status channel events and lets a listener opt into batching. Registering with a
 * non-negative block size records an OrderStatusBlocker for that listener. getListenerProxy then
 * wraps that listener in a blocked proxy that carries the blocker, and gives a plain proxy to a
 * listener that has none. The blocker map is filled by addChannelListener and pruned by
 * removeChannelListener once the listener has no registration left.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService.suppliers;

import com.norrerex.businessServices.orderStatusSubscriptionService.suppliers.proxy.OrderStatusConsumerProxy;
import com.norrerex.domain.supplier.BaseSupplier;
import com.norrerex.domain.supplier.proxy.BlockedSupplierChannelListenerProxy;
import com.norrerex.domain.supplier.proxy.SupplierChannelListenerProxy;
import com.norrerex.util.channel.ChannelListener;
import com.norrerex.util.channel.ChannelListenerProxy;

import java.util.HashMap;
import java.util.Map;

public class OrderStatusSupplier extends BaseSupplier
{
    /**
     * Holds one blocker per listener; entries are added and removed only inside the synchronized
     * add and remove methods.
     */
    protected Map<ChannelListener, OrderStatusBlocker> blockedListeners = new HashMap<>(11);

    public OrderStatusSupplier()
    {
        super();
    }
    public String getListenerClassName()
    {
        return OrderStatusConsumerProxy.class.getName();
    }
    /**
     * The first block size recorded for a listener wins: a later registration with a different
     * size keeps the existing blocker unchanged.
     */
    private void addToBlockedListeners(ChannelListener listener, int blockSize)
    {
        OrderStatusBlocker osblocker = blockedListeners.get(listener);
        if (osblocker == null)
        {
            blockedListeners.put(listener, new OrderStatusBlocker(blockSize));
        }
    }
    private void removeFromBlockedListeners(ChannelListener listener)
    {
        blockedListeners.remove(listener);
    }

    public synchronized ChannelListenerProxy addChannelListener(Object group, ChannelListener listener, Object key, int blockSize)
    {
        ChannelListenerProxy listenerProxy = null;
        // Only a negative size means unbatched; a size of zero still records a blocker.
        if (blockSize < 0)
        {
            listenerProxy = super.addChannelListener(group, listener, key);
        }
        else
        {
            // Recorded before the base registration, so any proxy lookup made from then on finds
            // the blocker.
            addToBlockedListeners(listener, blockSize);
            listenerProxy = super.addChannelListener(group, listener, key);
        }
        return listenerProxy;
    }
    public synchronized ChannelListenerProxy removeChannelListener(Object group, ChannelListener listener, Object key, boolean blocked)
    {
        ChannelListenerProxy listenerProxy = null;
        if (!blocked)
        {
            listenerProxy = super.removeChannelListener(group, listener, key);
        }
        else
        {
            listenerProxy = super.removeChannelListener(group, listener, key);
            // The blocker is kept while the listener still has another registration, so removing
            // one group or key does not unbatch the others.
            if (!this.isListener(listener))
            {
                removeFromBlockedListeners(listener);
            }
        }
        return listenerProxy;
    }

    public ChannelListenerProxy getListenerProxy(ChannelListener listener)
    {
        // The choice depends only on whether addChannelListener earlier ran for this listener with
        // a non-negative size.
        OrderStatusBlocker osblocker = blockedListeners.get(listener);
        if (osblocker != null)
        {
            BlockedSupplierChannelListenerProxy channelListenerProxy = new BlockedSupplierChannelListenerProxy(listener, this, getThreadPool());
            channelListenerProxy.setChannelEventBlocker(osblocker);
            return channelListenerProxy;
        }
        else
        {
            return new SupplierChannelListenerProxy(listener, this, getThreadPool());
        }
    }

}
