/*
 * Adapts a remote quote status consumer to the channel listener interface. Each ChannelEvent that
 * reaches channelUpdate is routed by its channel type to the matching callback on the consumer,
 * after the event data is cast to the container type that channel carries. Two flags steer delete
 * and status deliveries: one is set at construction and the other changes on the first failure.
 * The consumer's interface version, checked once in the constructor, decides whether blocked
 * status batches can be sent. Any exception during delivery is treated as a lost connection: the
 * optional failure listener is told first, then LostConnectionException is thrown to the caller.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.proxy;

import com.norrerex.application.shared.ServicesHelper;
import com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.QuoteStatusSupplierFactory;
import com.norrerex.domain.supplier.proxy.BaseSupplierProxy;
import com.norrerex.domain.supplier.proxy.LostConnectionException;
import com.norrerex.domain.util.BlockedQuoteStatusContainer;
import com.norrerex.domain.util.QuoteCancelReportContainer;
import com.norrerex.domain.util.QuoteKeyBustReportContainer;
import com.norrerex.domain.util.QuoteKeyCancelReportContainer;
import com.norrerex.domain.util.QuoteKeyFillReportContainer;
import com.norrerex.domain.util.RoutingGroupQuoteContainer;
import com.norrerex.idl.cmiQuote.QuoteStruct;
import com.norrerex.idl.cmiUtil.CallbackInformationStruct;
import com.norrerex.idl.consumers.QuoteStatusConsumer;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2;
import com.norrerex.idl.consumers.QuoteStatusConsumerV2Helper;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.application.IORMaker;
import com.norrerex.interfaces.businessServices.QuoteStatusCallbackFailureListener;
import com.norrerex.util.ChannelKey;
import com.norrerex.util.channel.ChannelEvent;

import java.util.Arrays;

import org.omg.CORBA.BAD_OPERATION;

public class QuoteStatusConsumerProxy extends BaseSupplierProxy
{
    private QuoteStatusConsumer quoteStatusConsumer;
    /**
     * True until acceptQuoteDeleteReportV2 throws BAD_OPERATION; once false it stays false for
     * this proxy, so every later full-quote delete goes straight to the key-only call.
     */
    private boolean hybridMethod;
    /**
     * When false, status update events on channel type 2107 are dropped with no callback and no
     * log.
     */
    private boolean newStatusMethodSupported;
    /**
     * Optional; when null, a failed delivery is only logged before LostConnectionException is
     * thrown.
     */
    private QuoteStatusCallbackFailureListener callbackFailureListener = null;
    /**
     * Raised to VERSION_2 in the constructors when the consumer reports the V2 interface; only
     * then are blocked status batches delivered.
     */
    private int consumerVersion = VERSION_1;

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    
    /**
     * Wraps a consumer without a failure listener; newStatusMethodActive becomes
     * newStatusMethodSupported, overriding the true set just above.
     */
    public QuoteStatusConsumerProxy(QuoteStatusConsumer quoteStatusConsumer, boolean newStatusMethodActive)
	{
        super(null, QuoteStatusSupplierFactory.find());
        hybridMethod = true;
        newStatusMethodSupported = true;
        IORMaker iorMaker = ServicesHelper.getIORMaker();
        String ior = iorMaker.object_to_string(quoteStatusConsumer);
        // The hash key is the consumer's stringified object reference;
        // getCallbackInformationStruct and the removal debug log report it.
        setHashKey(ior);
        this.quoteStatusConsumer = quoteStatusConsumer;
        this.newStatusMethodSupported = newStatusMethodActive;
        // _is_a checks the consumer against the V2 repository id; a true answer is what makes the
        // QuoteStatusConsumerV2 cast on channel type 2109 valid.
        if (quoteStatusConsumer._is_a(QuoteStatusConsumerV2Helper.id()))
        	this.consumerVersion = VERSION_2;
	}
    
    /**
     * Same as the two-argument constructor, plus the listener that channelUpdate notifies when a
     * delivery fails.
     */
    public QuoteStatusConsumerProxy(QuoteStatusConsumer quoteStatusConsumer, boolean newStatusMethodActive, QuoteStatusCallbackFailureListener callbackFailureListener)
    {
        super(null, QuoteStatusSupplierFactory.find());
        hybridMethod = true;
        newStatusMethodSupported = true;
        IORMaker iorMaker = ServicesHelper.getIORMaker();
        String ior = iorMaker.object_to_string(quoteStatusConsumer);
        setHashKey(ior);
        this.quoteStatusConsumer = quoteStatusConsumer;
        this.newStatusMethodSupported = newStatusMethodActive;
        this.callbackFailureListener = callbackFailureListener;
        if (quoteStatusConsumer._is_a(QuoteStatusConsumerV2Helper.id()))
        	this.consumerVersion = VERSION_2;
    }

    /**
     * A null event is ignored. Each case casts the event data to its own container type, so wrong
     * data throws ClassCastException; the outer catch handles that like any other delivery
     * failure, and it ends in LostConnectionException.
     */
    public void channelUpdate(ChannelEvent event)
	{
		QuoteKeyFillReportContainer fillDataContainer;
		QuoteKeyCancelReportContainer cancelDataContainer;
		QuoteKeyBustReportContainer bustDataContainer;
		RoutingGroupQuoteContainer dataContainer;
		ChannelKey channelKey = null;
		Object quoteStatusObject;
		try
		{
			if (event != null)
			{
				quoteStatusObject = event.getEventData();
				channelKey = (ChannelKey)event.getChannel();
				// userId is used in the debug logs and as the user argument of the delete
				// callbacks; a null key gives null rather than the text "null".
				String userId = (channelKey.key==null)? null : channelKey.key.toString();
				
				switch (channelKey.channelType)
				{
					// fill report channels
					case 2100:
					case 2102:
					case 2103:
						fillDataContainer = (QuoteKeyFillReportContainer)quoteStatusObject;
						if(Log.isDebugOn())Log.debug("calling callback acceptQuoteFillReport::"+userId+"::"
							+ fillDataContainer.getFilledReportStruct().toString());
						quoteStatusConsumer.acceptQuoteFillReport(
							fillDataContainer.getGroups(), 
							fillDataContainer.getQuoteInfoStruct(),
							fillDataContainer.getStatusChange(), 
							fillDataContainer.getFilledReportStruct(),
							fillDataContainer.getEventInitiator()
						);
						break;
						
					// delete report by quote keys
					case 2101:
						cancelDataContainer = (QuoteKeyCancelReportContainer)quoteStatusObject;
						if(Log.isDebugOn())Log.debug("calling callback acceptQuoteDeleteReport::"+userId+"::"
							+ cancelDataContainer.getQuoteKeys().toString());
						quoteStatusConsumer.acceptQuoteDeleteReport(
							cancelDataContainer.getGroups(),
							userId,
							cancelDataContainer.getQuoteKeys(),
							cancelDataContainer.getCancelReason(),
							cancelDataContainer.getEventInitiator()
						);
						break;
						
					// bust report channels
					case 2104:
					case 2105:
					case 2108:
						bustDataContainer = (QuoteKeyBustReportContainer)quoteStatusObject;
						if(Log.isDebugOn())Log.debug("calling callback acceptQuoteBustReport::"+userId+"::"
							+ bustDataContainer.getBustReportStruct().toString());
						quoteStatusConsumer.acceptQuoteBustReport(
							bustDataContainer.getGroups(),
							bustDataContainer.getQuoteInfoStruct(),
							bustDataContainer.getStatusChange(),
							bustDataContainer.getBustReportStruct(),
							bustDataContainer.getEventInitiator()
						);
						break;

					// delete report with full quotes, falling back to quote keys for older consumers
					case 2106:
						// Only a BAD_OPERATION from the V2 call is caught here; any other
						// exception goes to the outer catch as a lost connection.
						try
						{
							if (hybridMethod)
							{
								QuoteCancelReportContainer quoteCancelContainer = (QuoteCancelReportContainer)quoteStatusObject;
								if(Log.isDebugOn())Log.debug("calling callback acceptQuoteDeleteReportV2::"+userId+"::"
									+ quoteCancelContainer.getQuotes().toString());
								quoteStatusConsumer.acceptQuoteDeleteReportV2(
									quoteCancelContainer.getGroups(),
									userId,
									quoteCancelContainer.getQuotes(),
									quoteCancelContainer.getCancelReason(),
									quoteCancelContainer.getEventInitiator()
								);
							}
						}
						catch(BAD_OPERATION bex)
						{
							// Clearing the flag makes the block below deliver this same event
							// again by quote key, so the event still reaches the consumer.
							hybridMethod = false;
							if (Log.isDebugOn())
							{
								Log.debug(this," BAD_OPERATION: acceptQuoteDeleteReportV2 not found, calling acceptQuoteDeleteReportV2");
							}
						}
						
						if (!hybridMethod)
						{
							QuoteCancelReportContainer quoteKeysContainer = (QuoteCancelReportContainer)quoteStatusObject;
							QuoteStruct[] quotes = quoteKeysContainer.getQuotes();
							// Example: quotes whose quoteKey values are 11 and 42 give quoteKeys
							// {11, 42}, in the same order; an empty quote array gives an empty key
							// array.
							int[] quoteKeys = new int[quotes.length];
							for (int i=0; i < quotes.length; i++)
								quoteKeys[i] = quotes[i].quoteKey;
							if(Log.isDebugOn())Log.debug("calling callback acceptQuoteDeleteReport::"+userId+"::"
								+ Arrays.toString(quoteKeys));
							quoteStatusConsumer.acceptQuoteDeleteReport(
								quoteKeysContainer.getGroups(),
								userId,
								quoteKeys,
								quoteKeysContainer.getCancelReason(),
								quoteKeysContainer.getEventInitiator()
							);
						}
					
						break;
						
					// quote status update
					case 2107:
						if (newStatusMethodSupported)
						{
							dataContainer = (RoutingGroupQuoteContainer)quoteStatusObject;
							if(Log.isDebugOn())Log.debug("calling callback acceptQuoteStatusUpdate::"+userId);
							quoteStatusConsumer.acceptQuoteStatusUpdate(
								dataContainer.getRoutingParameters(),
								dataContainer.getQuoteStruct(),
								dataContainer.getStatusChange()
								);
						}
				        break;
				        
					// blocked quote status, only for version 2 consumers
					case 2109:
						// A consumer that is not V2 gets no callback; the event is alarmed and
						// dropped, not treated as a lost connection.
						if (consumerVersion == VERSION_2) {
							// deliver the QuoteStatus which blocks similar QuoteStatuses
							BlockedQuoteStatusContainer bsc = (BlockedQuoteStatusContainer) quoteStatusObject;
							if(Log.isDebugOn())Log.debug("calling callback acceptQuoteStatus::"+userId);
							((QuoteStatusConsumerV2)quoteStatusConsumer).acceptQuoteStatus(
									bsc.seqmap, bsc.fillReports, bsc.fillReportsV3, 
									bsc.deleteReports, bsc.deleteReportsV2, bsc.deleteReportsV3, 
									bsc.bustReports, bsc.bustReportsV3, bsc.statusUpdates);
						}
						else
							Log.alarm(this, "Blocked Quote Status generated for an inappropriate consumer! Consumer Version=" + consumerVersion);
						break;

					default:
						// Unknown channel types are alarmed and skipped without failing the
						// delivery.
						Log.alarm("Invalid channel type::QuoteStatusConsumerProxy");
				}
			}
		}
		catch (Exception e)
		{   
		    Log.exception("QuoteStatusConsumerProxy::Unable to process event::lost connection.", e);
		    
		    // Let the failure listener know before the lost connection is reported
			if (null != this.callbackFailureListener)
			{
			    if (Log.isDebugOn())
			        Log.debug("Calling the callbackFailureListener ...");
			    // A failure inside the listener is logged and swallowed, so
			    // LostConnectionException is still thrown.
			    try
			    {
			        this.callbackFailureListener.callbackFailed(this.quoteStatusConsumer);
			    }
			    catch (Exception ex)
			    {
			        Log.exception("Exception from callbackFailureListener.callbackFailed", ex);
			    }
				
			}
			if (Log.isDebugOn())
			    Log.debug("Removing listener from callback proxy = " + getHashKey());
		    // The caller sees only this exception; the original cause appears only in the log.
		    throw new LostConnectionException();
        }
    }

    public void startMethodInstrumentation(boolean privateOnly) {
    }

    public void stopMethodInstrumentation() {
    }
    
    /* Returns the callback information. */
	public CallbackInformationStruct getCallbackInformationStruct(ChannelEvent event)
	{
		// The event is not consulted; every call returns the same fixed names, an empty third
		// field and this proxy's hash key.
		return new CallbackInformationStruct("QuoteStatusConsumer", "channelUpdate", "", getHashKey().toString());
	}
}
