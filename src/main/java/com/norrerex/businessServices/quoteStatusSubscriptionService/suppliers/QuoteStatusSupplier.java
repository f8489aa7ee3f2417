/*
 * Manages channel listeners for quote status events and lets each listener optionally carry a
 * QuoteStatusBlocker sized at registration. addChannelListener stores the blocker in a map keyed
 * by listener and then delegates to the base registration. removeChannelListener drops the blocker
 * once the listener is no longer registered. getListenerProxy reads the same map to choose between
 * a blocking proxy and a plain one, so the map is the state these paths share.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers;

import com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.proxy.QuoteStatusConsumerProxy;
import com.norrerex.domain.supplier.BaseSupplier;
import com.norrerex.domain.supplier.proxy.BlockedSupplierChannelListenerProxy;
import com.norrerex.domain.supplier.proxy.SupplierChannelListenerProxy;
import com.norrerex.util.channel.ChannelListener;
import com.norrerex.util.channel.ChannelListenerProxy;

import java.util.HashMap;
import java.util.Map;

public class QuoteStatusSupplier extends BaseSupplier
{

    /**
     * Holds one blocker per listener, keyed by the listener's equals and hashCode. Entries exist
     * only for listeners added with a non-negative block size.
     */
    protected Map<ChannelListener, QuoteStatusBlocker> blockedListeners = new HashMap<ChannelListener, QuoteStatusBlocker>(
            11);

    /**
     * @see BaseSupplier#getListenerClassName
     */
    public String getListenerClassName()
    {
        return QuoteStatusConsumerProxy.class.getName();
    }

    private void addToBlockedListeners(ChannelListener listener, int blockSize)
    {
        QuoteStatusBlocker qsblocker = blockedListeners.get(listener);

        // An existing blocker is kept, so re-adding a listener with block size 10 after adding it
        // with 5 still uses the size-5 blocker.
        if (qsblocker == null)
        {
            blockedListeners.put(listener, new QuoteStatusBlocker(blockSize));
        }
    }

    private void removeFromBlockedListeners(ChannelListener listener)
    {
        blockedListeners.remove(listener);
    }

    /**
     * <b>Add the given listener.</b> A non-negative block size registers a blocker for the listener.
     *
     * @param group routing group
     * @param listener callback interface
     * @param key distinguishes a remote listener
     * @param blockSize max size block
     * @return proxy for the listener
     */
    public synchronized ChannelListenerProxy addChannelListener(Object group, ChannelListener listener, Object key, int blockSize)
    {
        ChannelListenerProxy listenerProxy = null;

        // Negative sizes such as -1 skip the blocker, while zero and above create one.
        if (blockSize < 0)
        {
            listenerProxy = super.addChannelListener(group, listener, key);
        }
        else
        {
            // The blocker goes into the map before the base registration, so it is already there
            // when a proxy for this listener is requested.
            addToBlockedListeners(listener,blockSize);
            listenerProxy = super.addChannelListener(group, listener, key);
        }
        return listenerProxy;
    }

    /**
     * @see BaseSupplier#removeChannelListener
     */
    public synchronized ChannelListenerProxy removeChannelListener(Object group, ChannelListener listener, Object key,
                                                                   boolean blocked)
    {
        ChannelListenerProxy listenerProxy = null;

        if (!blocked)
        {
            listenerProxy = super.removeChannelListener(group, listener, key);
        }
        else
        {
            listenerProxy = super.removeChannelListener(group, listener, key);
            // The blocker is kept while isListener still reports the listener, so removing one of
            // several registrations leaves blocking in place. With blocked false, the entry is
            // never removed here.
            if(!isListener(listener))
            {
                removeFromBlockedListeners(listener);
            }
        }
        return listenerProxy;
    }

    /**
     * @see BaseSupplier#getListenerProxy
     */
    public ChannelListenerProxy getListenerProxy(ChannelListener listener)
    {
        QuoteStatusBlocker qsblocker = blockedListeners.get(listener);

        // A listener with a blocker gets a BlockedSupplierChannelListenerProxy wired to that
        // blocker, and any other listener gets a plain SupplierChannelListenerProxy. Both use this
        // supplier's thread pool.
        if (qsblocker != null)
        {
            BlockedSupplierChannelListenerProxy channelListenerProxy =
                    new BlockedSupplierChannelListenerProxy(listener, this, getThreadPool());
            channelListenerProxy.setChannelEventBlocker(qsblocker);
            return channelListenerProxy;
        }
        else
        {
            return new SupplierChannelListenerProxy(listener, this, getThreadPool());
        }
    }

}
