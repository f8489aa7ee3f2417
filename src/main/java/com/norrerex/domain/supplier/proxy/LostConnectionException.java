package com.norrerex.domain.supplier.proxy;

/**
 * Thrown by a listener's channelUpdate when its consumer can no longer be reached;
 * the supplier then drops the listener from every channel.
 */
public class LostConnectionException extends RuntimeException
{
    public LostConnectionException()
    {
        super();
    }
}
