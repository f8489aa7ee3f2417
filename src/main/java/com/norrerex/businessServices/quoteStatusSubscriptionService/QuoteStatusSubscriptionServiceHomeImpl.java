/*
 * Builds a single quote status subscription service on first request, wraps it in an interceptor
 * when one can be made, and publishes it through the trader service. initialize, create or find
 * must run before start, because start ties the cached service into a CORBA servant. start
 * connects that servant to the POA, withdraws any earlier offer for the current route, then
 * exports it with the route name and HA host and port properties. goMaster asks the service to
 * register for process back references and logs a SystemException instead of passing it on.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService;

import com.norrerex.domain.util.GenericName;
import com.norrerex.exceptions.SystemException;
import com.norrerex.idl.businessServices.POA_QuoteStatusSubscriptionService_tie;
import com.norrerex.idl.businessServices.QuoteStatusSubscriptionServiceHelper;
import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.foundationFramework.BObject;
import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.foundationFramework.POAHelper;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.infrastructureServices.foundationFramework.utilities.RouteNameHelper;
import com.norrerex.infrastructureServices.orbService.NoSuchPOAException;
import com.norrerex.infrastructureServices.systemsManagementService.ApplicationPropertyHelper;
import com.norrerex.infrastructureServices.systemsManagementService.NoSuchPropertyException;
import com.norrerex.infrastructureServices.traderService.TraderService;
import com.norrerex.interfaces.businessServices.QuoteStatusSubscriptionService;
import com.norrerex.interfaces.businessServices.QuoteStatusSubscriptionServiceHome;

import java.util.Properties;

import org.omg.PortableServer.Servant;

public class QuoteStatusSubscriptionServiceHomeImpl extends BOHome implements QuoteStatusSubscriptionServiceHome
{
	/**
	 * Null until create first runs; afterwards it holds either the interceptor or the bare
	 * implementation, and start and goMaster use it as it is.
	 */
	private QuoteStatusSubscriptionService quoteStatusSubscriptionService;
	
	private void activate (Servant service, String serviceName)
	{
        // Trader Service Info
        FoundationFramework foundationFramework = FoundationFramework.getInstance();
        TraderService traderService = foundationFramework.getTraderService();

        try
        {
            // A NoSuchPOAException from this block becomes an IllegalStateException, so start
            // fails outright instead of carrying on without an export.
            POAHelper.connect(service, this);

            // withdraw old service from trader from this route if present
            traderService.withdraw(serviceName, "routename==" + RouteNameHelper.getRouteName());

            Properties serviceProperties = getServiceProperties();

            POAHelper.export(service, serviceName, serviceProperties, this);
        }
        catch (NoSuchPOAException e)
        {
            Log.exception(this, "Unable to connect QSSS service to POA", e);
            throw new IllegalStateException("Unable to connect QSSS service to POA", e);
        }

	}

	public QuoteStatusSubscriptionService create()
	{
        // Only the first call builds the implementation; later calls, including those through find
        // and initialize, return the cached object.
        if (quoteStatusSubscriptionService == null) 
        {
			BObject impl = new QuoteStatusSubscriptionServiceImpl();
			this.addToContainer(impl);
			impl.create("QuoteStatusSubscriptionService");

            try
            {
				quoteStatusSubscriptionService = (QuoteStatusSubscriptionService)this.createInterceptor(impl);
			}
            catch (Exception e)
            {
				Log.alarm(this, "Unable to create interceptor for QSSS service");
				Log.exception(this, e);
				// When no interceptor can be built, the bare implementation is cast and cached, so
				// callers still get a service, just without interception.
				quoteStatusSubscriptionService = (QuoteStatusSubscriptionService) impl;
			}
        }
        
		return quoteStatusSubscriptionService;
	}

	public QuoteStatusSubscriptionService find()
	{
		return create();
	}

	public void initialize()
	{
		create();
	}

	public void start()
	{
        // Wraps whatever create cached, so create must already have run; otherwise the tie wraps
        // null.
        Servant service = new POA_QuoteStatusSubscriptionService_tie(quoteStatusSubscriptionService);
        String serviceName = QuoteStatusSubscriptionServiceHelper.id();

        // export under the generic name when one is available
        String genericServiceName = GenericName.getGenericName(serviceName, ':');

        // A null generic name falls back to the full repository id from the helper.
        if(null != genericServiceName)
        {
            activate(service, genericServiceName);
        }
        else
        {
            activate(service, serviceName);
        }
	}

	public void goMaster(boolean failover)
	{
        try
        {
            // The failover flag is not read; the same registration runs in both cases.
            quoteStatusSubscriptionService.registerConsumerForProcessBackReferences();
        }
        catch (SystemException se)
        {
            Log.exception(this, "Couldn't register with SMS for CAS's status", se);
        }
    }

    private Properties getServiceProperties()
    {
        Properties serviceProperties = new Properties();

        String inProperty = RouteNameHelper.getRouteName();
        // The route name is added only when it is non-empty; otherwise an alarm is logged and the
        // offer carries no routename.
        if ( inProperty.length()>0 )
        {
            serviceProperties.put( "routename", inProperty);
            inProperty = "";
        }
        else
        {
            Log.alarm("QSSS::Could not find routename");
        }

        // Each HA property falls back to its default when the application property is missing, so
        // the result always holds all four keys.
        serviceProperties = getSystemProperty(serviceProperties, "hahostname", "DefaultHostName");
        serviceProperties = getSystemProperty(serviceProperties, "haport", "0");
        serviceProperties = getSystemProperty(serviceProperties, "haalthostname", "DefaultAltHostName");
        serviceProperties = getSystemProperty(serviceProperties, "haaltport", "0");

        return serviceProperties;

    }

    /**
     * Stores the looked-up value under key in the given Properties, or aDefault after an alarm
     * when the lookup throws NoSuchPropertyException; a missing haport therefore becomes "0". The
     * same object is returned.
     */
    private Properties getSystemProperty(Properties properties,
                                        String key,
                                        String aDefault)
    {
        String inProperty = "";

        try
        {
            inProperty = ApplicationPropertyHelper.getProperty(key);
            properties.put( key, inProperty);
        }
        catch ( NoSuchPropertyException npe )
        {
            Log.alarm( "QSSS::Could not find "+key);
            properties.put( key, aDefault);
        }

        return properties;
    }

}
