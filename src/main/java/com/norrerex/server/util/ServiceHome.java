package com.norrerex.server.util;

import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.foundationFramework.POAHelper;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.infrastructureServices.orbService.NoSuchPOAException;

import org.omg.PortableServer.Servant;

/**
 * A home that serves its objects over the ORB.
 */
public class ServiceHome extends BOHome
{
    private String smaType;

    public ServiceHome()
    {
    }

    /**
     * Sets the systems-management type of the home (shown in its log lines).
     */
    public void setSmaType(String smaType)
    {
        this.smaType = smaType;
    }

    /**
     * Activates the servant in the root POA; a failure is logged.
     */
    public void connectToPOA(Servant servant)
    {
        try
        {
            POAHelper.connect(servant, this);
        }
        catch (NoSuchPOAException e)
        {
            Log.exception(this, "Unable to connect " + smaType + " to the POA", e);
        }
    }
}
