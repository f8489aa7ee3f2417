package com.norrerex.infrastructureServices.foundationFramework.exceptionHandling;

/**
 * A framework failure worth logging, e.g. an unknown home.
 */
public class CBOELoggableException extends Exception
{
    public CBOELoggableException(String message)
    {
        super(message);
    }
}
