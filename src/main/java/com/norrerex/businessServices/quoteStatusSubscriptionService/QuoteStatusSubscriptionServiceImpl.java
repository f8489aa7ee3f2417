/*
 * Keeps reference-counted quote status subscriptions per source, both for single user ids and for
 * exchange firms. The first subscription for a key creates a proxy listener, adds it to the quote
 * status supplier on a fixed set of channel keys, and adds filters to the consumer home. Later
 * subscriptions only raise the count, and teardown happens only when an unsubscribe brings the
 * count to 0. Two nested tables hold per-source maps of CallbackReference counts, and a weak
 * callback table maps each consumer to its source, proxy and interface version so that teardown
 * can find the proxy. Session manager component failures and supplier callback failures trigger
 * bulk cleanup of a source's entries, while acknowledgement and republish requests go to the admin
 * consumer, routed by the group keys of a product class.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService;

import com.norrerex.application.shared.ServicesHelper;
import com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.QuoteStatusSupplier;
import com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.QuoteStatusSupplierFactory;
import com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.proxy.QuoteStatusConsumerProxy;
import com.norrerex.domain.util.ExchangeFirmStructContainer;
import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.exceptions.TransactionFailedException;
import com.norrerex.idl.cmiUser.ExchangeFirmStruct;
import com.norrerex.idl.consumers.QuoteStatusConsumer;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2Helper;
import com.norrerex.idl.quote.QuoteAcknowledgeStruct;
import com.norrerex.idl.quote.QuoteAcknowledgeStructV3;
import com.norrerex.idl.util.RoutingParameterStruct;
import com.norrerex.infrastructureServices.foundationFramework.BObject;
import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.foundationFramework.HomeFactory;
import com.norrerex.infrastructureServices.foundationFramework.exceptionHandling.CBOELoggableException;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.infrastructureServices.sessionManagementService.SessionManagementServiceComponentConsumer;
import com.norrerex.interfaces.businessServices.QuoteStatusCallbackFailureListener;
import com.norrerex.interfaces.businessServices.QuoteStatusConsumerProxyHome;
import com.norrerex.interfaces.businessServices.QuoteStatusSubscriptionService;
import com.norrerex.interfaces.events.IECQuoteStatusConsumerHome;
import com.norrerex.interfaces.internalBusinessServices.ProductConfigurationService;
import com.norrerex.interfaces.internalBusinessServices.ProductConfigurationServiceHome;
import com.norrerex.interfaces.internalEvents.QuoteStatusAdminConsumer;
import com.norrerex.interfaces.internalEvents.QuoteStatusAdminConsumerHome;
import com.norrerex.status.util.SMSRegistrar;
import com.norrerex.util.ChannelKey;
import com.norrerex.util.channel.ChannelListener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Business service implementation for quote status subscriptions.
 *
 * This implementation keeps track of all subscriptions for user ids and firms separately.  Each subscription
 * carries a reference count, so it is known when it is safe to unsubscribe from the supplier.
 */
public class QuoteStatusSubscriptionServiceImpl extends BObject implements QuoteStatusSubscriptionService, SessionManagementServiceComponentConsumer, QuoteStatusCallbackFailureListener {

	/**
	 * Fetched lazily by getQuoteStatusSupplier on first use and cached; initialize sets it back to
	 * null.
	 */
	private QuoteStatusSupplier quoteStatusSupplier;
	/**
	 * Fetched lazily from ServicesHelper by getQuoteStatusConsumerHome; every subscribe adds
	 * filters here and every teardown removes them.
	 */
	private IECQuoteStatusConsumerHome quoteStatusConsumerHome;
	/**
	 * Found lazily through HomeFactory; a failed lookup is rethrown as NullPointerException rather
	 * than leaving this null.
	 */
	private QuoteStatusAdminConsumer quoteStatusAdminConsumer = null;
	/**
	 * Found lazily through HomeFactory like the admin consumer; supplies the group keys used to
	 * route acknowledgements and republish requests.
	 */
	private ProductConfigurationService productConfigurationService = null;

	//Tracks subscriptions for each user id by source.
	private Hashtable usersBySource;
	//Tracks subscriptions for each firm by source.
	private Hashtable firmsBySource;
    /**
     * System property name; a value of true in any letter case clears newStatusMethodActive, and
     * that flag is passed to every proxy that getQuoteStatusConsumerProxy creates.
     */
    private static final String DISABLE_NEW_API_STATUS_PUB = "disableNewAPIEnvStatusPublishing";
    private boolean newStatusMethodActive = true; // active by default

	/**
	 * Maps each subscribed consumer to its ConsumerInfo and is guarded by its own monitor. Being
	 * weak-keyed, an entry can vanish once nothing else strongly holds the consumer, although the
	 * CallbackReference entries hold it strongly while it is subscribed. Lookups match keys by the
	 * consumer's equals and hashCode.
	 */
	private WeakHashMap<QuoteStatusConsumer,ConsumerInfo> callbacks = new WeakHashMap<QuoteStatusConsumer,ConsumerInfo>();
	
