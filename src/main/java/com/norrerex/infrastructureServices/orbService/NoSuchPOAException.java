package com.norrerex.infrastructureServices.orbService;

/**
 * The POA needed to activate a servant is missing or refuses it.
 */
public class NoSuchPOAException extends Exception
{
    public NoSuchPOAException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
