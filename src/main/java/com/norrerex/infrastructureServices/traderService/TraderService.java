package com.norrerex.infrastructureServices.traderService;

import java.util.Properties;

/**
 * Offers service references under service names, for clients to look up.
 */
public interface TraderService
{
    void export(String serviceName, org.omg.CORBA.Object reference, Properties properties);

    /**
     * Removes the offers of the service that match the constraint (e.g. {@code routename==X}).
     */
    void withdraw(String serviceName, String constraint);

    /**
     * @return the IOR string of an offer of the service, or null
     */
    String lookup(String serviceName);
}