    /**
     * Name of the system property that initialize reads once to override the default block size.
     */
    public static final String QUOTE_STATUS_BLOCK_SIZE = "quoteStatusBlockSize";
    public static final int QUOTE_STATUS_BLOCK_SIZE_DEFAULT = 50;
    /**
     * Used only by the V2 and trading-firm subscribe methods, and only when the caller's block
     * size is 0 or negative; the V1 subscribe methods pass -1 to the supplier instead.
     */
    private int quoteStatusBlockSize = QUOTE_STATUS_BLOCK_SIZE_DEFAULT;

/**
 * Runs initialize so that both tables exist before any call arrives; registering with the session
 * manager is a separate call, registerConsumerForProcessBackReferences.
 */
public QuoteStatusSubscriptionServiceImpl() {
	super();
	initialize();
}
    /**
     * Registers this object as a session management component consumer, so that
     * acceptComponentFailed and the allRegistered callbacks reach it. Any exception is logged and
     * swallowed, so the declared SystemException never leaves this method and the service keeps
     * running without failure-driven cleanup.
     */
    @Override
    public void registerConsumerForProcessBackReferences() throws SystemException {
            // register for process IDs with the session manager
        try {
            FoundationFramework.getInstance().getSessionManagementService().
                            registerConsumerForProcessBackReferences(this);
        }
        catch (Exception e) {
            Log.exception(this, "Couldn't register with SMS for CAS's status", e);
        }
    }

/**
 * Set defaults for quote status specific information
 */
private void initialize() {

	// Cleared here so that the lazy getters perform their lookups on first use.
	quoteStatusSupplier = null;
	quoteStatusConsumerHome = null;

    //usersBySource and firmsBySource are Hashes of Hashes keyed on the source.
    //The inner usersBySource maps are keyed on the user id.
    //The inner firmsBySource maps are keyed on the firm.
	usersBySource = new Hashtable();
	firmsBySource = new Hashtable();

        // Only the value true, ignoring case, disables the flag; a missing property or any other
        // value leaves it true, and the log line appears only when it is disabled.
        String disable = System.getProperty(DISABLE_NEW_API_STATUS_PUB);
        if(disable != null && disable.equalsIgnoreCase("true"))
        {
            newStatusMethodActive = false;
            Log.information("New Order/Quote status publishing for API Enhancement enablement is: " + newStatusMethodActive);
        }
        try
        {
            // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
            // property, and the catch logs it and keeps the default of 50. The finally block logs
            // the value in force on either path. A value of 0 or below is stored as given.
            String qsBlockSize = System.getProperty(QUOTE_STATUS_BLOCK_SIZE);
            quoteStatusBlockSize = Integer.parseInt(qsBlockSize);
        }
        catch (Exception e)
        {
            Log.information(this, "failed to retrieve quoteStatusBlockSize : errmsg=" + e.getMessage());
            return;
        }
        finally
        {
            Log.information("FE side value for quoteStatusBlockSize = " + quoteStatusBlockSize);
        }
}

/**
 * Like getFirmsForSource, this goes through getMap, so a lookup for a source not seen before adds
 * an empty inner map for it.
 */
private Map getUsersForSource(Object source) {
	return getMap(usersBySource, source);
}

private Map getFirmsForSource(Object source) {
	return getMap(firmsBySource, source);
}
/**
 * Method to get the Map of a given table.  Will create and add an entry if one doesn't already exist.
 *
 * @param keyTable Map
 * @param key Object
 *
 * @return Map
 */
private Map getMap(Map keyTable, Object key) {

	// Creates and stores an empty inner HashMap on first lookup, so even read-only queries such as
	// isSubscribed or getNoOfSubscriptions leave an entry for an unseen source. Those empty
	// entries also appear in the key snapshots taken by cleanupCallbackHelper. Callers hold the
	// outer table's lock because the inner HashMaps are not synchronized.
	Map lookupHash = (Map) keyTable.get(key);
	if ( lookupHash == null)
	{
		lookupHash = new HashMap();
		keyTable.put(key, lookupHash);
	}
	return lookupHash;
}

/**
 * Returns boolean if the user is subscribed
 * @param casSource String
 * @param userId String
 * @return boolean
 */
private boolean isSubscribed(String casSource, String userId) {

	// Locks the outer table so that the inner HashMap is read in step with addUser and removeUser,
	// which lock the same table. A user counts as subscribed as soon as an entry exists, whatever
	// its count.
	synchronized(usersBySource)
	{
		Map sources = getUsersForSource(casSource);

		if ( sources.containsKey(userId) )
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
 * Returns the number of subscriptions for a given user.
 * @param casSource String
 * @param userId String
 * @return int
 */
private int getNoOfSubscriptions(String casSource, String userId) {

	// Returns 0 when no entry exists, and otherwise the live count, read under the
	// CallbackReference's own lock.
	synchronized(usersBySource)
	{
		Map sources    = getUsersForSource(casSource);
		CallbackReference cb = (CallbackReference) sources.get(userId);
		if ( cb == null )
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
 * Increments the number of subscriptions for a given user.
 * @param casSource String
 * @param userId String
 */
private int incrementSubscriptions(String casSource, String userId) throws SystemException{

	// Called only after isSubscribed returned true within the same synchronized public method, so
	// an entry is expected. If it is missing anyway, the NullPointerException from cb.increment()
	// is caught and surfaces as a bare SystemException.
	synchronized(usersBySource)
	{
		try
		{
			Map sources    = getUsersForSource(casSource);
			CallbackReference cb = (CallbackReference) sources.get(userId);
			return cb.increment();
		}
		catch (Exception e)
		{
			throw new SystemException();
		}
	}
}

/**
 * Decrements the number of subscriptions for a given user.
 * @param casSource String
 * @param userId String
 */
private int decrementSubscriptions(String casSource, String userId) throws SystemException{

	// Returns -1 when no entry exists, as for a user who was never subscribed or was already torn
	// down, and callers then do nothing. Otherwise it returns the new count. The entry itself
	// stays in place; doUnsubscribeQuoteStatus removes it when the count reaches 0.
	synchronized(usersBySource)
	{
		try
		{
			Map sources    = getUsersForSource(casSource);
			CallbackReference cb = (CallbackReference) sources.get(userId);
			if ( cb == null )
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
 * Returns boolean if the firm is subscribed
 * @param casSource String
 * @param firm ExchangeFirmStructContainer
 * @return boolean
 */
private boolean isSubscribed(String casSource,  ExchangeFirmStructContainer firm) {

	// Each public firm call wraps the struct in a new ExchangeFirmStructContainer, so this lookup
	// finds a stored entry only through the container's equals and hashCode.
	synchronized(firmsBySource)
	{
		Map sources = getFirmsForSource(casSource);

		if ( sources.containsKey(firm) )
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
 * Returns the number of subscriptions for a given firm.
 * @param casSource String
 * @param firm ExchangeFirmStructContainer
 * @return int
 */
private int getNoOfSubscriptions(String casSource, ExchangeFirmStructContainer firm) {

	// Firm counterpart of the user count lookup: 0 when no entry exists, otherwise the live count.
	synchronized(firmsBySource)
	{
		Map sources    = getFirmsForSource(casSource);
		CallbackReference cb = (CallbackReference)sources.get(firm);
		if ( cb == null )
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
 * Increments the number of subscriptions for a given firm.
 * @param casSource String
 * @param firm ExchangeFirmStructContainer
 */
private int incrementSubscriptions(String casSource, ExchangeFirmStructContainer firm) throws SystemException{

	// Relies on the caller's earlier isSubscribed check, as the user version does; a missing entry
	// becomes a SystemException.
	synchronized(firmsBySource)
	{
		try
		{
			Map sources    = getFirmsForSource(casSource);
			CallbackReference cb = (CallbackReference)sources.get(firm);
			return cb.increment();
		}
		catch (Exception e)
		{
			throw new SystemException();
		}
	}
}

/**
 * Decrements the number of subscriptions for a given firm.
 * @param casSource String
 * @param firm ExchangeFirmStructContainer
 */
private int decrementSubscriptions(String casSource, ExchangeFirmStructContainer firm) throws SystemException{
	// Returns -1 when no entry exists; otherwise it returns the decremented count and leaves
	// removing the entry to doUnsubscribeQuoteStatusForFirm.
	synchronized(firmsBySource)
	{
		try
		{
			Map sources    = getFirmsForSource(casSource);
			CallbackReference cb = (CallbackReference)sources.get(firm);
			if ( cb == null )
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
 * Returns boolean if the callback is the callback of a user or firm subscription
 * @param callback QuoteStatusConsumer
 * @return boolean
 */
private boolean isSubscribed(QuoteStatusConsumer callback) {

	// Scans every inner map of both tables, holding one table's lock at a time.
	// removeFromCallbackConsumers relies on it to keep the shared ConsumerInfo while the same
	// consumer still backs any other user or firm entry. The cost grows with the total number of
	// subscriptions.
	for (Hashtable bySource : new Hashtable[] {usersBySource, firmsBySource})
	{
		synchronized(bySource)
		{
			for (Object sources : bySource.values())
			{
				for (Object cb : ((Map) sources).values())
				{
					// Compares with the consumer's own equals against the object stored in each
					// CallbackReference.
					if ( callback.equals(((CallbackReference) cb).get()) )
					{
						return true;
					}
				}
			}
		}
	}
	return false;
}

/**
 * Overwrites any existing entry for the user with a fresh count of 1, so callers invoke it only
 * after isSubscribed returned false. The ConsumerInfo put also overwrites, so a consumer used for
 * several users or firms keeps only the info from its most recent add.
 */
private void addUser(String casSource, String userId, QuoteStatusConsumer callback, ChannelListener callbackProxy) {
	synchronized(usersBySource)
	{
		Map sources    = getUsersForSource(casSource);
		sources.put(userId, new CallbackReference(callback));
	}
	// The CORBA type check gives VERSION_2 to consumers that implement the V2 interface. Cleanup
	// later uses that version to choose blocked or non-blocked listener removal.
	int version = callback._is_a(QuoteStatusConsumerV2Helper.id()) ? QuoteStatusConsumerProxy.VERSION_2 : QuoteStatusConsumerProxy.VERSION_1;
	addToCallbackConsumers( callback, new ConsumerInfo(casSource, userId, true, callbackProxy, version) );
	Log.information(this, "addUser: userid=" + userId + " : casSource=" + casSource + ": version="+version);
}

/**
 * Removes the table entry before calling removeFromCallbackConsumers, whose isSubscribed scan
 * would otherwise still find this entry and keep the ConsumerInfo forever.
 */
private void removeUser(String casSource, String userId, QuoteStatusConsumer callback) {
	synchronized(usersBySource)
	{
		Map sources    = getUsersForSource(casSource);
		sources.remove(userId);
	}
    removeFromCallbackConsumers( callback );
	Log.information(this, "removeUser: userid=" + userId + " : casSource=" + casSource);
}

/**
 * Stores the firm container as the ConsumerInfo user, with userType false, so callbackFailed can
 * tell firm entries from user entries.
 */
private void addFirm(String casSource, ExchangeFirmStructContainer firm, QuoteStatusConsumer callback, ChannelListener callbackProxy) {
	synchronized(firmsBySource)
	{
        Map sources = getFirmsForSource(casSource);
        sources.put(firm, new CallbackReference(callback));
	}
	int version = callback._is_a(QuoteStatusConsumerV2Helper.id()) ? QuoteStatusConsumerProxy.VERSION_2 : QuoteStatusConsumerProxy.VERSION_1;
    addToCallbackConsumers( callback, new ConsumerInfo(casSource, firm, false, callbackProxy, version) );
    Log.information(this, "addFirm: firmId="+firm.getExchange()+firm.getFirmNumber() +" : casSource="+casSource);
}

/**
 * Uses the same order as removeUser: the map entry goes first so the scan in
 * removeFromCallbackConsumers sees only the remaining entries.
 */
private void removeFirm(String casSource, ExchangeFirmStructContainer firm, QuoteStatusConsumer callback) {
	synchronized(firmsBySource)
	{
		Map sources    = getFirmsForSource(casSource);
		sources.remove(firm);
	}
	removeFromCallbackConsumers( callback );
	Log.information(this, "removeFirm: firmId="+firm.getExchange()+firm.getFirmNumber() +" : casSource="+casSource);
}

/**
 * Unsubscribes the user callbacks of a source and deregisters them from the SMS.
 * @param casSource String
 * @param userIdFailed String
 * @param callbackFailed QuoteStatusConsumer
 * @param errMsg String
 */
private synchronized void cleanUpUserCallbacks(String casSource, String userIdFailed, QuoteStatusConsumer callbackFailed, String errMsg) {
	Log.information(this,"cleanUpUserCallbacks: casSource="+casSource+" userIdFailed:"+userIdFailed+" callbackFailed:"+(callbackFailed!=null));
	Map usersMap = null;
	synchronized (usersBySource)
	{
		// Iterates over a copy because doUnsubscribeQuoteStatus removes entries from the live map
		// through removeUser; iterating the live map would throw ConcurrentModificationException.
		usersMap = new HashMap(getUsersForSource(casSource));
	}
	Iterator userCallbacks = usersMap.entrySet().iterator();
	while(userCallbacks.hasNext())
	{
		Map.Entry item = (Map.Entry)userCallbacks.next();
		String     userId = (String)item.getKey();
		QuoteStatusConsumer callback = (QuoteStatusConsumer) ((CallbackReference)item.getValue()).get();
		if ( (callbackFailed != null) && !callbackFailed._is_equivalent( callback ) )
		{
			continue;
		}
		if ( (userIdFailed != null) && userIdFailed.equals(userId) )
		{
			continue;
		}
		try
		{
            // If no ConsumerInfo exists, cons.version throws NullPointerException, which the catch
            // logs; the SMS deregistration below still runs because it has its own try.
            ConsumerInfo cons = getCallbackConsumerInfo( callback );
            // VERSION_2 consumers are removed with blocked true, as unsubscribeQuoteStatusV2 does,
            // and all others with false, as unsubscribeQuoteStatus does.
            if ( cons.version == QuoteStatusConsumerProxy.VERSION_2 )
            {
                doUnsubscribeQuoteStatus(userId, callback, casSource, true);
            }
            else
            {
                doUnsubscribeQuoteStatus(userId, callback, casSource, false);
            }
		}
		catch(Exception e)
		{
			Log.exception(this, "Exception while calling doUnsubscribeQuoteStatus from cleanUpUserCallbacks for user:"  + userId + " : casSource:" + casSource, e);
		}

		try
		{
			// Failures are logged one entry at a time, so one user's failure does not stop the
			// loop for the rest.
			deregisterWithSMS(userId, (short) 1, errMsg, casSource);
		}
		catch(Exception e)
		{
			Log.exception(this, "Exception while calling deregisterWithSMS from cleanUpUserCallbacks for user:"  + userId + " : casSource:" + casSource, e);
		}
	}
	usersMap = null;
}

/**
 * Unsubscribes the firm callbacks of a source.
 * @param casSource String
 * @param firmFailed ExchangeFirmStructContainer
 * @param callbackFailed QuoteStatusConsumer
 * @param errMsg String
 */
private synchronized void cleanUpFirmCallbacks(String casSource, ExchangeFirmStructContainer firmFailed, QuoteStatusConsumer callbackFailed, String errMsg) {

	// Same snapshot-and-filter flow as the user cleanup, but a non-null firmFailed keeps only that
	// firm, and firms are never deregistered from the SMS.
	Log.information(this,"cleanUpFirmCallbacks: casSource="+casSource);
	Map firmsMap = null;
	synchronized(firmsBySource)
	{
		// Copied for the same reason as in the user cleanup: removeFirm changes the live map
		// during the loop.
		firmsMap = new HashMap(getFirmsForSource(casSource));
	}

	Iterator firmCallbacks = firmsMap.entrySet().iterator();
	while(firmCallbacks.hasNext())
	{
		Map.Entry item = (Map.Entry)firmCallbacks.next();
		ExchangeFirmStructContainer   firm   = (ExchangeFirmStructContainer)item.getKey();
		QuoteStatusConsumer callback = (QuoteStatusConsumer) ((CallbackReference)item.getValue()).get();
		if ( (callbackFailed != null) && !callbackFailed._is_equivalent( callback ) )
		{
			continue;
		}
		if ( (firmFailed != null) && !firmFailed.equals(firm) )
		{
			continue;
		}
		try
		{
			// A missing ConsumerInfo makes cons.version throw NullPointerException, which is
			// logged, and the loop moves on to the next firm.
			ConsumerInfo cons = getCallbackConsumerInfo( callback );
			if ( cons.version == QuoteStatusConsumerProxy.VERSION_2 )
			{
				doUnsubscribeQuoteStatusForFirm(firm, callback, casSource, true);
			}
			else
			{
				doUnsubscribeQuoteStatusForFirm(firm, callback, casSource, false);
			}
		}
		catch(Exception e)
		{
			Log.exception(this, "Exception while calling doUnsubscribeQuoteStatusForFirm from cleanupCallbacks for firm:"+firm.getExchange()+firm.getFirmNumber()+ " : casSource:" + casSource,e);
		}
	}
	firmsMap = null;
}

/**
 * Clears all users, then all firms, of one source with no filter. It runs when that component
 * fails or when every registered component fails or stops being master.
 */
private synchronized void cleanUpCallbacks(String casSource, String errMsg) {
    cleanUpUserCallbacks( casSource, null, null, errMsg );
    cleanUpFirmCallbacks( casSource, null, null, errMsg );
}

/**
 * doSubscribeQuoteStatus
 * @param userId String
 */
protected void doSubscribeQuoteStatus(String userId, QuoteStatusConsumer quoteStatusConsumer, String casSource, int blockSize)
    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
{
    // Creates one proxy for this subscription, adds it to the supplier on seven user channel keys
    // with the given block size, and adds consumer-home filters for five of those keys. Only then
    // does it record the user with a count of 1. Because addUser comes last, an exception from the
    // supplier or the home leaves no table entry.
    Log.information(this, "doSubscribeQuoteStatus userId:" + userId + " casSource:" + casSource);
    // The proxy receives this object as its third argument, and this object implements the
    // callback failure listener. A failed home lookup surfaces as NullPointerException.
    ChannelListener quoteStatusConsumerProxy = getQuoteStatusConsumerProxy( quoteStatusConsumer, newStatusMethodActive );

    // doUnsubscribeQuoteStatus removes these same seven listener keys and five filters, so both
    // lists must change together.
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2100,userId), blockSize);
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2103,userId), blockSize);
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2104,userId), blockSize);
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2108,userId), blockSize);
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2101,userId), blockSize);
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2106,userId), blockSize);
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2107,userId), blockSize);

    getQuoteStatusConsumerHome().addFilter(new ChannelKey(2100,userId));
    getQuoteStatusConsumerHome().addFilter(new ChannelKey(2104,userId));
    getQuoteStatusConsumerHome().addFilter(new ChannelKey(2101,userId));
    getQuoteStatusConsumerHome().addFilter(new ChannelKey(2106,userId));
    getQuoteStatusConsumerHome().addFilter(new ChannelKey(2107,userId));
    addUser(casSource, userId, quoteStatusConsumer, quoteStatusConsumerProxy);
}

/**
 * Subscribe to quote supplier
 * @param userId String
 */
public synchronized void subscribeQuoteStatus(String userId,  QuoteStatusConsumer quoteStatusConsumer, String casSource)
    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
{
    // Null consumers are ignored without error. The first subscription for a user and source
    // registers with the SMS and then wires the supplier with a block size of -1. Later calls only
    // raise the count, so a second consumer for the same user is neither wired nor stored.
    // Example: two calls give a count of 2, and two unsubscribes are then needed before teardown.
    if (Log.isDebugOn())
        Log.debug(this, "subscribeQuoteStatus userId:" + userId + " casSource:" + casSource);

    if(quoteStatusConsumer != null)
    {
        if(!isSubscribed(casSource, userId))
        {
            // SMS registration comes before wiring, so if it throws, nothing is added to the
            // supplier and no entry is recorded.
            registerWithSMS(userId, casSource);
            doSubscribeQuoteStatus(userId, quoteStatusConsumer, casSource, -1);
        }
        else
        {
            int count = incrementSubscriptions(casSource, userId);
            Log.information(this,"incrementing the subscriptions. UserId:" + userId + " casSource:" + casSource + " count:" + count);
        }
    }
}

