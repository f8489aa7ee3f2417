/*
 * Lazily builds one order status subscription service, wraps it in an interceptor when possible,
 * and publishes it as a CORBA servant. create, find and initialize all return the same cached
 * instance. start wraps that instance in a tie servant and connects it to this home's POA. It then
 * asks the trader service to withdraw the service name under this process's routename, and exports
 * the servant with routename and HA host/port properties. Because start reads the cached field,
 * initialize or create must run first.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService;

import com.norrerex.domain.util.GenericName;
import com.norrerex.exceptions.SystemException;
import com.norrerex.idl.businessServices.OrderStatusSubscriptionServiceHelper;
import com.norrerex.idl.businessServices.POA_OrderStatusSubscriptionService_tie;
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
import com.norrerex.interfaces.businessServices.OrderStatusSubscriptionService;
import com.norrerex.interfaces.businessServices.OrderStatusSubscriptionServiceHome;
import com.norrerex.util.event.EventChannelAdapterFactory;

import java.util.Properties;

import org.omg.PortableServer.Servant;

public class OrderStatusSubscriptionServiceHomeImpl extends BOHome implements OrderStatusSubscriptionServiceHome
{
    /**
     * Null until the first create, initialize or find call; after that, every call returns this
     * same object.
     */
    private OrderStatusSubscriptionService orderStatusSubscriptionService;

    private void activate(Servant service, String serviceName)
    {
        FoundationFramework  ff = FoundationFramework.getInstance();
        TraderService ts = ff.getTraderService();

        try
        {
            // The servant is connected to the POA first; if that throws NoSuchPOAException, the
            // withdraw and export below are both skipped.
            POAHelper.connect(service, this);
            // Removes offers for serviceName that match this process's routename before the export
            // below registers the service again.
            ts.withdraw(serviceName, "routename==" + RouteNameHelper.getRouteName());
            Properties serviceProperties = getServiceProperties();

            POAHelper.export(service, serviceName, serviceProperties, this);
        }
        catch (NoSuchPOAException e)
        {
            Log.exception(this, "Unable to connect OSSS service to POA",  e);
            // The error is logged and rethrown unchecked, so start fails instead of returning with
            // the service unexported.
            throw new IllegalStateException("Unable to connect OSSS service to POA", e);
        }

    }
    public OrderStatusSubscriptionService create()
    {
        // Only the first call builds the implementation; later calls return the cached service,
        // even if it is the fallback set below.
        if (orderStatusSubscriptionService == null)
        {
            BObject implementation = new OrderStatusSubscriptionServiceImpl();
            addToContainer(implementation);
            implementation.create("OrderStatusSubscriptionService");
            try
            {
                orderStatusSubscriptionService =
                        (OrderStatusSubscriptionService) createInterceptor(implementation);
            }
            catch (Exception e)
            {
                Log.alarm(this, "Unable to create interceptor for service OSSS");
                Log.exception(this, e);
                // If the interceptor cannot be built, the bare implementation is cached instead,
                // so callers still get a working service.
                orderStatusSubscriptionService = (OrderStatusSubscriptionService)implementation;
            }
        }
        return orderStatusSubscriptionService;
    }

    public OrderStatusSubscriptionService find()
    {
        // find and initialize both delegate to create, so whichever runs first builds the single
        // instance.
        return create();
    }

    public void initialize()
    {
        create();
    }

    public void start()
    {
        EventChannelAdapterFactory.find().setDynamicChannels(true);

        // The tie wraps the current field value, which is still null unless create or initialize
        // ran earlier.
        POA_OrderStatusSubscriptionService_tie orderStatusSubscriptionServiceTie =
        new POA_OrderStatusSubscriptionService_tie(orderStatusSubscriptionService);

        String serviceName = OrderStatusSubscriptionServiceHelper.id();
        // When no generic name is derived from the repository id, the full id is used for
        // activation instead.
        String genericServiceName = GenericName.getGenericName(serviceName, ':');
        if(null!=genericServiceName)
        {
            activate(orderStatusSubscriptionServiceTie, genericServiceName);
        }
        else
        {
          activate(orderStatusSubscriptionServiceTie, serviceName);
        }
    }

    public void goMaster(boolean failover)
    {
        Log.debug("OSSS goMaster.");

        try
        {
            // A SystemException is logged and not rethrown, so goMaster still returns normally.
            orderStatusSubscriptionService.registerConsumerForProcessBackReferences();
        }
        catch (SystemException e)
        {
            Log.exception(this, "Couldn't register with SMS for CAS's status", e);
        }
    }
    private Properties getServiceProperties()
    {
        Properties serviceProperties = new Properties();

        String inProperty = RouteNameHelper.getRouteName();
        // An empty route name adds no routename entry and only raises an alarm; the four HA
        // entries below are added either way.
        if (inProperty.length() > 0)
        {
            serviceProperties.put("routename", inProperty);
            inProperty = "";
        }
        else
        {
            Log.alarm("OSSS::Could not find routename");
        }
        // Each call stores the application property under the same key, or the given default if it
        // is missing. For example, a missing haport is stored as "0".
        serviceProperties = getSystemProperty(serviceProperties, "hahostname", "DefaultHostName");
        serviceProperties = getSystemProperty(serviceProperties, "haport", "0");
        serviceProperties = getSystemProperty(serviceProperties, "haalthostname", "DefaultAltHostName");
        serviceProperties = getSystemProperty(serviceProperties, "haaltport", "0");
        return serviceProperties;
    }

    private Properties getSystemProperty(Properties properties, String key, String aDefault)
    {
        String inProperty = "";
        try
        {
            inProperty = ApplicationPropertyHelper.getProperty(key);
            properties.put(key, inProperty);
        }
        catch (NoSuchPropertyException e)
        {
            Log.alarm("OSSS::Could not find " + key);
            properties.put(key, aDefault);
        }
        return properties;
    } // end getSystemProperty(Properties, String, String)
}
