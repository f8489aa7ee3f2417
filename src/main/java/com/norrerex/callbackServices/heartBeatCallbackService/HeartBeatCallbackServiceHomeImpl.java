/*
 * Builds and publishes the single heart beat callback service of this home. create makes the
 * implementation once, registers and names it, and wraps it in an interceptor when it can, caching
 * the result that find returns and initialize triggers. goSlave wraps that service in a POA tie
 * and connects it. goMaster, on a non-failover call, exports the tie through the trader service
 * with route and HA host and port properties, so it relies on the tie that only goSlave sets. The
 * timing and sizing getters read integer properties, substituting the defaults below when a value
 * is missing, non-numeric or out of range.
 */
package com.norrerex.callbackServices.heartBeatCallbackService;

import com.norrerex.domain.util.GenericName;
import com.norrerex.idl.callbackServices.HeartBeatCallbackServiceHelper;
import com.norrerex.idl.callbackServices.POA_HeartBeatCallbackService_tie;
import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.foundationFramework.POAHelper;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.infrastructureServices.foundationFramework.utilities.RouteNameHelper;
import com.norrerex.infrastructureServices.systemsManagementService.ApplicationPropertyHelper;
import com.norrerex.infrastructureServices.systemsManagementService.NoSuchPropertyException;
import com.norrerex.infrastructureServices.traderService.TraderService;
import com.norrerex.interfaces.callbackServices.HeartBeatCallbackService;
import com.norrerex.interfaces.callbackServices.HeartBeatCallbackServiceHome;
import com.norrerex.server.util.ServiceHome;

import java.util.Properties;

import org.omg.PortableServer.Servant;

/**
 * Factory which creates a HeartBeatCallbackServiceImpl
 */

public class HeartBeatCallbackServiceHomeImpl extends ServiceHome implements HeartBeatCallbackServiceHome {

    /**
     * Null until the first create; once it is set, later create calls reuse the cached result
     * instead of building a second service.
     */
    private HeartBeatCallbackServiceImpl heartBeatCallbackServiceRef;
    /**
     * What create returns: the interceptor, or the implementation itself when no interceptor could
     * be made.
     */
    private HeartBeatCallbackService heartBeatCallbackServiceInterceptor;
    /**
     * Assigned only in goSlave; goMaster exports whatever this field holds.
     */
    private POA_HeartBeatCallbackService_tie heartBeatCallbackServiceTie;
    /**
     * Property names paired with the defaults getMyIntProperty falls back to; units are as the
     * names state, so a missing pulse interval gives 30000 ms.
     */
    private static final String PULSE_INTERVAL_IN_MILLISECONDS = "pulseIntervalInMilliSeconds";
    private static final int DEFAULT_PULSE_INTERVAL_IN_MILLISECONDS = 30000;
    private static final String HEARTBEAT_TIMEOUT_IN_MILLISECONDS = "heartBeatTimeoutInMilliSeconds";
    private static final int DEFAULT_HEARTBEAT_TIMEOUT_IN_MILLISECONDS = 25000;
    private static final String NUMBER_OF_CAS_SCHEDULING_BUCKETS = "numberOfCASSchedulingBuckets";
    private static final int DEFAULT_NUMBER_OF_CAS_SCHEDULING_BUCKETS = 10;
    private static final String NUMBER_OF_CAS_SCHEDULING_THREADS = "numberOfCASSchedulingThreads";
    private static final int DEFAULT_NUMBER_OF_CAS_SCHEDULING_THREADS = 5;
    private static final String VERBOSE_LOGGING_INTERVAL = "verboseLoggingInterval";
    private static final int DEFAULT_VERBOSE_LOGGING_INTERVAL = 100;

    public HeartBeatCallbackServiceHomeImpl() {
        super();
        setSmaType("GlobalHeartBeatCallbackService.HeartBeatCallbackServiceHomeImpl");
    }