    /**
     * @see SMSRegistrar#find()
     */
    protected SMSRegistrar getSMSRegistrar() {
        // Protected so that a subclass can supply a different registrar; each call asks
        // SMSRegistrar.find() again.
        return SMSRegistrar.find();
    }

protected void doSubscribeQuoteStatusForFirm(ExchangeFirmStructContainer exFirmStructContainer, QuoteStatusConsumer quoteStatusConsumer, String casSource, int blockSize)
    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
{
    // Firm counterpart of doSubscribeQuoteStatus: two firm channel keys and two filters keyed on
    // the container, then addFirm with a count of 1.
    Log.information(this,"doSubscribeQuoteStatusForFirm:" + exFirmStructContainer.getExchange() + exFirmStructContainer.getFirmNumber() + " casSource:" + casSource);
    ChannelListener quoteStatusConsumerProxy = getQuoteStatusConsumerProxy(quoteStatusConsumer, newStatusMethodActive);

    // doUnsubscribeQuoteStatusForFirm removes these same two keys and filters, so keep them
    // matched.
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2102,exFirmStructContainer), blockSize);
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2105,exFirmStructContainer), blockSize);

    getQuoteStatusConsumerHome().addFilter(new ChannelKey(2102,exFirmStructContainer));
    getQuoteStatusConsumerHome().addFilter(new ChannelKey(2105,exFirmStructContainer));
    addFirm(casSource, exFirmStructContainer, quoteStatusConsumer, quoteStatusConsumerProxy);
}
/**
 * Subscribe to quote supplier for a firm.
 * @param exFirmStruct ExchangeFirmStruct
 */
