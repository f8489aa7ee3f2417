package com.norrerex.server.util;

/**
 * Narrows CORBA references through their generated helpers.
 */
public class ObjectResolver
{
    private ObjectResolver()
    {
    }

    /**
     * Narrows the reference with {@code <helperClassName>.narrow(org.omg.CORBA.Object)}.
     */
    public static org.omg.CORBA.Object resolveObject(org.omg.CORBA.Object obj, String helperClassName, int timeoutMillis)
            throws ReflectiveOperationException
    {
        Class<?> helper = Class.forName(helperClassName);
        // GlassFish ORB has no per-reference timeout (no RelativeRoundtripTimeoutPolicy factory), so timeoutMillis is unused.
        return (org.omg.CORBA.Object) helper.getMethod("narrow", org.omg.CORBA.Object.class).invoke(null, obj);
    }
}
