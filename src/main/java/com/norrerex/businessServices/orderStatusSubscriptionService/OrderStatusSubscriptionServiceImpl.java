package com.norrerex.businessServices.orderStatusSubscriptionService;

import com.norrerex.application.shared.ServicesHelper;
import com.norrerex.businessServices.orderStatusSubscriptionService.suppliers.OrderStatusSupplier;
import com.norrerex.businessServices.orderStatusSubscriptionService.suppliers.OrderStatusSupplierFactory;
import com.norrerex.domain.util.ExchangeFirmStructContainer;
import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.exceptions.TransactionFailedException;
import com.norrerex.idl.cmiUser.ExchangeFirmStruct;
import com.norrerex.idl.consumers.OrderStatusConsumer;
import com.norrerex.idl.consumers.OrderStatusConsumerV2;
import com.norrerex.idl.order.OrderAcknowledgeStruct;
import com.norrerex.idl.order.OrderAcknowledgeStructV3;
import com.norrerex.idl.util.RoutingParameterStruct;
import com.norrerex.infrastructureServices.foundationFramework.BObject;
import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.foundationFramework.HomeFactory;
import com.norrerex.infrastructureServices.foundationFramework.exceptionHandling.CBOELoggableException;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.infrastructureServices.sessionManagementService.SessionManagementServiceComponentConsumer;
import com.norrerex.interfaces.businessServices.OrderStatusCallbackFailureListener;
import com.norrerex.interfaces.businessServices.OrderStatusConsumerProxyHome;
import com.norrerex.interfaces.businessServices.OrderStatusSubscriptionService;
import com.norrerex.interfaces.events.IECOrderStatusConsumerHome;
import com.norrerex.interfaces.internalBusinessServices.ProductConfigurationService;
import com.norrerex.interfaces.internalBusinessServices.ProductConfigurationServiceHome;
import com.norrerex.interfaces.internalEvents.OrderStatusAdminConsumer;
import com.norrerex.interfaces.internalEvents.OrderStatusAdminConsumerHome;
import com.norrerex.status.util.SMSRegistrar;
import com.norrerex.util.ChannelKey;
import com.norrerex.util.channel.ChannelListener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * OrderStatusSubscriptionServiceImpl is the implementation object for
 * OrderStatusSubscriptionService business service.
 */