public synchronized void subscribeQuoteStatusForFirm(ExchangeFirmStruct exFirmStruct,  QuoteStatusConsumer quoteStatusConsumer, String casSource)
   throws  SystemException,
           CommunicationException,
           DataValidationException,
           AuthorizationException
{
    // Unlike the user path, a firm subscription does no SMS registration; the struct is wrapped so
    // that the tables can key on the container.
    if (Log.isDebugOn())
        Log.debug(this,"subscribeQuoteStatusForFirm:" + exFirmStruct.exchange + exFirmStruct.firmNumber + " casSource:" + casSource);

    if(quoteStatusConsumer != null)
    {
        ExchangeFirmStructContainer exFirmContainer = new ExchangeFirmStructContainer(exFirmStruct);
        if(!isSubscribed(casSource, exFirmContainer))
        {
            doSubscribeQuoteStatusForFirm(exFirmContainer, quoteStatusConsumer, casSource, -1);
        }
        else
        {
            int count = incrementSubscriptions(casSource, exFirmContainer);
            Log.information(this,"incrementing the subscriptions. firm:" + exFirmStruct.exchange + exFirmStruct.firmNumber + " casSource:" + casSource + " count:" + count);
        }
    }
}

   /**
     * Asks the quote status admin consumer to publish the quote statuses of a user.
     *
     * @param userId String
     * @exception SystemException
     * @exception CommunicationException
     * @exception AuthorizationException
     */
   public void publishQuoteStatus(String userId)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException {
        // Not synchronized and does not touch subscription state; it only forwards the user id to
        // the admin consumer.
        getQuoteStatusAdminConsumer().subscribeQuoteStatus(userId);
   }

	/**
	 * Looks up the proxy home on every call instead of caching it. A lookup failure is logged and
	 * rethrown as an unchecked NullPointerException, which passes out of the subscribe methods
	 * past their declared exceptions.
	 */
	private ChannelListener getQuoteStatusConsumerProxy(QuoteStatusConsumer consumer, boolean newStatusMethodActive) throws NullPointerException
	{
		try
		{
			QuoteStatusConsumerProxyHome home = (QuoteStatusConsumerProxyHome)HomeFactory.getInstance().findHome("QuoteStatusConsumerProxyHome");
			return home.create(consumer, newStatusMethodActive, this);

		}
		catch (CBOELoggableException e)
		{
			Log.exception(e);
			throw new NullPointerException("Could not find QuoteStatusConsumerProxyHome.");
		}
	}

