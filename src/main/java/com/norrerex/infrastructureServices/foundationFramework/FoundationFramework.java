/*
 * Holds, in one process-wide singleton, the ORB and root POA that startup code sets, and creates
 * the trader and session management services lazily on first request. Every accessor except
 * getSessionManagementServiceV2 is synchronized on the instance, so lazy creation makes at most
 * one of each service; getSessionManagementServiceV2 gets the same guard by delegating.
 */
package com.norrerex.infrastructureServices.foundationFramework;

import com.norrerex.infrastructureServices.sessionManagementService.SessionManagementServiceImpl;
import com.norrerex.infrastructureServices.sessionManagementService.SessionManagementServiceV2;
import com.norrerex.infrastructureServices.traderService.TraderService;
import com.norrerex.infrastructureServices.traderService.TraderServiceImpl;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;

/**
 * The process's ORB, root POA and outside services.
 */
public class FoundationFramework
{
    private static final FoundationFramework instance = new FoundationFramework();

    private ORB orb;
    private POA rootPOA;
    private TraderService traderService;
    private SessionManagementServiceV2 sessionManagementService;

    private FoundationFramework()
    {
    }

    public static FoundationFramework getInstance()
    {
        return instance;
    }

    /**
     * Both values are set together under the lock; until this is called, getOrb and getRootPOA
     * return null.
     */
    public synchronized void setOrb(ORB orb, POA rootPOA)
    {
        this.orb = orb;
        this.rootPOA = rootPOA;
    }

    public synchronized ORB getOrb()
    {
        return orb;
    }

    public synchronized POA getRootPOA()
    {
        return rootPOA;
    }

    public synchronized TraderService getTraderService()
    {
        if (traderService == null)
        {
            traderService = new TraderServiceImpl();
        }
        return traderService;
    }

    public synchronized SessionManagementServiceV2 getSessionManagementService()
    {
        if (sessionManagementService == null)
        {
            sessionManagementService = new SessionManagementServiceImpl();
        }
        return sessionManagementService;
    }

    /**
     * Another name for getSessionManagementService, returning the same object.
     */
    public SessionManagementServiceV2 getSessionManagementServiceV2()
    {
        return getSessionManagementService();
    }
}