public class OrderStatusSubscriptionServiceImpl extends BObject implements OrderStatusSubscriptionService, SessionManagementServiceComponentConsumer,
        OrderStatusCallbackFailureListener
{
	private OrderStatusSupplier      orderStatusSupplier;
	private IECOrderStatusConsumerHome orderStatusConsumerHome;
	private OrderStatusAdminConsumer orderStatusAdminConsumer = null;
	private ProductConfigurationService productConfigurationService = null;
    private Hashtable usersBySource;
    private Hashtable firmsBySource;
    private boolean newStatusMethodActive = true;
	private static final String DISABLE_NEW_API_STATUS_PUB = "disableNewAPIEnvStatusPublishing";
    private WeakHashMap callbacks = new WeakHashMap();

    // SMS callback type
    private static final short CALLBACK_TYPE_ORDER_STATUS = 0;

    // default block size, overridden by the orderStatusBlockSize system property
    public static final String ORDER_STATUS_BLOCK_SIZE = "orderStatusBlockSize";
    public static final int ORDER_STATUS_BLOCK_SIZE_DEFAULT = 10;
    private int orderStatusBlockSize = ORDER_STATUS_BLOCK_SIZE_DEFAULT;

	public OrderStatusSubscriptionServiceImpl()
    {
        super();
        initialize();
    }

	private void initialize ()
    {
		orderStatusSupplier  = null;
		orderStatusConsumerHome = null;
        usersBySource = new Hashtable();
        firmsBySource = new Hashtable();
		String disable = System.getProperty(DISABLE_NEW_API_STATUS_PUB);
		// Only the value "true", in any letter case, disables the new status method. An absent or
		// any other value leaves newStatusMethodActive true. The flag is read once, at
		// construction.
		if (disable != null && disable.equalsIgnoreCase("true"))
		{
			newStatusMethodActive = false;
			Log.information("New Order/Quote status publishing for API Enhancement enablement is: " + newStatusMethodActive);
		}

        //  retrieve orderStatusBlockSize from the system properties
        try
        {
            // If the property is absent, Integer.parseInt(null) throws NumberFormatException, and
            // a non-numeric value throws the same. In both cases it is caught and the default of
            // 10 stays. Any parsed integer is taken as is, including zero or negative values.
            orderStatusBlockSize = Integer.parseInt(System.getProperty(ORDER_STATUS_BLOCK_SIZE));
        }
        catch (Exception e)
        {
            Log.information(this, "failed to retrieve orderStatusBlockSize : errmsg="+e.getMessage());
        }
        finally
        {
            // Logs the block size actually in effect, whether parsed or default.
            Log.information("FE side value for orderStatusBlockSize = " + orderStatusBlockSize);
        }
    }

    /**
     * register this object with the session management service to receive reference for the CAS
     */
    public void registerConsumerForProcessBackReferences()
    {
        Log.debug(this, "register for process back references.");
        try
        {
            // A registration failure is only logged. Without it, acceptComponentFailed and the
            // other process back notifications do not arrive, and subscriptions of a failed CAS
            // are not cleaned up.
            FoundationFramework.getInstance().getSessionManagementService().registerConsumerForProcessBackReferences(this);
        }
        catch (Exception e)
        {
            Log.exception(this, "Couldn't register with SMS for CAS's status",e);
        }
    }

    /**
     * Get the table of user:callback references for the source C.A.S.
     * @param source process back reference
     * @return Table of user:callback pairs
     */
    private Map getUsersForSource(Object source)
    {
        return getMap(usersBySource, source);
    }

    /**
     * Get the table of firm:callback references for the source C.A.S.
     * @param source process back reference
     * @return Table of firm:callback pairs
     */
    private Map getFirmsForSource(Object source)
    {
        return getMap(firmsBySource, source);
    }

    /**
     * Look for a key in the table; if not present, create an entry using the key and an
     * empty table as values.  Return the values table.
     * @param keyTable
     * @param key
     * @return
     */
    private Map getMap(Map keyTable, Object key)
    {
        // Any lookup creates an empty table for an unknown key. Because of this, even a plain
        // isSubscribed query leaves a source key behind, and cleanupCallbackHelper will visit it.
        // Callers hold the monitor of keyTable, which is the same monitor Hashtable uses, so the
        // get-then-put cannot race.
        Map lookupHash = (Map) keyTable.get(key);
        if (lookupHash == null)
        {
            lookupHash = new HashMap();
            keyTable.put(key, lookupHash);
        }
        return lookupHash;
    }

    /**
     * Determine whether or not a user is subscribed for the given C.A.S.
     * @param casSource
     * @param userId
     * @return boolean
     */
    private boolean isSubscribed(String casSource, String userId)
    {
        // Determine if we're already subscribed to this user for this CAS process
        synchronized (usersBySource)
        {
            Map sources = getUsersForSource(casSource);
            if (sources.containsKey(userId))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Determine the number of subscriptions outstanding for the user given the source
     * @param casSource
     * @param userId
     * @return Number of subscriptions (refcount)
     */
    private int getNoOfSubscriptions(String casSource, String userId)
    {
        synchronized (usersBySource)
        {
            Map sources = getUsersForSource(casSource);
            CallbackReference cb = (CallbackReference) sources.get(userId);
            if (cb == null)
            {
                return 0;
            }
            else
            {
                return cb.getRefCount();
            }
        }
    }

    /**
     * Increment the number of subscriptions outstanding for the user given the source
     * @param casSource
     * @param userId
     * @return 1 + the current number of subscriptions
     * @throws com.norrerex.exceptions.SystemException
     * @todo determine how to handle exceptions
     */
    private int incrementSubscriptions(String casSource, String userId) throws SystemException
    {
        synchronized (usersBySource)
        {
            try
            {
                Map sources = getUsersForSource(casSource);
                CallbackReference cb = (CallbackReference) sources.get(userId);
                // This is only reached after isSubscribed returned true under the same monitor, so
                // the entry exists. If it is missing, the null dereference is turned into a
                // SystemException.
                return cb.increment();
            }
            catch (Exception e)
            {
                throw new SystemException();
            }
        }
    }

     /**
     * decrement the number of subscriptions outstanding for the user given the source
     * @param casSource
     * @param userId
     * @return the current number of subscriptions - 1 or -1 if there are no subscriptions
     * @throws com.norrerex.exceptions.SystemException
     * @todo determine how to handle exceptions
     */
    private int decrementSubscriptions(String casSource, String userId) throws SystemException
    {
        synchronized (usersBySource)
        {
            try
            {
                Map sources = getUsersForSource(casSource);
                CallbackReference cb = (CallbackReference) sources.get(userId);
                if (cb == null)
                {
                    return -1;
                }
                else
                {
                    return cb.decrement();
                }
            }
            catch (Exception e)
            {
                throw new SystemException();
            }
        }
    }

    /**
     * Determine whether or not a firm is subscribed for the given C.A.S.
     * @param casSource
     * @param firm
     * @return boolean
     */
    private boolean isSubscribed(String casSource, ExchangeFirmStructContainer firm)
    {
        // Determine if we're already subscribed to this firm for this CAS process
        synchronized (firmsBySource)
        {
            Map sources = getFirmsForSource(casSource);
            if (sources.containsKey(firm))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Determine the number of subscriptions outstanding for the firm given the source
     * @param casSource
     * @param firm
     * @return Number of subscriptions (refcount)
     */
    private int getNoOfSubscriptions(String casSource, ExchangeFirmStructContainer firm)
    {
        synchronized (firmsBySource)
        {
            Map sources = getFirmsForSource(casSource);
            CallbackReference cb = (CallbackReference) sources.get(firm);
            if (cb == null)
            {
                return 0;
            }
            else
            {
                return cb.getRefCount();
            }
        }
    }

    /**
     * Increment the number of subscriptions outstanding for the firm given the source
     * @param casSource
     * @param firm
     * @return 1 + the current number of subscriptions
     * @throws com.norrerex.exceptions.SystemException
     * @todo determine how to handle exceptions
     */
    private int incrementSubscriptions(String casSource, ExchangeFirmStructContainer firm) throws SystemException
    {
        synchronized (firmsBySource)
        {
            try
            {
                Map sources = getFirmsForSource(casSource);
                CallbackReference cb = (CallbackReference) sources.get(firm);
                // This is only reached after isSubscribed found the firm. If it is missing, the
                // null dereference surfaces as a SystemException.
                return cb.increment();
            }
            catch (Exception e)
            {
                throw new SystemException();
            }
        }
    }

     /**
     * Decrement the number of subscriptions outstanding for the firm given the source
      * @param casSource
      * @param firm
      * @return the current number of subscriptions - 1 or -1 if there are no subscriptions
      * @throws com.norrerex.exceptions.SystemException
      * @todo determine how to handle exceptions
     */
    private int decrementSubscriptions(String casSource, ExchangeFirmStructContainer firm) throws SystemException
    {
        synchronized (firmsBySource)
        {
            try
            {
                Map sources = getFirmsForSource(casSource);
                CallbackReference cb = (CallbackReference) sources.get(firm);
                if (cb == null)
                {
                    return -1;
                }
                else
                {
                    return cb.decrement();
                }
            }
            catch (Exception e)
            {
                throw new SystemException();
            }
        }
    }

    /**
     * add a user subscription
     * @param casSource
     * @param userId
     * @param callback
     */
    private void addUser(String casSource, String userId, OrderStatusConsumer callback)
    {
        // Add the user to the users-by-source table
        synchronized (usersBySource)
        {
            Map sources = getUsersForSource(casSource);
            sources.put(userId, new CallbackReference(callback));
        }

        // Add to the callback consumers map
        addToCallbackConsumers(callback, new ConsumerInfo(casSource, userId, true));

        Log.information(this, "addUser: userid="+userId+" : casSource="+casSource);
    }

    /**
     * remove a user subscription
     * @param casSource
     * @param userId
     * @param callback
     */
    private void removeUser(String casSource, String userId, OrderStatusConsumer callback)
    {
        // Remove the user from the users-by-source table
        synchronized (usersBySource)
        {
            Map sources = getUsersForSource(casSource);
            sources.remove(userId);
        }

        // remove from the callback consumers map
        removeFromCallbackConsumers(callback);

        Log.information(this, "removeUser: userid="+userId+" : casSource="+casSource);
    }

    /**
     * add a firm subscription
     * @param casSource
     * @param firm
     * @param callback
     */
    private void addFirm(String casSource, ExchangeFirmStructContainer firm, OrderStatusConsumer callback)
    {
        // Add the firm to the firms-by-source table
        synchronized (firmsBySource)
        {
            Map sources = getFirmsForSource(casSource);
            sources.put(firm, new CallbackReference(callback));
        }

        // add to the callback consumers map
        addToCallbackConsumers(callback, new ConsumerInfo(casSource, firm, false));

        Log.information(this, "addFirm: firmId="+firm.getExchange()+firm.getFirmNumber()+" : casSource="+casSource);
    }

    /**
     * remove a firm subscription
     * @param casSource
     * @param firm
     * @param callback
     */
    private void removeFirm(String casSource, ExchangeFirmStructContainer firm, OrderStatusConsumer callback)
    {
        // remove the firm from the firms-by-source table
        synchronized (firmsBySource)
        {
            Map sources = getFirmsForSource(casSource);
            sources.remove(firm);
        }

        // remove from the callback consumers map
        removeFromCallbackConsumers(callback);

        Log.information(this, "removeFirm: firmId="+firm.getExchange()+firm.getFirmNumber()+" : casSource="+casSource);
    }

	/**
	 * Create an OrderStatusConsumerProxy object.
	 */
	private ChannelListener getOrderStatusConsumerProxy (OrderStatusConsumer consumer, boolean newStatusMethodActive) throws NullPointerException
    {
		try
        {
			OrderStatusConsumerProxyHome home = (OrderStatusConsumerProxyHome) HomeFactory.getInstance().findHome("OrderStatusConsumerProxyHome");
			// The service passes itself as the OrderStatusCallbackFailureListener so the proxy can
			// report delivery failures through callbackFailed. The flag parameter shadows the
			// field, and callers pass the field value. A failed home lookup is rethrown as a
			// NullPointerException.
			return home.create(consumer, newStatusMethodActive, this);
		}
        catch (CBOELoggableException e)
        {
			Log.exception(e);
			throw new NullPointerException(
				"Could not find QuoteStatusConsumerProxyHome.");
		}
	}

    /**
     * Handle a failed communication callback
     * @param casSource
     * @param userIdFailed
     * @param callbackFailed
     * @param errMsg
     */
    private synchronized void cleanUpUserCallbacks(String casSource, String userIdFailed, OrderStatusConsumer callbackFailed, String errMsg)
    {
        Log.information(this, "cleanUpUserCallbacks: casSource="+casSource+" userIdFailed:"+userIdFailed+" callbackFailed:"+(callbackFailed != null));

           // Based on params, unsubscribe users and deregister with SMS
        HashMap usersMap = null;

        synchronized (usersBySource)
        {
            // Copy the per-source table before walking it. doUnsubscribeOrderStatus reaches
            // removeUser, which deletes entries from the live map, and that would break an
            // iterator over it. The usersBySource lock covers only the copy, so the supplier and
            // SMS calls below run without holding it.
            usersMap = new HashMap( getUsersForSource(casSource) );
        }

        for (Iterator userCallbacks = usersMap.entrySet().iterator(); userCallbacks.hasNext();)
        {
            Map.Entry item = (Map.Entry) userCallbacks.next();
            String userId = (String)item.getKey();
            OrderStatusConsumer callback =(OrderStatusConsumer)((CallbackReference)item.getValue()).get();

            if (Log.isDebugOn())
            {
                Log.debug(this, "cleanUpUserCallbacks: userId="+userId);
            }

            // We should continue if:
            // A) We aren't looking for a specific callback -OR- we found the one we were looking for
            // and no userIdFailed was given -OR- the userId differs from userIdFailed
            if (callbackFailed == null || callbackFailed._is_equivalent(callback))
            {
                // An entry whose userId equals userIdFailed is skipped, and all others are
                // handled. Every caller shown passes null, so all matching entries are handled.
                if (userIdFailed == null || !userIdFailed.equals(userId))
                {
                    try
                    {
                        // Unsubscribe the user from the supplier
                        if(callback instanceof OrderStatusConsumerV2)
                        {
                            // V2 consumers are removed with blocked=true and V1 consumers with
                            // false. This is the same split the public unsubscribe methods use.
                            doUnsubscribeOrderStatus(userId, callback, casSource, true);
                        }
                        else
                        {
                            doUnsubscribeOrderStatus(userId, callback, casSource, false);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.exception(this, "Exception while calling doUnsubscribeOrderStatus from cleanUpUserCallbacks for user:"+userId+" : casSource:"+casSource, e);
                    }

                    try
                    {
                        // Deregister with SMS
                        deregisterWithSMS(userId, (short)1, errMsg, casSource);
                    }
                    catch (Exception e)
                    {
                        Log.exception(this, "Exception while calling deregisterWithSMS from cleanUpUserCallbacks for user:"+userId+" : casSource:"+casSource, e);
                    }
                }
                else if (Log.isDebugOn())
                {
                    Log.debug(this, "cleanUpUserCallbacks: userId does not match... skipping");
                }
            }
            else if (Log.isDebugOn())
            {
                Log.debug(this, "cleanUpUserCallbacks: callback does not match... skipping");
            }
        }

        usersMap = null;
    }

    /**
     * Handle a failed communication callback
     * @param casSource
     * @param firmFailed
     * @param callbackFailed
     * @param errMsg
     */
    private synchronized void cleanUpFirmCallbacks(String casSource, ExchangeFirmStructContainer firmFailed,
                                                   OrderStatusConsumer callbackFailed, String errMsg)
    {
        Log.information(this, "cleanUpFirmCallbacks: casSource="+casSource);

           // Based on params, unsubscribe one or all firms
        HashMap firmsMap = null;

        synchronized (firmsBySource)
        {
            // Copy the per-source firm table before walking it, since
            // doUnsubscribeOrderStatusForFirm removes entries from the live map through
            // removeFirm. The firmsBySource lock is held only while the copy is made.
            firmsMap = new HashMap( getFirmsForSource(casSource) );
        }

        for (Iterator firmCallbacks = firmsMap.entrySet().iterator(); firmCallbacks.hasNext();)
        {
            Map.Entry item = (Map.Entry) firmCallbacks.next();
            ExchangeFirmStructContainer firm = (ExchangeFirmStructContainer)item.getKey();
            OrderStatusConsumer callback =(OrderStatusConsumer)((CallbackReference)item.getValue()).get();

            // We should continue if:
            // A) We aren't looking for a specific callback -OR- we found the one we were looking for
            // and we aren't looking for a specific firmId -OR- we found the one we were looking for
            if (callbackFailed == null || callbackFailed._is_equivalent(callback))
            {
                // Unlike the user path, a given firmFailed selects only the equal firm. No SMS
                // deregistration is done for firms.
                if (firmFailed == null || firmFailed.equals(firm))
                {
                    try
                    {
                        // Unsubscribe the firm from the supplier
                        if(callback instanceof OrderStatusConsumerV2)
                        {
                            doUnsubscribeOrderStatusForFirm(firm, callback, casSource, true);
                        }
                        else
                        {
                            doUnsubscribeOrderStatusForFirm(firm, callback, casSource, false);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.exception(this, "Exception while calling doUnsubscribeOrderStatusForFirm from cleanupCallbacks for firm:"+
                                firm.getExchange()+firm.getFirmNumber()+" : casSource:"+casSource, e);
                    }
                }
            }
        }

        firmsMap = null;
    }

    /**
     * @param casSource
     * @param errMsg
     */
    private synchronized void cleanUpCallbacks(String casSource, String errMsg)
    {
        // Users are cleaned before firms, and both run under this object's monitor.
        cleanUpUserCallbacks(casSource, null, null, errMsg);
        cleanUpFirmCallbacks(casSource, null, null, errMsg);
    }

    /* (non-Javadoc)
     * @see com.norrerex.interfaces.businessServices.OrderStatusSubscriptionService#ackOrderStatusV3(com.norrerex.idl.order.OrderAcknowledgeStructV3)
     */
    public void ackOrderStatusV3(OrderAcknowledgeStructV3 orderAck)
    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        // Routing uses the group keys of the order's product class, which come from the product
        // configuration service.
        int[] groups = getProductConfigurationService().getGroupKeysForProductClass(orderAck.classKey);
        getOrderStatusAdminConsumer().ackOrderStatusV3(
            new RoutingParameterStruct(groups, "UNKNOW_SESSION", orderAck.classKey, (short)0),
            orderAck);
    }

    public void publishOrderStatusByClass(String userId, int classKey)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        // Routes by the group keys of classKey and asks the admin consumer to republish
        // unacknowledged status for the user.
        int[] groups = getProductConfigurationService().getGroupKeysForProductClass(classKey);
        getOrderStatusAdminConsumer().publishUnackedOrderStatus(
                new RoutingParameterStruct(groups, "UNKNOW_SESSION", classKey, (short)0),
                userId);
    }

    //  blockSize is passed on to the supplier for each channel listener
    protected void doSubscribeOrderStatus(String userId, OrderStatusConsumer orderStatusConsumer, String casSource, int blockSize)
		  throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        Log.information(this, "doSubscribeOrderStatus userId:"+userId+" casSource:"+casSource);

        ChannelListener orderStatusConsumerProxy = getOrderStatusConsumerProxy(orderStatusConsumer, newStatusMethodActive);

		// The supplier keys here must stay in step with the removals in doUnsubscribeOrderStatus.
		// The filter set below is a separate list with its own matching removals.
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2030, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2040, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2060, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2062, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2091, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2095, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2093, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2096, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2070, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2050, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2090, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2080, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2042, userId), blockSize);

        // Subscribe using the user as the criteria
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2030, userId));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2040, userId));
		getOrderStatusConsumerHome().addFilter(new ChannelKey(2060, userId));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2091, userId));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2093, userId));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2070, userId));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2050, userId));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2090, userId));
		getOrderStatusConsumerHome().addFilter(new ChannelKey(2080, userId));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2042, userId));

        // Add this user to this CAS and put the user in the subscription table
        addUser(casSource, userId, orderStatusConsumer);
	}

    public synchronized void subscribeOrderStatus(String userId, OrderStatusConsumer orderStatusConsumer, String casSource)
		  throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "subscribeOrderStatus userId:"+userId+" casSource:"+casSource);
        }

        // A null consumer is ignored without error, and no count changes.
        if (orderStatusConsumer != null)
        {
            if(!isSubscribed(casSource, userId))
            {
                // SMS registration happens only on the first subscription for this user and
                // source, and before any listener is added. If registration fails, nothing is
                // subscribed and nothing is recorded. Later subscribes only raise the count.
                registerWithSMS(userId, casSource);
                doSubscribeOrderStatus(userId, orderStatusConsumer, casSource, -1);
            }
            else
            {
                int count = incrementSubscriptions(casSource, userId);

                Log.information(this, "incrementing the subscriptions. UserId:"+userId+" casSource:"+casSource+" count:"+count);
            }
        }
    }

    protected SMSRegistrar getSMSRegistrar ()
    {
	    return SMSRegistrar.find();
    }

	public void publishOrderStatus(String userId)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
		getOrderStatusAdminConsumer().subscribeOrderStatus(userId);
	}

    //  blockSize is passed on to the supplier for each channel listener
    protected void doSubscribeOrderStatusForFirm(ExchangeFirmStructContainer firmContainer, OrderStatusConsumer orderStatusConsumer, String casSource, int blockSize)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        Log.information(this, "doSubscribeOrderStatusForFirm:"+firmContainer.getExchange()+firmContainer.getFirmNumber()+" casSource:"+casSource);

        ChannelListener orderStatusConsumerProxy = getOrderStatusConsumerProxy(orderStatusConsumer, newStatusMethodActive);
        // The eight firm keys here, and the filters below, are mirrored in
        // doUnsubscribeOrderStatusForFirm.
        getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2031, firmContainer), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2041, firmContainer), blockSize);
        getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2061, firmContainer), blockSize);
        getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2092, firmContainer), blockSize);
        getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2071, firmContainer), blockSize);
        getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2094, firmContainer), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2051, firmContainer), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2081, firmContainer), blockSize);

        // Add this firm as the criteria
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2031, firmContainer));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2041, firmContainer));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2061, firmContainer));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2092, firmContainer));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2094, firmContainer));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2071, firmContainer));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2051, firmContainer));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2081, firmContainer));

        // Add this firm to this CAS and put the firm in the subscription table
        addFirm(casSource, firmContainer, orderStatusConsumer);
    }

	/**
	 * Subscribes to order status events for the specified exchange firm and CAS instance.
	 *
	 * @param firm The exchange firm ID to receive order status for.
	 * @param orderStatusConsumer The callback for the order status event.
	 * @param casSource the CAS that is performing the subscription.
	 */
    public synchronized void subscribeOrderStatusForFirm(ExchangeFirmStruct firm, OrderStatusConsumer orderStatusConsumer, String casSource)
	    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "subscribeOrderStatusForFirm:"+firm.exchange+firm.firmNumber+" casSource:"+casSource);
        }

        if (orderStatusConsumer != null)
        {
            // Make a ExchangeFirmStructContainer of the form ExchangeFirmStruct for all transactions
            // between this service and the supplier
            ExchangeFirmStructContainer firmContainer = new ExchangeFirmStructContainer(firm);

            // A new container is built on every call. Finding an existing subscription therefore
            // relies on ExchangeFirmStructContainer comparing by content in equals and hashCode.
            if(!isSubscribed(casSource, firmContainer))
            {
                // First subscription for this firm and source. The V1 path passes -1 as the block
                // size.
                doSubscribeOrderStatusForFirm(firmContainer, orderStatusConsumer, casSource, -1);
            }
            else
            {
                int count = incrementSubscriptions(casSource, firmContainer);

                Log.information(this, "incrementing the subscriptions. firm:"+firm.exchange+firm.firmNumber+" casSource:"+casSource+" count:"+count);
            }
        }
	}

    protected void doUnsubscribeOrderStatus(String userId, OrderStatusConsumer orderStatusConsumer, String casSource, boolean blocked)
		  throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        Log.information(this, "doUnsubscribeOrderStatus user:"+userId+" casSource:"+casSource);

        // Remove the user from the subscription table
        removeUser(casSource, userId, orderStatusConsumer);

        // A new proxy is created for removal, with the same consumer and flag that were used on
        // subscribe.
        ChannelListener orderStatusConsumerProxy = getOrderStatusConsumerProxy(orderStatusConsumer, newStatusMethodActive);
        // These thirteen supplier keys mirror the listeners added in doSubscribeOrderStatus. Keep
        // the two lists in step when adding or dropping a key.
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2030, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2040, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2060, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2062, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2095, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2096, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2070, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2091, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2093, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2050, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2090, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2080, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2042, userId), blocked);

        // Unsubscribe on the user criteria
        orderStatusConsumerHome.removeFilter(new ChannelKey(2030, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2040, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2060, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2070, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2091, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2093, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2050, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2090, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2080, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2042, userId));
    }

    public synchronized void unsubscribeOrderStatus(String userId, OrderStatusConsumer orderStatusConsumer, String casSource)
		  throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "unsubscribeOrderStatus user:"+userId+" casSource:"+casSource);
        }

        if (orderStatusConsumer != null)
        {
            // A return of -1 means there was no entry for this user and source, so neither branch
            // runs and the call does nothing. At 0 the last subscriber has gone, so the listeners,
            // filters and table entry are removed and the SMS registration is dropped.
            int remaining = decrementSubscriptions(casSource, userId);

            if(remaining == 0)
            {
                doUnsubscribeOrderStatus(userId, orderStatusConsumer, casSource, false);
                deregisterWithSMS(userId, (short)0, "Deregistering on an unsubscribe", casSource);
            }
            else if(remaining > 0)
            {
                Log.information(this, "unsubscribeOrderStatus: subscriptions remaining for userId:"+userId+" casSource:"+casSource+" count:"+remaining);
            }
        }
	}

    protected void doUnsubscribeOrderStatusForFirm(ExchangeFirmStructContainer firmContainer, OrderStatusConsumer orderStatusConsumer, String casSource, boolean blocked)
		  throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        Log.information(this, "doUnsubscribeOrderStatusForFirm:"+firmContainer.getExchange()+firmContainer.getFirmNumber()+" casSource:"+casSource);

        // Remove the firm from the subscription table
        removeFirm(casSource, firmContainer, orderStatusConsumer);

        ChannelListener orderStatusConsumerProxy = getOrderStatusConsumerProxy(orderStatusConsumer, newStatusMethodActive);
        // Firm removal goes through the getters, so it does not depend on a prior subscribe having
        // set the fields.
        getOrderStatusSupplier().removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2031, firmContainer), blocked);
        getOrderStatusSupplier().removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2041, firmContainer), blocked);
        getOrderStatusSupplier().removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2061, firmContainer), blocked);
        getOrderStatusSupplier().removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2071, firmContainer), blocked);
        getOrderStatusSupplier().removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2092, firmContainer), blocked);
        getOrderStatusSupplier().removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2094, firmContainer), blocked);
        getOrderStatusSupplier().removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2051, firmContainer), blocked);
        getOrderStatusSupplier().removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2081, firmContainer), blocked);

        // Unsubscribe on the firm criteria
        getOrderStatusConsumerHome().removeFilter(new ChannelKey(2031, firmContainer));
        getOrderStatusConsumerHome().removeFilter(new ChannelKey(2041, firmContainer));
        getOrderStatusConsumerHome().removeFilter(new ChannelKey(2061, firmContainer));
        getOrderStatusConsumerHome().removeFilter(new ChannelKey(2071, firmContainer));
        getOrderStatusConsumerHome().removeFilter(new ChannelKey(2092, firmContainer));
        getOrderStatusConsumerHome().removeFilter(new ChannelKey(2094, firmContainer));
        getOrderStatusConsumerHome().removeFilter(new ChannelKey(2051, firmContainer));
        getOrderStatusConsumerHome().removeFilter(new ChannelKey(2081, firmContainer));
    }

	/**
	 * Unsubscribes to order status events for the specified exchange firm and CAS instance.
	 *
	 * @param firm The exchange firm ID to stop receiving order status for.
	 * @param orderStatusConsumer The callback for the order status event.
	 * @param casSource the CAS that is performing the unsubscription.
	 */
	public synchronized void unsubscribeOrderStatusForFirm(ExchangeFirmStruct firm, OrderStatusConsumer orderStatusConsumer, String casSource)
		  throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "unsubscribeOrderStatusForFirm:"+firm.exchange+firm.firmNumber+" casSource:"+casSource);
        }

        if (orderStatusConsumer != null)
        {
            // Make a ExchangeFirmStructContainer of the form ExchangeFirmStruct for all transactions
            // between this service and the supplier
            ExchangeFirmStructContainer firmContainer = new ExchangeFirmStructContainer(firm);
            // A return of -1 means there was no entry and nothing is done. At 0 the listeners,
            // filters and table entry for the firm are removed. Firm subscriptions never register
            // with SMS, so there is nothing to deregister.
            int remaining = decrementSubscriptions(casSource, firmContainer);

            if(remaining == 0)
            {
                doUnsubscribeOrderStatusForFirm(firmContainer, orderStatusConsumer, casSource, false);
            }
            else if(remaining > 0)
            {
                Log.information(this, "unsubscribeOrderStatusForFirm: subscriptions remaining for firm:"+firm.exchange+firm.firmNumber+" casSource:"+casSource+" count:"+remaining);
            }
        }
	}

    protected void registerWithSMS(String id, String casSource)
            throws SystemException, AuthorizationException, CommunicationException, DataValidationException
    {
        try
        {
            if (Log.isDebugOn())
            {
                Log.debug(this, "registering with SMS: userid="+id+" : casSource="+casSource);
            }
            // Only TransactionFailedException is converted, to a SystemException without the
            // cause. The other declared exceptions pass through.
            getSMSRegistrar().registerUserCallbackType(id, CALLBACK_TYPE_ORDER_STATUS, casSource);
        }
        catch (TransactionFailedException tfe)
        {
            Log.exception(this, "Exception registering with SMS: id="+id, tfe);
            throw new SystemException();
        }
    }

    protected void deregisterWithSMS(String id, short deregMode, String msg, String casSource)
            throws SystemException, AuthorizationException, CommunicationException, DataValidationException
    {
        try
        {
            if (Log.isDebugOn())
            {
                Log.debug(this, "deRegistering from SMS: userid="+id+" : casSource="+casSource+" : deregMode="+deregMode+" : message="+msg);
            }
            // Deregistration uses the same callback type as registration. deregMode and msg come
            // from the caller.
            getSMSRegistrar().deregisterUserCallbackType(id, CALLBACK_TYPE_ORDER_STATUS, casSource, deregMode, msg);
        }
        catch (TransactionFailedException tfe)
        {
            Log.exception(this, "Exception deregistering from the SMS: id:"+id, tfe);
            throw new SystemException();
        }
    }

	public void ackOrderStatus(OrderAcknowledgeStruct orderAck)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
		int[] groups = getProductConfigurationService().getGroupKeysForProductClass(orderAck.classKey);
		getOrderStatusAdminConsumer().ackOrderStatus(groups, orderAck);
	}

	protected IECOrderStatusConsumerHome getOrderStatusConsumerHome()
    {
		if (orderStatusConsumerHome == null)
        {
			orderStatusConsumerHome = ServicesHelper.getOrderStatusConsumerHome();
		}
		return orderStatusConsumerHome;
	}

	protected OrderStatusSupplier getOrderStatusSupplier()
    {
		if (orderStatusSupplier == null)
        {
			orderStatusSupplier = OrderStatusSupplierFactory.find();
			// Dynamic channels are switched on once, when the supplier is first looked up. The
			// getter is not synchronized itself, and most callers reach it while holding this
			// object's monitor.
			orderStatusSupplier.setDynamicChannels(true);
		}

		return orderStatusSupplier;
	}

	protected OrderStatusAdminConsumer getOrderStatusAdminConsumer()
    {
		if (orderStatusAdminConsumer == null)
        {
			try
            {
				OrderStatusAdminConsumerHome orderStatusAdminConsumerHome = (OrderStatusAdminConsumerHome) HomeFactory
					.getInstance()
					.findHome("OrderStatusAdminConsumerHome");
				// The admin consumer is looked up once and cached. A lookup failure is rethrown as
				// a NullPointerException, so callers see an unchecked exception rather than
				// SystemException.
				orderStatusAdminConsumer = orderStatusAdminConsumerHome.find();
			}
            catch (CBOELoggableException e)
            {
				Log.exception(this, "Could not find OrderStatusAdminConsumerHome", e);
				throw new NullPointerException(
					"Could not find OrderStatusAdminConsumerHome");
			}
		}

		return orderStatusAdminConsumer;
	}

	protected ProductConfigurationService getProductConfigurationService()
    {
		if (productConfigurationService == null)
        {
			try
            {
				ProductConfigurationServiceHome productConfigurationServiceHome =
						(ProductConfigurationServiceHome) HomeFactory
						.getInstance()
						.findHome("ProductConfigurationServiceHome");
				// Cached after the first successful lookup. A failure surfaces as a
				// NullPointerException.
				productConfigurationService = productConfigurationServiceHome.find();
			}
            catch(CBOELoggableException e)
            {
				Log.exception(this, "Could not find ProductConfigurationServiceHome", e);
				throw new NullPointerException(
					"Could not find ProductConfigurationServiceHome");
			}
		}

		return productConfigurationService;
	}

    /**
     * Send information about an added component
     *
     * @param componentName - name of the component added
     * @param componentType - type of component being added
     * @param parentComponentName - name of the component above this one
     *                              in the hierarchy of components (may be null
     *                              if there is no parent component)
     * @param currentState - state of the component the listener will most
     * likely use this as a gauge to determine the initial state for the
     * component.  This is not always necessary, just useful some times.
     */
    public void acceptComponentAdded(String componentName, int componentType, String parentComponentName, int currentState)
    {
        //nothing to do now
    }

    /**
     * Send information about an established component
     * This event does not necessarily mean the component has not been
     * visible before, this is NOT reliant on the component being a new
     * component.
     *
     * @param componentName - name of the component that has been
     * established
     */
    public void acceptComponentEstablished(String componentName)
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "OSSS acceptComponentEstablished received, nothing done");
        }
        //nothing to do now
    }

    /**
     * Alerts interested parities of a change in a components master/slave
     * status
     *
     * @param componentName - name of the component
     * @param isMasterNow - boolean representing whether the component is master.
     * if true, master.  if false, the component is not master and is not
     * going to be.
     */
    public void acceptComponentIsMaster(String componentName, boolean isMasterNow)
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "OSSS acceptComponentIsMaster received, nothing done");
        }
        //nothing to do now
    }

    /**
     * Notification that the given component was removed; nothing is done.
     *
     * @param componentName - name of the component
     */
    public void acceptComponentRemoved(String componentName, String[] parentComponentNames)
    {
        //nothing to do now
    }

    /**
     * Alerts interested parties that the given component has failed
     *
     * @param componentName - name of the component
     */
    public void acceptComponentFailed(String componentName)
    {
        String msg = "OSSS acceptComponentFailed received.  componentName:"+componentName;

        // Clean-up all the users and firms for this CAS
        Log.information(this, msg);
        // The component name is used directly as the casSource key. Cleanup finds subscriptions
        // only if the casSource strings passed to subscribe match the names SMS reports.
        cleanUpCallbacks(componentName, msg);
    }

    /**
     * Tell interested parties that all components have failed
     */
    public void allRegisteredComponentsFailed()
    {
        String msg = "OSSS allRegisteredComponentFailed received!";
        // Clean up all callbacks for all CASes
        cleanupCallbackHelper(msg);
    }

    /**
     * Notify all interested parties that all components registered for this listener are
     * Not a master state. This is used to avoid race conditions with all_components_failed
     * when master is being killed.
     */
    public void allRegisteredComponentsNotMaster()
    {
     	String msg = "OSSS allRegisteredComponentsNotMaster received!";
        // Clean up all callbacks for all CASes
        cleanupCallbackHelper(msg);
    }

    /**
     * @param errMsg
     */
    private synchronized void cleanupCallbackHelper(String errMsg)
    {
        Log.information(this, "cleanUpCallbackHelper: "+errMsg);
        Object[] casSources = null;

        // Source keys are copied to an array first, because the cleanup that follows changes the
        // inner tables under other locks. cleanUpCallbacks clears both users and firms for a
        // source. A source present in both tables is therefore visited twice, and the second pass
        // finds only what the first one left.
        if (usersBySource.size() > 0)
        {
            casSources = usersBySource.keySet().toArray();
            for (int i=0; i< casSources.length; i++)
            {
                cleanUpCallbacks((String)casSources[i], errMsg);
            }
        }

        if (firmsBySource.size() > 0)
        {
            casSources = firmsBySource.keySet().toArray();
            for (int i=0; i< casSources.length; i++)
            {
                cleanUpCallbacks((String)casSources[i], errMsg);
            }
        }

        casSources = null;
    }

    public ConsumerInfo getCallbackConsumerInfo(OrderStatusConsumer callback)
    {
        ConsumerInfo info;
        synchronized(callbacks)
        {
            // Returns null when the callback was never added or has already been removed.
            info = (ConsumerInfo)callbacks.get(callback);
        }
        return info;
    }

    public void addToCallbackConsumers(OrderStatusConsumer callback, ConsumerInfo consumer)
    {
        synchronized(callbacks)
        {
            // There is one entry per callback object. If the same callback is added for a second
            // user or firm, the later ConsumerInfo replaces the earlier one, and
            // removeFromCallbackConsumers drops it for all of them. WeakHashMap is not
            // synchronized, hence the lock. The entry cannot be collected while a
            // CallbackReference in the source tables still holds the callback.
            callbacks.put(callback, consumer);
        }
    }

    public void removeFromCallbackConsumers(OrderStatusConsumer callback)
    {
        synchronized(callbacks)
        {
            callbacks.remove(callback);
        }
    }

    /**
     * Notification that this callback failed to make a communication with the client
     * @param callback
     */
    public synchronized void callbackFailed(OrderStatusConsumer callback)
    {
        // The ConsumerInfo is found by the failed callback itself. If the callback was never
        // added, or was already removed by an earlier cleanup, only a log line is written.
        ConsumerInfo consumer = getCallbackConsumerInfo(callback);
        if(consumer != null)
        {
            if(consumer.userType)
            {
                Log.information(this, "callback failed for userId:"+consumer.user+" : casSource:"+consumer.casSource);
                // Passes the failed callback, so every user on that source served by this callback
                // is unsubscribed and deregistered, not only consumer.user.
                cleanUpUserCallbacks(consumer.casSource, null, callback, "Deregistering user on a callback failure");
            }
            else
            {
                ExchangeFirmStructContainer firm = (ExchangeFirmStructContainer)consumer.user;
                Log.information(this, "callback failed for firm:"+firm.getExchange()+firm.getFirmNumber()+" : casSource:"+consumer.casSource);
                // Every firm on that source whose callback is equivalent to the failed one is
                // unsubscribed.
                cleanUpFirmCallbacks(consumer.casSource, null, callback, "Deregistering firm on a callback failure");
            }
        } else {
            Log.information("No consumer info found for the callback that failed!");
        }
   }

     /**
     * Subscribe to order status for a user and listen for the updates from the supplier mapping to
     * the orderStatusConsumer.
      *
     * @param userId - the userId that want's to receive order status
     * @param orderStatusConsumer - callback for the order status event
     * @param casSource - the CAS that is performing the subscription
      * @param blockSize - block size for the supplier; the configured default is used if not positive
     * @throws com.norrerex.exceptions.SystemException
     * @throws com.norrerex.exceptions.CommunicationException
     * @throws com.norrerex.exceptions.DataValidationException
     * @throws com.norrerex.exceptions.AuthorizationException
     */
	    public synchronized void subscribeOrderStatusV2(String userId, OrderStatusConsumerV2 orderStatusConsumer,
            String casSource, short blockSize)
	    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "subscribeOrderStatusV2 userId:"+userId+" casSource:"+casSource);
        }

        if (orderStatusConsumer != null)
        {
            // Same flow as subscribeOrderStatus, but with the caller's block size and a V2
            // consumer.
            if(!isSubscribed(casSource, userId))
            {
                registerWithSMS(userId, casSource);
                // A blockSize of zero or below falls back to the configured size. For example,
                // blockSize 0 gives orderStatusBlockSize, which is 10 unless the property
                // overrides it, while 25 is passed through unchanged. The V1 subscribe passes -1
                // instead.
                doSubscribeOrderStatus(userId, orderStatusConsumer, casSource, blockSize>0? blockSize:orderStatusBlockSize);
            }
            else
            {
                int count = incrementSubscriptions(casSource, userId);

                Log.information(this, "incrementing the subscriptions. UserId:"+userId+" casSource:"+casSource+" count:"+count);
            }
        }
    }

    /**
     *
     * @param userId  - the userId that want's to receive order status
     * @param orderStatusConsumer  - callback for the order status event
     * @param casSource - the CAS that is performing the subscription
     * @throws SystemException
     * @throws CommunicationException
     * @throws DataValidationException
     * @throws AuthorizationException
     * @see - OrderStatusSupplier.removeChannelListener
     */
    public synchronized void unsubscribeOrderStatusV2(String userId, OrderStatusConsumerV2 orderStatusConsumer,
									 String casSource) throws SystemException, CommunicationException,
															  DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "unsubscribeOrderStatusV2 user:"+userId+" casSource:"+casSource);
        }

        if (orderStatusConsumer != null)
        {
            int remaining = decrementSubscriptions(casSource, userId);

            if(remaining == 0)
            {
                // V2 removals pass blocked=true to the supplier, and the V1 path passes false.
                doUnsubscribeOrderStatus(userId, orderStatusConsumer, casSource, true);
                deregisterWithSMS(userId, (short)0, "Deregistering on an unsubscribe", casSource);
            }
            else if(remaining > 0)
            {
                Log.information(this, "unsubscribeOrderStatusV2: subscriptions remaining for userId:"+userId+" casSource:"+casSource+" count:"+remaining);
            }
        }
    }

    /**
     * Subscribe to order status for a firm and listen for the updates from the supplier mapping to
     * the orderStatusConsumer.
      *
     * @param firm - the firm that want's to receive order status
     * @param orderStatusConsumer - callback for the order status event
     * @param casSource - the CAS that is performing the subscription
      * @param blockSize - block size for the supplier; the configured default is used if not positive
     * @throws com.norrerex.exceptions.SystemException
     * @throws com.norrerex.exceptions.CommunicationException
     * @throws com.norrerex.exceptions.DataValidationException
     * @throws com.norrerex.exceptions.AuthorizationException
     */
    public synchronized void subscribeOrderStatusForFirmV2(ExchangeFirmStruct firm, OrderStatusConsumerV2 orderStatusConsumer,
                                              String casSource, short blockSize)
	throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "subscribeOrderStatusForFirmV2:"+firm.exchange+firm.firmNumber+" casSource:"+casSource);
        }

        if (orderStatusConsumer != null)
        {
            // Make a ExchangeFirmStructContainer of the form ExchangeFirmStruct for all transactions
            // between this service and the supplier
            ExchangeFirmStructContainer firmContainer = new ExchangeFirmStructContainer(firm);

            if(!isSubscribed(casSource, firmContainer))
            {
                // A blockSize of zero or below falls back to orderStatusBlockSize. No SMS
                // registration is done for firms.
                doSubscribeOrderStatusForFirm(firmContainer, orderStatusConsumer, casSource, blockSize>0?blockSize:orderStatusBlockSize);
            }
            else
            {
                int count = incrementSubscriptions(casSource, firmContainer);

                Log.information(this, "incrementing the subscriptions. firm:"+firm.exchange+firm.firmNumber+" casSource:"+casSource+" count:"+count);
            }
        }
    }

    /**
     * Unsubscribe to order status for a firm and stop listening for the updates from the supplier mapping to
     * the orderStatusConsumer.
     *
     *
     * @param firm - the firm that want's to stop receiving order status
     * @param orderStatusConsumer - callback for the order status event
     * @param casSource - the CAS that is performing the subscription
      * @throws com.norrerex.exceptions.SystemException
     * @throws com.norrerex.exceptions.CommunicationException
     * @throws com.norrerex.exceptions.DataValidationException
     * @throws com.norrerex.exceptions.AuthorizationException
     * @see OrderStatusSupplier#removeChannelListener
     */
    public synchronized void unsubscribeOrderStatusForFirmV2(ExchangeFirmStruct firm, OrderStatusConsumerV2 orderStatusConsumer,
                                                String casSource)
	throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "unsubscribeOrderStatusForFirmV2:"+firm.exchange+firm.firmNumber+" casSource:"+casSource);
        }

        if (orderStatusConsumer != null)
        {
            // Make a ExchangeFirmStructContainer of the form ExchangeFirmStruct for all transactions
            // between this service and the supplier
            ExchangeFirmStructContainer firmContainer = new ExchangeFirmStructContainer(firm);

            int remaining = decrementSubscriptions(casSource, firmContainer);

            if(remaining == 0)
            {
                // Teardown happens only when the firm count reaches 0, and uses blocked=true as
                // for other V2 consumers.
                doUnsubscribeOrderStatusForFirm(firmContainer, orderStatusConsumer, casSource, true);
            }
            else if(remaining > 0)
            {
                Log.information(this, "unsubscribeOrderStatusForFirmV2: subscriptions remaining for firm:"+firm.exchange+firm.firmNumber+" casSource:"+casSource+" count:"+remaining);
            }
        }
    }

	/**
	 * Subscribes to trading firm order status events for the specified user and CAS instance.
	 *
	 * @param userId The userId to receive order status for.
	 * @param groupId The groupId of the user.
	 * @param orderStatusConsumer The callback for the order status event.
	 * @param casSource the CAS that is performing the subscription.
	 */
    public synchronized void subscribeOrderStatusForTradingFirmUser (String            userId,
                            String            groupId,
                            OrderStatusConsumerV2 orderStatusConsumer,
                            String            casSource,
                            short blockSize)
	    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "subscribeOrderStatusForTradingFirm userId:"+userId+" casSource:"+casSource);
        }

        if (orderStatusConsumer != null)
        {

            // This checks the same usersBySource table as the plain user subscriptions. If the
            // user already holds an order status subscription on this source, the call only raises
            // the shared count and adds no trading firm listeners. This path does not register
            // with SMS.
            if(!isSubscribed(casSource, userId))
            {
                doSubscribeOrderStatusForTradingFirm(userId, orderStatusConsumer, casSource, blockSize>0?blockSize:orderStatusBlockSize);
            }
            else
            {
                int count = incrementSubscriptions(casSource, userId);

                Log.information(this, "incrementing the subscriptions for trading firm. UserId:"+userId+" casSource:"+casSource+" count:"+count);
            }
		}
    }

	protected void doSubscribeOrderStatusForTradingFirm(String userId, OrderStatusConsumer orderStatusConsumer,
                              String casSource, int blockSize)
        throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        Log.information(this, "doSubscribeOrderStatusForTradingFirm userId:"+userId+" casSource:"+casSource);

        ChannelListener orderStatusConsumerProxy = getOrderStatusConsumerProxy(orderStatusConsumer, newStatusMethodActive);

        // The trading firm listener keys and filter keys are different sets. Both are mirrored in
        // doUnsubscribeOrderStatusForTradingFirm.
        getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2062, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2095, userId), blockSize);
		getOrderStatusSupplier().addChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2096, userId), blockSize);

        // Subscribe using the user as the criteria
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2060, userId));
        getOrderStatusConsumerHome().addFilter(new ChannelKey(2091, userId));
		getOrderStatusConsumerHome().addFilter(new ChannelKey(2093, userId));

        // Add this user to this CAS and put the user in the subscription table
        addUser(casSource, userId, orderStatusConsumer);
	}

	/**
	 * Unsubscribes from trading firm order status events for the specified user and CAS instance.
	 *
	 * @param userId The userId to stop receiving order status for.
	 * @param groupId The groupId of the user.
	 * @param orderStatusConsumer The callback for the order status event.
	 * @param casSource the CAS that is performing the subscription.
	 */
    public synchronized void unsubscribeOrderStatusForTradingFirmUser (String            userId,
                              String            groupId,
                              OrderStatusConsumerV2 orderStatusConsumer,
                              String            casSource)
	    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "unsubscribeOrderStatusForTradingFirm user:"+userId+" casSource:"+casSource);
        }

        if (orderStatusConsumer != null)
        {
            // Decrements the same count as unsubscribeOrderStatus. The trading firm teardown runs
            // only when this call takes the shared count to 0.
            int remaining = decrementSubscriptions(casSource, userId);

            if(remaining == 0)
            {
                // Removes the trading firm listeners and filters and the shared table entry. There
                // is no SMS deregistration on this path.
                doUnsubscribeOrderStatusForTradingFirm(userId, orderStatusConsumer, casSource, true);
            }
            else if(remaining > 0)
            {
                Log.information(this, "unsubscribeOrderStatusForTradingFirm: subscriptions remaining for userId:"+userId+" casSource:"+casSource+" count:"+remaining);
            }
        }
    }

    protected void doUnsubscribeOrderStatusForTradingFirm(String userId, OrderStatusConsumer orderStatusConsumer, String casSource, boolean blocked)
		  throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        Log.information(this, "doUnsubscribeOrderStatusForTradingFirm user:"+userId+" casSource:"+casSource);

        // Remove the user from the subscription table
        removeUser(casSource, userId, orderStatusConsumer);

        ChannelListener orderStatusConsumerProxy = getOrderStatusConsumerProxy(orderStatusConsumer, newStatusMethodActive);
        // This reads the orderStatusSupplier field directly, which is set only by an earlier
        // getOrderStatusSupplier call.
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2062, userId), blocked);
        orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2095, userId), blocked);
		orderStatusSupplier.removeChannelListener(this, orderStatusConsumerProxy, new ChannelKey(2096, userId), blocked);

        // Unsubscribe on the user criteria
        orderStatusConsumerHome.removeFilter(new ChannelKey(2060, userId));
        orderStatusConsumerHome.removeFilter(new ChannelKey(2091, userId));
		orderStatusConsumerHome.removeFilter(new ChannelKey(2093, userId));
    }

    /**
     * ConsumerInfo private class used within this service to store the users and firms
     */
    private class ConsumerInfo
    {
        /**
         * user holds a String userId when userType is true, and an ExchangeFirmStructContainer
         * when it is false. callbackFailed casts on that flag.
         */
        String casSource;
        Object user;
        boolean userType; // user=true firm=false

        ConsumerInfo(String casSource, Object user, boolean userType)
        {
            this.casSource = casSource;
            this.user = user;
            this.userType = userType;
        }
    }

    /**
     * Used within the table of sources:users table to store the callback for a user and the
     * reference count for the CAS.
     */
    private class CallbackReference
    {
        private Object callback;
        private int refCount = 0;

        CallbackReference(Object callback)
        {
            this.callback = callback;
            // A new reference already counts one subscription, because it is created on the first
            // subscribe. For example, two subscribes give counts 1 and then 2. The first
            // unsubscribe drops it to 1 and only logs. The second drops it to 0, and the whole
            // channel setup is torn down.
            refCount = 1;
        }

        public synchronized int getRefCount()
        {
            return refCount;
        }

        public synchronized int increment()
        {
            return ++refCount;
        }

        public synchronized int decrement()
        {
            // This can go below zero only if decrement is called on an entry that has already
            // reached 0. Teardown removes the entry at 0, so that does not happen through the
            // shown callers.
            return --refCount;
        }

        public Object get()
        {
            return callback;
        }
    }
}