/**
 * unsubscribeQuoteStatus
 * @param userId String
 */
protected void doUnsubscribeQuoteStatus(String userId, QuoteStatusConsumer quoteStatusConsumer, String casSource, boolean blocked)
	throws  SystemException,
			CommunicationException,
			DataValidationException,
			AuthorizationException
{
	// Reads the proxy from ConsumerInfo before calling removeUser, because removeUser may drop
	// that info when no other entry uses this consumer. When no info is found, only the table
	// entry and the filters are removed.
	Log.information(this,"doUnsubscribeQuoteStatus user:" + userId + " casSource:" + casSource);
    ChannelListener quoteStatusConsumerProxy = null;
	try
	{
		ConsumerInfo cons = getCallbackConsumerInfo(quoteStatusConsumer);
    	if( cons != null )
		{
			quoteStatusConsumerProxy = cons.callbackProxy;
		}
	}
	catch( Exception e)
	{
		Log.exception(this, "Unable to find the proxy corresponding to the supplied callback. ignoring it.", e);
	}
    //Remove off the unsubscribed user.
	removeUser(casSource, userId, quoteStatusConsumer);
   	// The blocked flag comes from the caller: false for V1 unsubscribes, true for V2, and the
   	// recorded version during cleanup.
   	if( quoteStatusConsumerProxy != null )
   	{
	 	getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2100,userId), blocked);
		getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2103,userId), blocked);
		getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2108,userId), blocked);
		getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2104,userId), blocked);
		getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2101,userId), blocked);
		getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2106,userId), blocked);
		getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2107,userId), blocked);
   	}
    //Remove off the filters
	getQuoteStatusConsumerHome().removeFilter(new ChannelKey(2100,userId));
	getQuoteStatusConsumerHome().removeFilter(new ChannelKey(2104,userId));
	getQuoteStatusConsumerHome().removeFilter(new ChannelKey(2101,userId));
	getQuoteStatusConsumerHome().removeFilter(new ChannelKey(2106,userId));
	getQuoteStatusConsumerHome().removeFilter(new ChannelKey(2107,userId));
}

/**
 * UnSubscribe to quote supplier
 * @param userId String
 */
public synchronized void unsubscribeQuoteStatus(String userId, QuoteStatusConsumer quoteStatusConsumer, String casSource)
		throws  SystemException,
				CommunicationException,
				DataValidationException,
				AuthorizationException
{
    // Example: with a count of 2, the first call decrements to 1 and only logs. The next call
    // reaches 0, so the seven listeners come off with blocked false and the SMS registration is
    // dropped with mode 0. A result of -1 (no entry) does nothing. The consumer must equal the
    // subscribed one for its proxy to be found.
    if (Log.isDebugOn())
        Log.debug(this,"unsubscribeQuoteStatus user:" + userId + " casSource:" + casSource);

	if(quoteStatusConsumer != null)
	{
		int remaining = decrementSubscriptions(casSource, userId);
        if(remaining == 0)
		{ // This is the last decrement, thus time for unsubscription
			doUnsubscribeQuoteStatus(userId, quoteStatusConsumer, casSource, false);
			deregisterWithSMS(userId, (short) 0, "Deregistering on an unsubscribe", casSource);
		}
		else if ( remaining > 0 )
		{
			Log.information(this, "unsubscribeQuoteStatus: subscriptions remaining for userId:" + userId + " casSource:" + casSource + " casSource:" + casSource + " count:" + remaining);
		}
	}
}

/**
 * unsubscribeQuoteStatusForFirm
 * @param exFirmStructContainer ExchangeFirmStructContainer
 */
protected void doUnsubscribeQuoteStatusForFirm(ExchangeFirmStructContainer exFirmStructContainer, QuoteStatusConsumer quoteStatusConsumer, String casSource, boolean blocked)
		throws  SystemException,
				CommunicationException,
				DataValidationException,
				AuthorizationException
{
	// Takes the proxy before removeFirm for the same reason as the user teardown, since removeFirm
	// may delete the ConsumerInfo that holds it.
	Log.information(this,"doUnsubscribeQuoteStatusForFirm: " + exFirmStructContainer.getExchange() + exFirmStructContainer.getFirmNumber() + " casSource:" + casSource);
    ChannelListener quoteStatusConsumerProxy = null;
	try
	{
		ConsumerInfo cons = getCallbackConsumerInfo(quoteStatusConsumer);
    	if( cons != null )
		{
			quoteStatusConsumerProxy = cons.callbackProxy;
		}
	}
	catch( Exception e)
	{
		Log.exception(this, "Unable to find the proxy corresponding to the supplied callback", e);
	}
    //Remove off the firm that is being unsubscribed.
	removeFirm(casSource, exFirmStructContainer, quoteStatusConsumer);
	if( quoteStatusConsumerProxy != null )
   	{
		getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2102,exFirmStructContainer), blocked);
		getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2105,exFirmStructContainer), blocked);
    }
    //Remove off the filters
    getQuoteStatusConsumerHome().removeFilter(new ChannelKey(2102,exFirmStructContainer));
	getQuoteStatusConsumerHome().removeFilter(new ChannelKey(2105,exFirmStructContainer));

}

/**
 * UnSubscribe to quote supplier for a firm.
 * @param exFirmStruct ExchangeFirmStruct
 */
public synchronized void unsubscribeQuoteStatusForFirm(ExchangeFirmStruct exFirmStruct, QuoteStatusConsumer quoteStatusConsumer, String casSource)
   throws  SystemException,
		   CommunicationException,
		   DataValidationException,
		   AuthorizationException
{
    // Same counting rule as the user unsubscribe, but reaching 0 involves no SMS deregistration,
    // because firms never registered.
    if (Log.isDebugOn())
        Log.debug(this,"unsubscribeQuoteStatusForFirm:" + exFirmStruct.exchange + exFirmStruct.firmNumber + " casSource:" + casSource);
    if(quoteStatusConsumer != null)
    {
        ExchangeFirmStructContainer exFirmContainer = new ExchangeFirmStructContainer(exFirmStruct);
        int remaining = decrementSubscriptions(casSource, exFirmContainer);
        if(remaining == 0)
        { // This is the last decrement, thus time for unsubscription
            doUnsubscribeQuoteStatusForFirm(exFirmContainer, quoteStatusConsumer, casSource, false);
        }
        else  if ( remaining > 0 )
        {
            Log.information(this, "unsubscribeQuoteStatusForFirm: subscriptions remaining for firm:" + exFirmStruct.exchange + exFirmStruct.firmNumber + " casSource:" + casSource + " count:" + remaining);
        }
    }
}

/**
 * Registers the user callback type with the registrar, passing the fixed short 1. A
 * TransactionFailedException is logged and replaced by a bare SystemException; other declared
 * exceptions pass through unchanged.
 */
protected void registerWithSMS(String id, String casSource) throws SystemException, AuthorizationException, CommunicationException, DataValidationException
{
    try
    {
        if (Log.isDebugOn())
            Log.debug(this, "registering with SMS: userid=" + id + " : casSource=" + casSource);
        getSMSRegistrar().registerUserCallbackType(id, (short) 1, casSource);
    }
    catch (TransactionFailedException tfe)
    {
        Log.exception(this, "Exception registering with SMS: id=" + id, tfe);

        throw new SystemException();
    }
}

