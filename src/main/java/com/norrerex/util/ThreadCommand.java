package com.norrerex.util;

/**
 * A unit of work for a {@link ThreadPool}: the worker runs {@link #execute()},
 * then {@link #complete()}.
 */
public abstract class ThreadCommand
{
    /**
     * Does the work.
     */
    public abstract void execute();

    /**
     * Called on the worker after {@link #execute()} has returned or failed. Does nothing by default.
     */
    public void complete()
    {
    }
}
