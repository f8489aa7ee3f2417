package com.norrerex.domain.supplier.proxy;

import com.norrerex.domain.supplier.BaseSupplier;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.util.InvalidThreadPoolStateException;
import com.norrerex.util.ThreadCommand;
import com.norrerex.util.ThreadPool;
import com.norrerex.util.channel.ChannelEvent;
import com.norrerex.util.channel.ChannelListener;
import com.norrerex.util.channel.ChannelListenerProxy;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Queues the events for one listener and delivers them in order on the supplier's thread
 * pool, one delivery at a time. When the listener throws LostConnectionException it is
 * removed from every channel of the supplier and its queued events are dropped.
 */
public class SupplierChannelListenerProxy extends ChannelListenerProxy
{
    private final ThreadPool threadPool;
    /** the events not yet delivered; also the lock for deliveryScheduled */
    private final Deque<ChannelEvent> queue = new ArrayDeque<>();
    /** whether a delivery command is scheduled or running (at most one is) */
    private boolean deliveryScheduled;

    public SupplierChannelListenerProxy(ChannelListener listener, BaseSupplier supplier, ThreadPool threadPool)
    {
        super(listener, supplier);
        this.threadPool = threadPool;
    }

    /**
     * Queues the event and schedules a delivery if none is pending.
     */
    public void channelUpdate(ChannelEvent event)
    {
        synchronized (queue)
        {
            queue.addLast(event);
            if (!deliveryScheduled)
            {
                scheduleDelivery();
            }
        }
    }

    /**
     * Takes the next event to deliver from the queue. Called on the delivering thread,
     * only while the queue holds at least one event.
     */
    protected ChannelEvent nextEvent()
    {
        return takeEvents(1)[0];
    }

    /**
     * Removes and returns up to max queued events, oldest first.
     */
    protected ChannelEvent[] takeEvents(int max)
    {
        synchronized (queue)
        {
            ChannelEvent[] events = new ChannelEvent[Math.min(max, queue.size())];
            for (int i = 0; i < events.length; i++)
            {
                events[i] = queue.removeFirst();
            }
            return events;
        }
    }

    /** Caller holds the queue lock. */
    private void scheduleDelivery()
    {
        try
        {
            threadPool.schedule(new DeliveryCommand());
            deliveryScheduled = true;
        }
        catch (InvalidThreadPoolStateException e)
        {
            deliveryScheduled = false;
            Log.exception("SupplierChannelListenerProxy::cannot schedule delivery to " + channelListener, e);
        }
    }

    private void deliverNextEvent()
    {
        try
        {
            channelListener.channelUpdate(nextEvent());
        }
        catch (LostConnectionException e)
        {
            Log.alarm("SupplierChannelListenerProxy::lost connection to " + channelListener + ", removing it from every channel");
            ((BaseSupplier) supplier).removeListenerFromAllChannels(channelListener);
            synchronized (queue)
            {
                queue.clear();
            }
        }
        catch (RuntimeException e)
        {
            Log.exception("SupplierChannelListenerProxy::delivery to " + channelListener + " failed", e);
        }
    }

    /** Delivers one event (or block), then reschedules itself while events remain. */
    private class DeliveryCommand extends ThreadCommand
    {
        public void execute()
        {
            deliverNextEvent();
        }

        public void complete()
        {
            synchronized (queue)
            {
                if (queue.isEmpty())
                {
                    deliveryScheduled = false;
                }
                else
                {
                    scheduleDelivery();
                }
            }
        }
    }
}