/**
 * deregMode is passed through unchanged: 0 from the unsubscribe methods and 1 from
 * cleanUpUserCallbacks. TransactionFailedException is converted as in registerWithSMS.
 */
protected void deregisterWithSMS(String id, short deregMode, String msg, String casSource) throws SystemException, AuthorizationException, CommunicationException, DataValidationException
{
    try
    {
        if (Log.isDebugOn())
        {
            Log.debug(this, "deRegistering from SMS: userid=" + id
                    + " : casSource=" + casSource
                    + " : deregMode=" + deregMode
                    + " : message=" + msg);
        }
        getSMSRegistrar().deregisterUserCallbackType(id, (short) 1, casSource, deregMode, msg);
    }
    catch (TransactionFailedException tfe)
    {
        Log.exception(this, "Exception deregistering from the SMS: id:" + id, tfe);

        throw new SystemException();
    }
}

/**
 * Acknowledges a quote status.
 * @param quoteAck QuoteAcknowledgeStruct
 */
public void ackQuoteStatus(QuoteAcknowledgeStruct quoteAck)
			throws  SystemException,
					CommunicationException,
					DataValidationException,
					AuthorizationException
{
	// Not synchronized and independent of the subscription tables; the group keys of the quote's
	// product class are passed with the acknowledgement to the admin consumer.
	int[] groups = getProductConfigurationService().getGroupKeysForProductClass(quoteAck.classKey);
    //Route the ack'd quote status to the groups of the product class.
    getQuoteStatusAdminConsumer().ackQuoteStatus(groups, quoteAck);
}

/**
 * Acknowledges a quote status.
 * @param quoteAck QuoteAcknowledgeStructV3
 */
public void ackQuoteStatusV3(QuoteAcknowledgeStructV3 quoteAck)
            throws  SystemException,
                    CommunicationException,
                    DataValidationException,
                    AuthorizationException
{
    // Packs the group keys into a RoutingParameterStruct together with a fixed session-name
    // literal, the class key and a short 0.
    int[] groups = getProductConfigurationService().getGroupKeysForProductClass(quoteAck.classKey);
    //Route the ack'd quote status to the groups of the product class.
    getQuoteStatusAdminConsumer().ackQuoteStatusV3(new RoutingParameterStruct(groups, "UNKNOW_SESSION", quoteAck.classKey, (short) 0), quoteAck);
}

/**
 * Publishes a QuoteStatusStruct call back for each unack'd quote of a product class.
 * @param userId String
 * @param classKey int product class key
 * @exception  SystemException,DataValidationException
 */
public void publishQuoteStatusByClass(String userId, int classKey)
			throws  SystemException,
					CommunicationException,
					DataValidationException,
					AuthorizationException
{
	// Routes the same way as ackQuoteStatusV3, using the caller's class key and the user id whose
	// unacknowledged statuses are to be published.
	int[] groups = getProductConfigurationService().getGroupKeysForProductClass(classKey);
    //Publishes the unacked quote statuses of this class to the groups of the product class.
    getQuoteStatusAdminConsumer().publishUnackedQuoteStatus(new RoutingParameterStruct(groups, "UNKNOW_SESSION", classKey, (short) 0), userId);
}


/**
 * Returns Quote Status Consumer Home
 * 
 * @return IECQuoteStatusConsumerHome
 */
protected IECQuoteStatusConsumerHome getQuoteStatusConsumerHome()
{
	// The lazy check is not synchronized itself; most callers are synchronized methods.
	if (quoteStatusConsumerHome == null )
	{
		quoteStatusConsumerHome = ServicesHelper.getQuoteStatusConsumerHome();
	}

	return quoteStatusConsumerHome;
}

/**
 * Returns Quote Status Supplier
 * 
 * @return QuoteStatusSupplier
 */
protected QuoteStatusSupplier getQuoteStatusSupplier()
{
	// Cached after the first QuoteStatusSupplierFactory.find(); every add and remove of channel
	// listeners goes through this getter.
	if (quoteStatusSupplier == null)
	{
		quoteStatusSupplier = QuoteStatusSupplierFactory.find();
	}
	return quoteStatusSupplier;
}

/**
 * Returns Quote Status Admin Consumer Stub
 */
protected QuoteStatusAdminConsumer getQuoteStatusAdminConsumer()
{
	// A failed home lookup is logged and rethrown as NullPointerException, so the field stays null
	// and the next call tries again.
	if (quoteStatusAdminConsumer == null)
	{
		try
		{
			QuoteStatusAdminConsumerHome home = (QuoteStatusAdminConsumerHome)HomeFactory.getInstance().findHome("QuoteStatusAdminConsumerHome");
			quoteStatusAdminConsumer = home.find();
		}
		catch(CBOELoggableException e)
		{
			Log.exception(this, "Could not find QuoteStatusAdminConsumerHome", e);
			throw new NullPointerException("Could not find QuoteStatusAdminConsumerHome");
		}
	}
	return quoteStatusAdminConsumer;
}
/**
 * Same lazy lookup and failure handling as the admin consumer getter.
 */
protected ProductConfigurationService getProductConfigurationService()
{
	if (productConfigurationService == null)
	{
		try
		{
			ProductConfigurationServiceHome home = (ProductConfigurationServiceHome)HomeFactory.getInstance().findHome("ProductConfigurationServiceHome");
			productConfigurationService = home.find();
		}
		catch(CBOELoggableException e)
		{
			Log.exception(this, "Could not find ProductConfigurationServiceHome", e);
			throw new NullPointerException("Could not find ProductConfigurationServiceHome");
		}
	}
	return productConfigurationService;
}
/*
 * QSSS only needs to register with the session manager to learn when CAS instances have
 * gone away. It does not need to do anything when they first come up.
 */
public void acceptComponentEstablished(String componentName)
{
	// Only logs, and only when debug is on.
	if (Log.isDebugOn()) {
		Log.debug(this, "QSSS acceptComponentEstablished received. componentName:" + componentName + ". nothing done");
	}
}

/**
 * Mastership changes for a single component are only logged; only allRegisteredComponentsNotMaster
 * triggers cleanup.
 */
public void acceptComponentIsMaster(String componentName, boolean isMaster)
{
	if (Log.isDebugOn())
		Log.debug(this, "QSSS acceptComponentIsMaster received. componentName:" + componentName + ". nothing done");
}

/**
 * Intentionally empty; a component being added needs no action.
 */
public void acceptComponentAdded(String componentName, int componentType, String parentComponentName, int currentState)
{;}

/**
 * The failed component's name is used as the casSource key, so every user and firm subscribed from
 * that source is torn down, whatever its count.
 */
public void acceptComponentFailed(String componentName)
{
	String msg = "QSSS acceptComponentFailed received.  componentName:" + componentName;
	Log.information(this, msg);
	cleanUpCallbacks(componentName, msg);
}

/**
 * Intentionally empty; only failures, not removals, trigger cleanup.
 */
public void acceptComponentRemoved(String componentName, String[] parentComponents)
{;}

/**
 * Tears down every source in both tables.
 */
public void allRegisteredComponentsFailed()
{
	String msg = "QSSS allRegisteredComponentFailed received!";
	cleanupCallbackHelper(msg);
}

/**
 * Treated like a total failure: every source in both tables is cleaned.
 */