    public HeartBeatCallbackService create() {
        // Create the service and its interceptor only once.
        if (heartBeatCallbackServiceRef == null) {
            heartBeatCallbackServiceRef = new HeartBeatCallbackServiceImpl();
            addToContainer(heartBeatCallbackServiceRef);
            // The implementation is added to the container before create is called on it, the same
            // order the quote status proxy home uses.
            heartBeatCallbackServiceRef.create("HeartBeatCallbackService");
            try{
                heartBeatCallbackServiceInterceptor = (HeartBeatCallbackService) createInterceptor(heartBeatCallbackServiceRef);
            }
            catch (Exception e){
                Log.exception(this, "Error trying to create interceptor - continuing without an interceptor", e);
                // This fallback keeps create from failing; callers then use the implementation
                // directly, with no interception.
                heartBeatCallbackServiceInterceptor = heartBeatCallbackServiceRef;
            }

        }
        return heartBeatCallbackServiceInterceptor;
    }

    /**
     * find does no lookup of its own; it creates the service on first use and returns the cached
     * one afterwards.
     */
    public HeartBeatCallbackService find(){
        return create();
    }

    public void initialize() {
        Log.information(this, "Start of Initialization....");
        create();
        Log.information(this, "Initialized!");

    } // end of initialize
    
    /**
     * Reads propertyName as an int and falls back to propertyDefault, with an alarm, when the
     * property is absent, non-numeric or out of range. With zeroAllowed false the value must be
     * positive, so "0" and "-5" both give the default. With zeroAllowed true only negative values
     * are rejected, so "0" is kept. The default itself is never checked.
     */
    private int getMyIntProperty(String propertyName, int propertyDefault, boolean zeroAllowed){
        int returnValue = propertyDefault;
        try{
            returnValue = Integer.parseInt(getProperty(propertyName));
        }
        catch (NumberFormatException nfe){
            Log.alarm(this, "property " + propertyName + " not numeric: using default value(" + propertyDefault + ")");
            returnValue = propertyDefault;
        }
        catch (NoSuchPropertyException nspe){
            Log.alarm(this, "property " + propertyName + " not found: using default value(" + propertyDefault + ")");
            returnValue = propertyDefault;
        }
        if ( ! zeroAllowed){
            if (returnValue <= 0){
                Log.alarm(this,"property " + propertyName + " cannot be <= 0: using default value(" + propertyDefault + ")");
                returnValue = propertyDefault;
            }
        }
        else{
            if (returnValue < 0){
                Log.alarm(this,"property " + propertyName + " cannot be < 0: using default value(" + propertyDefault + ")");
                returnValue = propertyDefault;
            }
        }
        return returnValue;
    }

    public int getNumberOfSchedulingBuckets(){
        return getMyIntProperty(NUMBER_OF_CAS_SCHEDULING_BUCKETS, DEFAULT_NUMBER_OF_CAS_SCHEDULING_BUCKETS, false);
    }

    public int getNumberOfSchedulingThreads(){
        return getMyIntProperty(NUMBER_OF_CAS_SCHEDULING_THREADS, DEFAULT_NUMBER_OF_CAS_SCHEDULING_THREADS, false);
    }

    public int getHeartBeatRate(){
        return getMyIntProperty(PULSE_INTERVAL_IN_MILLISECONDS, DEFAULT_PULSE_INTERVAL_IN_MILLISECONDS, false);
    }

    public int getHeartBeatTimeout(){
        return getMyIntProperty(HEARTBEAT_TIMEOUT_IN_MILLISECONDS, DEFAULT_HEARTBEAT_TIMEOUT_IN_MILLISECONDS, false);
    }

    public int getVerboseLoggingInterval(){
        // The only property here for which zero is accepted.
        return getMyIntProperty(VERBOSE_LOGGING_INTERVAL, DEFAULT_VERBOSE_LOGGING_INTERVAL, true);
    }

    /**
     * Only logs; nothing built by create is released here.
     */
    public void shutdown() {
      Log.information(this, "Shutdown!");
    } // end of shutdown

