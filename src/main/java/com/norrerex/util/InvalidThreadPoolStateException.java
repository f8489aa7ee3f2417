package com.norrerex.util;

/**
 * Thrown by {@link ThreadPool#schedule} when the pool can no longer take work.
 */
public class InvalidThreadPoolStateException extends Exception
{
    public InvalidThreadPoolStateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
