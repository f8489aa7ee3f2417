package com.norrerex.domain.supplier.proxy;

import com.norrerex.domain.supplier.BaseSupplier;
import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.foundationFramework.BObject;
import com.norrerex.util.channel.ChannelListener;

import java.util.Objects;

/**
 * Base of the consumer proxies: a business object that listens on a supplier's channels
 * for one remote consumer. Proxies are equal when their hash keys (the consumer's IOR)
 * are, so a proxy made anew for the same consumer finds the registered one.
 */
public abstract class BaseSupplierProxy extends BObject implements ChannelListener
{
    /** The supplier this proxy listens to. */
    protected final BaseSupplier supplier;
    private Object hashKey;

    /**
     * @param home the home of this proxy, or null to leave it unset
     * @param supplier the supplier this proxy listens to
     */
    public BaseSupplierProxy(BOHome home, BaseSupplier supplier)
    {
        super();
        this.supplier = supplier;
        if (home != null)
        {
            setBOHome(home);
        }
    }

    public void setHashKey(Object hashKey)
    {
        this.hashKey = hashKey;
    }

    public Object getHashKey()
    {
        return hashKey;
    }

    /**
     * Equal to a proxy of the same class with an equal hash key; without a hash key, only to itself.
     */
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (hashKey == null || other == null || other.getClass() != getClass())
        {
            return false;
        }
        return Objects.equals(hashKey, ((BaseSupplierProxy) other).hashKey);
    }

    public int hashCode()
    {
        return hashKey == null ? System.identityHashCode(this) : hashKey.hashCode();
    }
}
