package com.norrerex.infrastructureServices.foundationFramework;

import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.infrastructureServices.orbService.NoSuchPOAException;

import java.util.Properties;

import org.omg.CORBA.UserException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.Servant;

/**
 * Activates servants in the root POA and offers them to the trader.
 */
public class POAHelper
{
    private POAHelper()
    {
    }

    /**
     * Activates the servant in the root POA; an active servant stays as it is.
     */
    public static void connect(Servant servant, BOHome home) throws NoSuchPOAException
    {
        try
        {
            rootPOA().activate_object(servant);
        }
        catch (ServantAlreadyActive e)
        {
            // already connected
        }
        catch (UserException e)
        {
            throw new NoSuchPOAException("Cannot activate servant in the RootPOA", e);
        }
    }

    /**
     * Connects the servant if needed and exports its reference to the trader under the service name.
     */
    public static void export(Servant servant, String serviceName, Properties properties, BOHome home)
            throws NoSuchPOAException
    {
        org.omg.CORBA.Object reference = reference(servant);
        FoundationFramework.getInstance().getTraderService().export(serviceName, reference, properties);
        Log.debug(home, "Exported " + serviceName + " " + properties);
    }

    /**
     * Returns the reference of the servant, connecting it if needed.
     */
    public static org.omg.CORBA.Object reference(Servant servant) throws NoSuchPOAException
    {
        connect(servant, null);
        try
        {
            return rootPOA().servant_to_reference(servant);
        }
        catch (UserException e)
        {
            throw new NoSuchPOAException("Cannot get a reference from the RootPOA", e);
        }
    }

    private static POA rootPOA() throws NoSuchPOAException
    {
        POA rootPOA = FoundationFramework.getInstance().getRootPOA();
        if (rootPOA == null)
        {
            throw new NoSuchPOAException("RootPOA not started", null);
        }
        return rootPOA;
    }
}