public void allRegisteredComponentsNotMaster()
{
	String msg = "QSSS allRegisteredComponentsNotMaster received!";
	cleanupCallbackHelper(msg);
}

/**
 * Takes snapshots of each table's source keys because cleanup changes the inner maps. A source
 * present in both tables is processed twice, and the second pass acts only on whatever entries
 * remain. Sources with empty inner maps just loop zero times.
 */
private synchronized void cleanupCallbackHelper(String errMsg)
{
	Log.information(this, "cleanUpCallbackHelper: " + errMsg);
	if (usersBySource.size() > 0)
	{
		Object[] casSources = usersBySource.keySet().toArray();
		for (int i=0; i<casSources.length; i++)
		{
			cleanUpCallbacks((String)casSources[i], errMsg);
		}
	}
	if (firmsBySource.size() > 0)
	{
		Object[] casSources = firmsBySource.keySet().toArray();
		for (int i=0; i<casSources.length; i++)
		{
			cleanUpCallbacks((String)casSources[i], errMsg);
		}
	}
}

/**
 * Returns null for a consumer that was never added or has already been removed; several callers
 * dereference the result inside a try.
 */
public ConsumerInfo getCallbackConsumerInfo(QuoteStatusConsumer callback)
{
	ConsumerInfo info;
	synchronized( callbacks )
	{
		info = callbacks.get(callback);
	}
	return info;
}

/**
 * Replaces any previous info for an equal consumer, so the latest add decides the proxy, version
 * and kind recorded for it.
 */
public void addToCallbackConsumers( QuoteStatusConsumer callback, ConsumerInfo consumer)
{
	synchronized( callbacks )
	{
		callbacks.put( callback, consumer );
	}
}

/**
 * Keeps the info while isSubscribed finds the consumer in any user or firm entry, so callers
 * remove their own table entry first.
 */
public void removeFromCallbackConsumers( QuoteStatusConsumer callback )
{
	if ( isSubscribed(callback) )
	{
		return; // its other user or firm subscriptions still need its info
	}
	synchronized( callbacks )
	{
		callbacks.remove( callback );
	}
}

/**
 * Implementation of the QuoteStatusCallbackFailureListener interface.  Gets called when the Supplier fails to call back the client.
 * The purpose is to finish cleanup operations.
 * 
 * @param callback QuoteStatusConsumer
 */
@Override
public synchronized void callbackFailed(QuoteStatusConsumer callback)
{
	// The failed consumer's recorded info decides the path: user entries with userType true, firm
	// entries otherwise. Cleanup is limited to that info's source and to entries whose callback is
	// equivalent to the failed one, so every user or firm sharing that consumer there is
	// unsubscribed at once. The user path also deregisters from the SMS.
	ConsumerInfo consumer = getCallbackConsumerInfo( callback );
	if ( consumer != null )
	{
		if ( consumer.userType )
		{
			Log.information(this,"callback failed for userId:"+consumer.user + " : casSource:"+consumer.casSource);
			cleanUpUserCallbacks(consumer.casSource, null, callback, "Deregistering user on a callback failure");
		}
		else
		{
			ExchangeFirmStructContainer firm = (ExchangeFirmStructContainer)consumer.user;
			Log.information(this,"callback failed for firm:"+firm.getExchange()+firm.getFirmNumber() + " : casSource:"+consumer.casSource);
			cleanUpFirmCallbacks(consumer.casSource, null, callback, "Deregistering firm on a callback failure");
		}
	}
	else
	{
		Log.information("No consumer info found for the callback that failed!");
	}

}

/**
 * Record kept for each consumer: user holds a String user id when userType is true and an
 * ExchangeFirmStructContainer otherwise, and version is one of the QuoteStatusConsumerProxy
 * version constants.
 */
private class ConsumerInfo
{
	String casSource;
	Object user;
	boolean userType;
	ChannelListener callbackProxy;
	int version;

	ConsumerInfo( String casSource, Object user, boolean userType, ChannelListener callbackProxy, int version )
	{
		this.casSource      = casSource;
		this.user           = user;
		this.userType	    = userType;
		this.callbackProxy  = callbackProxy;
		this.version        = version;
	}

}
/**
     * Reference count object for callback objects.
     *
     */
    private class CallbackReference 
    {
        /**
         * 'callback' object that we keep a reference count upon.
         */
        private Object callback;
        /**
         * Starts at 1 in the constructor, and callers remove the entry when decrement reaches 0,
         * so a stored count is normally 1 or more. The counter uses this object's own lock,
         * separate from the table locks.
         */
        private int refCount = 0;

        CallbackReference(Object callback) 
        {
            this.callback = callback;
            refCount = 1;
        }

        /** Provide sync'd access */
        public synchronized int getRefCount() 
        {
            return refCount;
        }

        /** Provide sync'd access */
        public synchronized int increment() 
        {
            return ++refCount;
        }

        /** Provide sync'd decrement for ref count */
        public synchronized int decrement() 
        {
            return --refCount;
        }

        /**
         * Returns the consumer set in the constructor; the field is never reassigned, so no lock
         * is taken.
         */
        public Object get()
        {
            return callback;
        }
    }


/**
 * Same flow as subscribeQuoteStatus, but with a caller-supplied block size on first subscription.
 * Example: 20 is used as given, while 0 or a negative value falls back to quoteStatusBlockSize (50
 * unless the system property sets it). Later calls only increment, so their block size is ignored.
 */
public synchronized void subscribeQuoteStatusV2(String userId, QuoteStatusConsumerV2 quoteStatusConsumer, String casSource, short blockSize) throws SystemException, CommunicationException, DataValidationException, AuthorizationException
{
	if (Log.isDebugOn())
	{
		Log.debug(this, "subscribeQuoteStatusV2 userId:" + userId + " casSource:" + casSource);
	}

	if(quoteStatusConsumer != null)
	{
		if(!isSubscribed(casSource, userId))
		{
			registerWithSMS(userId, casSource);
			doSubscribeQuoteStatus(userId, quoteStatusConsumer, casSource, blockSize>0?blockSize:quoteStatusBlockSize);
		}
		else
		{
			int count = incrementSubscriptions(casSource,userId);
			Log.information(this,"incrementing the subscriptions. UserId:" + userId + " casSource:" + casSource + " count:" + count);
		}
	}
}

/**
 * Same counting as unsubscribeQuoteStatus, except that teardown removes the listeners with blocked
 * true.
 */
public synchronized void unsubscribeQuoteStatusV2(String userId, QuoteStatusConsumerV2 quoteStatusConsumer, String casSource) throws SystemException, CommunicationException, DataValidationException, AuthorizationException
{
	if (Log.isDebugOn())
	{
		Log.debug(this, "unsubscribeQuoteStatusV2 user:" + userId + " casSource:" + casSource);
	}

	if(quoteStatusConsumer != null)
	{
		int remaining = decrementSubscriptions(casSource, userId);
		if(remaining == 0)
		{ // This is the last decrement, thus time for unsubscription
			doUnsubscribeQuoteStatus(userId, quoteStatusConsumer, casSource, true);
			deregisterWithSMS(userId, (short) 0, "Deregistering on an unsubscribe", casSource);
		}
		else if ( remaining > 0 )
		{
			Log.information(this, "unsubscribeQuoteStatusV2: subscriptions remaining for userId:" + userId + " casSource:" + casSource  + " count:" + remaining);
		}
	}

}
/**
 * Firm counterpart of subscribeQuoteStatusV2: no SMS registration, and the same block size
 * fallback applies only on first subscription.
 */