    /**
     * Withdraws any earlier offer of serviceName for this route, then exports the servant under
     * that name with the given properties.
     */
    private void exportService(Servant service, String serviceName, Properties serviceProperties)
    {
        FoundationFramework ff = FoundationFramework.getInstance();
        TraderService ts = ff.getTraderService();

        // When GenericName.getGenericName returns a non-null name for serviceName and ':', that
        // name is used for both withdraw and export; a null result keeps the name as given.
        String genericServiceName = GenericName.getGenericName( serviceName, ':' );
        if ( null != genericServiceName )
        {
            serviceName = genericServiceName;
        }
        try
        {
            Log.debug(this, "TraderService.withdraw "+serviceName+" : "+ RouteNameHelper.getRouteName() );
            ts.withdraw(serviceName, "routename==" + RouteNameHelper.getRouteName() );
        }
        catch ( Exception e )
        {
            // A failed withdraw is only logged at information level, so the export below still
            // runs.
            Log.information( this, "HeartBeatCallbackService Withdraw failed " + e.getMessage());
        }
        try
        {
            Log.debug(this, "POAHelper.export " + serviceName + " : " +  RouteNameHelper.getRouteName());
            POAHelper.export( service, serviceName, serviceProperties, this );
        }
        catch( Exception e )
        {
            Log.exception( this, "Unable to export HeartBeatCallbackService", e);
            // A failed export is fatal: it is logged, then rethrown unchecked with its cause, out
            // of goMaster.
            throw new IllegalStateException( "Unable to export HeartBeatCallbackService", e);
        }
    }

    public void goMaster(boolean failover)
    {
       // A failover call does nothing here; only a non-failover call exports the service.
       if (!failover){
           String failoverString = "False";
           if ( failover )
               failoverString = "True";
           String serviceName = HeartBeatCallbackServiceHelper.id();
           Log.debug(this, "goMaster( Failover:"+failoverString+" ServiceName:"+ serviceName +" )" );

           Properties serviceProperties = getServiceProperties();
           // Exports the tie field, which exists only after goSlave has run.
           exportService(heartBeatCallbackServiceTie, serviceName, serviceProperties);
       }
    }
    
    /**
     * Builds the export properties: routename only when the route name is non-empty (otherwise it
     * is alarmed and omitted), then the four HA host and port keys, each taking its default when
     * absent.
     */
    private Properties getServiceProperties()
    {
        Properties serviceProperties = new Properties();
        String inProperty = RouteNameHelper.getRouteName();
        if (inProperty.length() > 0)
        {
            serviceProperties.put("routename", inProperty);
            inProperty = "";
        }
        else
        {
            Log.alarm("HeartBeatCallbackService::Could not find routename");
        }
        
        serviceProperties = getSystemProperty( serviceProperties, "hahostname", "DefaultHostName");
        serviceProperties = getSystemProperty( serviceProperties, "haport", "0");
        serviceProperties = getSystemProperty( serviceProperties, "haalthostname", "DefaultAltHostName");
        serviceProperties = getSystemProperty( serviceProperties, "haaltport", "0");

        return serviceProperties;
    }

    /**
     * Puts the application property for key into properties, or aDefault with an alarm when it
     * does not exist. It returns the same Properties object, so getServiceProperties can reassign
     * it call after call.
     */
    private Properties getSystemProperty( Properties properties, String key, String aDefault ) {
        String inProperty = "";
        try {
            inProperty = ApplicationPropertyHelper.getProperty(key);
            properties.put(key, inProperty);
            Log.debug(this, "Property  OK: " + key + " - " + inProperty );
        } catch ( NoSuchPropertyException e ) {
            Log.alarm("HeartBeatCallbackService::Could not find " + key);
            properties.put(key, aDefault);
            Log.debug(this, "Property BAD: " + key + " - " + aDefault + " (default) used" );
        }
        return properties;
    }

    /**
     * Calls find, so the service is created here if initialize has not already created it. It then
     * wraps the service in a new POA tie, replacing any earlier tie, and connects that tie to the
     * POA.
     */
    public void goSlave(){
        // Get an instance of the HeartBeat Callback Service...
        HeartBeatCallbackService service = find();
        heartBeatCallbackServiceTie = new POA_HeartBeatCallbackService_tie(service);
        connectToPOA(heartBeatCallbackServiceTie);
    }


}
