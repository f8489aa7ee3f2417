package com.norrerex.infrastructureServices.foundationFramework;

import com.norrerex.infrastructureServices.systemsManagementService.NoSuchPropertyException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the homes: a named factory and container of business objects,
 * with empty lifecycle hooks that the framework calls in order.
 */
public class BOHome
{
    private String name;
    private final Set<BObject> container = Collections.synchronizedSet(new LinkedHashSet<>());

    public BOHome()
    {
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Makes this home the object's home and keeps the object.
     */
    public void addToContainer(BObject bo)
    {
        bo.setBOHome(this);
        container.add(bo);
    }

    /**
     * Returns a proxy over all interfaces of the object's class hierarchy that forwards every call to it.
     */
    public Object createInterceptor(BObject bo) throws Exception
    {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = bo.getClass(); c != null; c = c.getSuperclass())
        {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        InvocationHandler forwarder = (proxy, method, args) ->
        {
            try
            {
                return method.invoke(bo, args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getTargetException();
            }
        };
        return Proxy.newProxyInstance(bo.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]), forwarder);
    }

    /**
     * Returns the system property {@code <home name>.<key>}.
     */
    public String getProperty(String key) throws NoSuchPropertyException
    {
        String property = name + "." + key;
        String value = System.getProperty(property);
        if (value == null)
        {
            throw new NoSuchPropertyException(property);
        }
        return value;
    }

    public void initialize()
    {
    }

    public void start()
    {
    }

    public void goSlave()
    {
    }

    public void goMaster(boolean failover)
    {
    }

    public void shutdown()
    {
    }
}
