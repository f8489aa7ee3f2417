package com.norrerex.domain.supplier;

import com.norrerex.domain.supplier.proxy.SupplierChannelListenerProxy;
import com.norrerex.util.ThreadPool;
import com.norrerex.util.channel.ChannelEvent;
import com.norrerex.util.channel.ChannelListener;
import com.norrerex.util.channel.ChannelListenerProxy;
import com.norrerex.util.event.EventChannelAdapterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the listeners of each channel key and dispatches every channel event to the
 * listeners of its channel. Each listener gets one ChannelListenerProxy (made by
 * {@link #getListenerProxy}) while it is registered under at least one key; the proxies
 * deliver on the supplier's thread pool. All methods are synchronized on the supplier.
 */
public abstract class BaseSupplier
{
    private static final int THREAD_COUNT = 8;

    /** channel key -> its listeners, in the order they were added */
    private final Map<Object, Set<ChannelListener>> channels = new HashMap<>();
    /** listener -> its proxy and the keys it is registered under */
    private final Map<ChannelListener, Registration> registrations = new HashMap<>();
    private final ThreadPool threadPool;
    private boolean dynamicChannels;

    public BaseSupplier()
    {
        threadPool = new ThreadPool(THREAD_COUNT, getClass().getSimpleName());
        dynamicChannels = EventChannelAdapterFactory.find().isDynamicChannels();
    }

    /**
     * @return the class name of the listeners this supplier serves
     */
    public abstract String getListenerClassName();

    /**
     * Makes the proxy through which the listener gets its events; called once when the
     * listener is first added.
     */
    public ChannelListenerProxy getListenerProxy(ChannelListener listener)
    {
        return new SupplierChannelListenerProxy(listener, this, getThreadPool());
    }

    /**
     * @return the pool on which this supplier's proxies deliver events
     */
    public ThreadPool getThreadPool()
    {
        return threadPool;
    }

    /**
     * With dynamic channels a channel is dropped when its last listener is removed;
     * otherwise it is kept, empty.
     */
    public synchronized void setDynamicChannels(boolean dynamicChannels)
    {
        this.dynamicChannels = dynamicChannels;
        if (dynamicChannels)
        {
            channels.values().removeIf(Set::isEmpty);
        }
    }

    /**
     * Registers the listener under the key (a channel is created on its first listener).
     *
     * @param group the party that registers the listener (not part of the channel)
     * @return the listener's proxy
     */
    public synchronized ChannelListenerProxy addChannelListener(Object group, ChannelListener listener, Object key)
    {
        Registration registration = registrations.get(listener);
        if (registration == null)
        {
            registration = new Registration(getListenerProxy(listener));
            registrations.put(listener, registration);
        }
        registration.keys.add(key);
        channels.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(listener);
        return registration.proxy;
    }

    /**
     * Removes the listener from the key; the listener's proxy is dropped once the listener
     * is under no key.
     *
     * @param group the party that registered the listener (not part of the channel)
     * @return the listener's proxy, or null if the listener was not registered
     */
    public synchronized ChannelListenerProxy removeChannelListener(Object group, ChannelListener listener, Object key)
    {
        Registration registration = registrations.get(listener);
        if (registration == null)
        {
            return null;
        }
        Set<ChannelListener> listeners = channels.get(key);
        if (listeners != null)
        {
            listeners.remove(listener);
            if (listeners.isEmpty() && dynamicChannels)
            {
                channels.remove(key);
            }
        }
        registration.keys.remove(key);
        if (registration.keys.isEmpty())
        {
            registrations.remove(listener);
        }
        return registration.proxy;
    }

    /**
     * Removes the listener from every key it is registered under (e.g. after its connection was lost).
     */
    public synchronized void removeListenerFromAllChannels(ChannelListener listener)
    {
        Registration registration = registrations.get(listener);
        if (registration != null)
        {
            for (Object key : new ArrayList<>(registration.keys))
            {
                removeChannelListener(null, listener, key);
            }
        }
    }

    /**
     * @return whether the listener is registered under at least one key
     */
    public synchronized boolean isListener(ChannelListener listener)
    {
        return registrations.containsKey(listener);
    }

    /**
     * Hands the event to the proxy of every listener registered under the event's channel.
     */
    public synchronized void dispatch(ChannelEvent event)
    {
        Set<ChannelListener> listeners = channels.get(event.getChannel());
        if (listeners != null)
        {
            for (ChannelListener listener : listeners)
            {
                registrations.get(listener).proxy.channelUpdate(event);
            }
        }
    }

    /** A listener's proxy and the keys it is registered under. */
    private static final class Registration
    {
        final ChannelListenerProxy proxy;
        final Set<Object> keys = new HashSet<>();

        Registration(ChannelListenerProxy proxy)
        {
            this.proxy = proxy;
        }
    }
}
