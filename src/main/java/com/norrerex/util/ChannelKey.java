package com.norrerex.util;

import java.util.Objects;

/**
 * Identifies a supplier channel: a channel type and a key within that type
 * (a user id, a firm, ...). Two channel keys are equal when both parts are equal.
 */
public final class ChannelKey
{
    public final int channelType;
    public final Object key;

    public ChannelKey(int channelType, Object key)
    {
        this.channelType = channelType;
        this.key = key;
    }

    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof ChannelKey))
        {
            return false;
        }
        ChannelKey that = (ChannelKey) other;
        return channelType == that.channelType && Objects.equals(key, that.key);
    }

    public int hashCode()
    {
        return 31 * channelType + Objects.hashCode(key);
    }

    public String toString()
    {
        return "ChannelKey[" + channelType + ":" + key + "]";
    }
}