public synchronized void subscribeQuoteStatusForFirmV2(ExchangeFirmStruct firm, QuoteStatusConsumerV2 quoteStatusConsumer, String casSource, short blockSize)
   throws  SystemException,
		   CommunicationException,
		   DataValidationException,
		   AuthorizationException
{
   if (Log.isDebugOn())
   {
   	Log.debug(this,"subscribeQuoteStatusForFirmV2:" + firm.exchange + firm.firmNumber + " casSource:" + casSource);
   }

   if(quoteStatusConsumer != null)
   {
   	ExchangeFirmStructContainer firmContainer = new ExchangeFirmStructContainer(firm);
   	if(!isSubscribed(casSource, firmContainer))
   	{
	    doSubscribeQuoteStatusForFirm(firmContainer, quoteStatusConsumer, casSource, blockSize>0?blockSize:quoteStatusBlockSize);
   	}
   	else
   	{
   		int count = incrementSubscriptions(casSource, firmContainer);
   		Log.information(this,"incrementing the subscriptions. firm:" + firm.exchange + firm.firmNumber + " casSource:" + casSource + " count:" + count);
   	}
   }

}

/**
 * Teardown at a count of 0 uses blocked true and, as for all firms, involves no SMS step.
 */
public synchronized void unsubscribeQuoteStatusForFirmV2(ExchangeFirmStruct firm, QuoteStatusConsumerV2 quoteStatusConsumer, String casSource)
   throws  SystemException,
		   CommunicationException,
		   DataValidationException,
		   AuthorizationException
{
   if (Log.isDebugOn())
   {
	   Log.debug(this,"unsubscribeQuoteStatusForFirmV2:" + firm.exchange + firm.firmNumber + " casSource:" + casSource);
   }
   if(quoteStatusConsumer != null)
   {
   	ExchangeFirmStructContainer firmContainer = new ExchangeFirmStructContainer(firm);
   	int remaining = decrementSubscriptions(casSource, firmContainer);
   	if(remaining == 0)
   	{ 	// This is the last decrement, thus time for unsubscription
   		doUnsubscribeQuoteStatusForFirm(firmContainer, quoteStatusConsumer, casSource, true);
   	}
   	else if ( remaining > 0 )
   	{
   		Log.information(this, "unsubscribeQuoteStatusForFirmV2: subscriptions remaining for firm:" + firm.exchange + firm.firmNumber + " casSource:" + casSource + " count:" + remaining);
   	}
   }

}

/**
 * Wires a reduced set: the proxy listens on two user channel keys and the home gets two filters.
 * addUser then records the entry in the same usersBySource table as ordinary user subscriptions.
 */
protected void doSubscribeQuoteStatusForTradingFirm(String userId, QuoteStatusConsumer quoteStatusConsumer, String casSource, int blockSize)
    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
{
    Log.information(this, "doSubscribeQuoteStatusForTradingFirm userId:" + userId + " casSource:" + casSource);
    ChannelListener quoteStatusConsumerProxy = getQuoteStatusConsumerProxy( quoteStatusConsumer, newStatusMethodActive );

    // doUnsubscribeQuoteStatusForTradingFirm removes these same two listener keys and two filters,
    // so keep both in step.
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2103,userId), blockSize);
    getQuoteStatusSupplier().addChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2108,userId), blockSize);
    getQuoteStatusConsumerHome().addFilter(new ChannelKey(2100,userId));
    getQuoteStatusConsumerHome().addFilter(new ChannelKey(2104,userId));
    addUser(casSource, userId, quoteStatusConsumer, quoteStatusConsumerProxy);
}

/**
 * Because the table is shared, a user id already subscribed at this source through
 * subscribeQuoteStatus or subscribeQuoteStatusV2 only has its count raised here, and the reverse
 * holds too. The block size fallback matches subscribeQuoteStatusV2.
 */
public synchronized void subscribeQuoteStatusForTradingFirmUser(String userId, String groupId, QuoteStatusConsumerV2 quoteStatusConsumer, String casSource, short blockSize)
    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
{
    if (Log.isDebugOn())
    {
        Log.debug(this, "subscribeQuoteStatusForTradingFirmUser userId:" + userId + " casSource:" + casSource);
    }

    if(quoteStatusConsumer != null)
    {
        if(!isSubscribed(casSource, userId))
        {
            //Trading firm users are not registered with the SMS here.
            doSubscribeQuoteStatusForTradingFirm(userId, quoteStatusConsumer, casSource, blockSize>0?blockSize:quoteStatusBlockSize);
        }
        else
        {
            int count = incrementSubscriptions(casSource,userId);
            Log.information(this,"incrementing the subscriptions for trading firm. UserId:" + userId + " casSource:" + casSource + " count:" + count);
        }
    }

}

protected void doUnsubscribeQuoteStatusForTradingFirm(String userId, QuoteStatusConsumer quoteStatusConsumer, String casSource, boolean blocked)
    throws SystemException, CommunicationException, DataValidationException, AuthorizationException
{
    // Takes the proxy from ConsumerInfo before removeUser, for the same reason as
    // doUnsubscribeQuoteStatus.
    Log.information(this, "doUnsubscribeQuoteStatus user:" + userId + " casSource:" + casSource);
    ChannelListener quoteStatusConsumerProxy = null;
    try
    {
        ConsumerInfo cons = getCallbackConsumerInfo(quoteStatusConsumer);
        if( cons != null )
        {
            quoteStatusConsumerProxy = cons.callbackProxy;
        }
    }
    catch( Exception e)
    {
        Log.exception(this, "Unable to find the proxy corresponding to the supplied callback. ignoring it.", e);
    }
    //Remove off the unsubscribed user.
    removeUser(casSource, userId, quoteStatusConsumer);
    if( quoteStatusConsumerProxy != null )
    {
        getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2103,userId), blocked);
        getQuoteStatusSupplier().removeChannelListener(this, quoteStatusConsumerProxy, new ChannelKey(2108,userId), blocked);
    }
    //Remove off the filters
    getQuoteStatusConsumerHome().removeFilter(new ChannelKey(2100,userId));
    getQuoteStatusConsumerHome().removeFilter(new ChannelKey(2104,userId));
}

/**
 * Decrements the shared user count; only a result of 0 triggers the reduced teardown with blocked
 * true, and -1 (no entry) does nothing.
 */
public synchronized void unsubscribeQuoteStatusForTradingFirmUser(String userId, String groupId, QuoteStatusConsumerV2 quoteStatusConsumer, String casSource)
throws SystemException, CommunicationException, DataValidationException, AuthorizationException
{
    if (Log.isDebugOn())
    {
        Log.debug(this, "unsubscribeQuoteStatusForTradingFirmUser user:" + userId + " casSource:" + casSource);
    }

    if(quoteStatusConsumer != null)
    {
        int remaining = decrementSubscriptions(casSource, userId);
        if(remaining == 0)
        { // This is the last decrement, thus time for unsubscription
            //Trading firm users are not deregistered from the SMS here.
            doUnsubscribeQuoteStatusForTradingFirm(userId, quoteStatusConsumer, casSource, true);
        }
        else if ( remaining > 0 )
        {
            Log.information(this, "unsubscribeQuoteStatusForTradingFirmUser: subscriptions remaining for userId:" + userId + " casSource:" + casSource  + " count:" + remaining);
        }
    }

}
}
