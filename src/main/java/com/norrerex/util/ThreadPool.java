package com.norrerex.util;

import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed number of daemon worker threads, named after the pool, that run scheduled
 * {@link ThreadCommand}s in the order they were scheduled.
 */
public class ThreadPool
{
    private final String name;
    private final ExecutorService executor;

    public ThreadPool(int numThreads, String name)
    {
        this.name = name;
        AtomicInteger threadCount = new AtomicInteger();
        executor = Executors.newFixedThreadPool(numThreads, runnable ->
        {
            Thread thread = new Thread(runnable, name + "-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Queues the command; a worker runs its execute() and then its complete().
     *
     * @throws InvalidThreadPoolStateException if the pool can no longer take work
     */
    public void schedule(ThreadCommand command) throws InvalidThreadPoolStateException
    {
        try
        {
            executor.execute(() -> run(command));
        }
        catch (RejectedExecutionException e)
        {
            throw new InvalidThreadPoolStateException("Thread pool " + name + " can no longer take work", e);
        }
    }

    private void run(ThreadCommand command)
    {
        try
        {
            command.execute();
        }
        catch (RuntimeException e)
        {
            Log.exception("ThreadPool " + name + "::command failed", e);
        }
        finally
        {
            command.complete();
        }
    }
}
