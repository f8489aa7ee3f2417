/*
 * Receives quote status callbacks, wraps each callback's arguments in a container object, and
 * republishes it as one or more ChannelEvents through a QuoteStatusSupplier built in the
 * constructor. Each accept method builds a ChannelKey from a channel number and either a user id
 * or a wrapped firm. It then asks EventChannelAdapterFactory for an event whose source is this
 * object and dispatches that event through the supplier. Fill and bust reports fan out to three
 * channels unless statusChange is 10, in which case the form of eventInitiator selects a single
 * channel. Delete reports and status updates each go to one user-keyed channel. The V3 fill, bust
 * and delete variants take their group array from a RoutingParameterStruct but otherwise route
 * exactly like their older forms.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService.eventChannel;

import com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.QuoteStatusSupplier;
import com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers.QuoteStatusSupplierFactory;
import com.norrerex.domain.util.ExchangeFirmStructContainer;
import com.norrerex.domain.util.QuoteCancelReportContainer;
import com.norrerex.domain.util.QuoteKeyBustReportContainer;
import com.norrerex.domain.util.QuoteKeyCancelReportContainer;
import com.norrerex.domain.util.QuoteKeyFillReportContainer;
import com.norrerex.domain.util.RoutingGroupQuoteContainer;
import com.norrerex.idl.cmiOrder.BustReportStruct;
import com.norrerex.idl.cmiOrder.FilledReportStruct;
import com.norrerex.idl.cmiQuote.QuoteStruct;
import com.norrerex.idl.quote.QuoteInfoStruct;
import com.norrerex.idl.util.RoutingParameterStruct;
import com.norrerex.infrastructureServices.foundationFramework.BObject;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.events.QuoteStatusConsumer;
import com.norrerex.util.ChannelKey;
import com.norrerex.util.channel.ChannelEvent;
import com.norrerex.util.event.EventChannelAdapterFactory;

/**
 * Acts as a QuoteStatusConsumer and does no filtering or transformation beyond packing the
 * arguments into a container, so every callback yields at least one dispatch.
 */
public class QuoteStatusConsumerSupplierImpl extends BObject implements QuoteStatusConsumer
{
    /**
     * Created once per instance by the factory. Every event this class produces is dispatched
     * through this one supplier.
     */
    private QuoteStatusSupplier quoteStatusSupplier;
    /**
     * channelKey and event hold the key and event of the most recent dispatch. Each dispatch step
     * overwrites them, and within this class they are read only right after the line that sets
     * them. The bust methods declare locals of the same names and leave these fields untouched.
     */
    private ChannelKey channelKey;
    private ChannelEvent event;

    /**
     * Builds and configures the supplier, so it is ready before any accept method can dispatch.
     */
    public QuoteStatusConsumerSupplierImpl ()
    {
        quoteStatusSupplier = QuoteStatusSupplierFactory.create ();
        // This is set here, before any event is dispatched, so every channel key used below goes
        // through a supplier already in dynamic-channel mode.
        quoteStatusSupplier.setDynamicChannels(true);
    }
//------------------QuoteFillReport----------------//
    public void acceptQuoteFillReport(int[] groups, QuoteInfoStruct quoteInfoStruct, short statusChange, FilledReportStruct[] filledQuotes, String eventInitiator)
    {
        // The guard skips building the message string when debug is off. Note that the message
        // reads quoteInfoStruct.firm, which the firm-keyed dispatches below also read.
        if (Log.isDebugOn())
        {
            Log.debug (this, "-> QuoteFillReport : " + quoteInfoStruct.firm.exchange + ":" + quoteInfoStruct.firm.firmNumber + ":" + quoteInfoStruct.productKey);
        }

        // One container is built per callback and shared by every event this call dispatches, so
        // all channels receive the same object.
        QuoteKeyFillReportContainer quoteFilledReport = new QuoteKeyFillReportContainer(groups, quoteInfoStruct, statusChange, filledQuotes, eventInitiator);

        // status change 10 is routed by the form of the event initiator
        if (statusChange != 10)
        {
           // When statusChange is not 10, three dispatches run in a fixed order. They go to user
           // channel 2100, then firm channel 2102, then user channel 2103, and the two user
           // channels share the struct's userId.
           channelKey = new ChannelKey (2100, quoteInfoStruct.userId);
           event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
           quoteStatusSupplier.dispatch (event);

           // The firm key carries the struct wrapped in ExchangeFirmStructContainer rather than
           // the raw struct or a user id.
           channelKey = new ChannelKey (2102, new ExchangeFirmStructContainer(quoteInfoStruct.firm));
           event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
           quoteStatusSupplier.dispatch (event);

           channelKey = new ChannelKey (2103, quoteInfoStruct.userId);
           event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
           quoteStatusSupplier.dispatch (event);
        }
        else if (eventInitiator.indexOf(":") != -1)
        {
            // The ':' test runs before the '&' test, so an initiator containing both characters
            // reaches only the firm channel. When statusChange is 10, eventInitiator must not be
            // null, because indexOf on null throws NullPointerException.
            channelKey = new ChannelKey (2102, new ExchangeFirmStructContainer(quoteInfoStruct.firm));
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
            quoteStatusSupplier.dispatch (event);

        }
        else if (eventInitiator.indexOf("&") != -1)
        {
            // the user id is the part of the initiator before the '&'
            String groupUserId = eventInitiator.substring(0, eventInitiator.indexOf("&"));

            // For example, the initiator "abc&g1" gives the user id "abc" for channel 2103. An
            // initiator that starts with '&' yields an empty user id.
            channelKey = new ChannelKey (2103, groupUserId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
            quoteStatusSupplier.dispatch (event);
        }
        else
        {
            // Any initiator with neither ':' nor '&', including an empty string, goes only to
            // channel 2100, keyed by the struct's userId rather than by anything parsed from the
            // initiator.
            channelKey = new ChannelKey (2100, quoteInfoStruct.userId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
            quoteStatusSupplier.dispatch (event);
        }
    }

    /**
     * Same routing as acceptQuoteFillReport. The groups come from routingParameters.groups, so
     * routingParameters must be non-null even when no group is used.
     */
    public void acceptQuoteFillReportV3(RoutingParameterStruct routingParameters, QuoteInfoStruct quoteInfoStruct, short statusChange,
            FilledReportStruct[] filledQuotes, String eventInitiator)
    {
        if (Log.isDebugOn())
        {
            Log.debug (this, "-> acceptQuoteFillReportV3.QuoteFillReport : " + quoteInfoStruct.firm.exchange + ":" + quoteInfoStruct.firm.firmNumber + ":" + quoteInfoStruct.productKey);
        }

        // The container stores only the group array; the rest of routingParameters is not passed
        // on.
        QuoteKeyFillReportContainer quoteFilledReport = new QuoteKeyFillReportContainer(routingParameters.groups, quoteInfoStruct, statusChange, filledQuotes, eventInitiator);

        // status change 10 is routed by the form of the event initiator
        if (statusChange != 10)
        {
           // Same three-channel order as the non-V3 fill report: 2100, 2102, 2103.
           channelKey = new ChannelKey (2100, quoteInfoStruct.userId);
           event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
           quoteStatusSupplier.dispatch (event);

           channelKey = new ChannelKey (2102, new ExchangeFirmStructContainer(quoteInfoStruct.firm));
           event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
           quoteStatusSupplier.dispatch (event);

           channelKey = new ChannelKey (2103, quoteInfoStruct.userId);
           event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
           quoteStatusSupplier.dispatch (event);
        }
        else if (eventInitiator.indexOf(":") != -1)
        {
            // ':' wins over '&' here as well, and a null eventInitiator throws on this test.
            channelKey = new ChannelKey (2102, new ExchangeFirmStructContainer(quoteInfoStruct.firm));
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
            quoteStatusSupplier.dispatch (event);

        }
        else if (eventInitiator.indexOf("&") != -1)
        {
            // the user id is the part of the initiator before the '&'
            String groupUserId = eventInitiator.substring(0, eventInitiator.indexOf("&"));

            // The prefix before the first '&' keys channel 2103, as in acceptQuoteFillReport.
            channelKey = new ChannelKey (2103, groupUserId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
            quoteStatusSupplier.dispatch (event);
        }
        else
        {
            // The fallback sends the report to the single user channel 2100.
            channelKey = new ChannelKey (2100, quoteInfoStruct.userId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteFilledReport);
            quoteStatusSupplier.dispatch (event);
        }
    }

    /**
     * There is no statusChange or initiator-based routing here: each call dispatches exactly once,
     * to channel 2101 keyed by the userId argument.
     */
    public void acceptQuoteDeleteReport(int[] groups, String userId, int[] quoteKeys, short reason, String eventInitiator)
    {
        if (Log.isDebugOn()) {
                Log.debug (this, "-> QuoteDeleteReport : " + userId);
        }
        // The container does not hold userId, so subscribers learn the user only from the channel
        // key.
        QuoteKeyCancelReportContainer quoteKeysContainer = new QuoteKeyCancelReportContainer(groups, quoteKeys, reason, eventInitiator);
        channelKey = new ChannelKey (2101, userId);
        event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteKeysContainer);
        quoteStatusSupplier.dispatch (event);
    }

    /**
     * Carries full QuoteStruct entries instead of int keys and publishes on channel 2106, separate
     * from the int-key channel 2101.
     */
    public void acceptQuoteDeleteReportV2(int[] groups, String userId, QuoteStruct[] quoteKeys, short reason, String eventInitiator)
    {
        if (Log.isDebugOn())
        {
            Log.debug (this, "-> QuoteDeleteReportV2 : " + userId);
        }
        QuoteCancelReportContainer quoteKeysContainer = new QuoteCancelReportContainer(groups, quoteKeys, reason, eventInitiator);
        channelKey = new ChannelKey(2106, userId);
        event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, quoteKeysContainer);
        quoteStatusSupplier.dispatch(event);
    }

    /**
     * Uses the same channel 2106 and container type as V2, so a subscriber to that channel
     * receives reports from both variants alike.
     */
    public void acceptQuoteDeleteReportV3(RoutingParameterStruct routingParameters, String userId, QuoteStruct[] quoteKeys, short reason, String eventInitiator)
    {
        if (Log.isDebugOn())
        {
            Log.debug (this, "-> acceptQuoteDeleteReportV3 : " + userId);
        }
        QuoteCancelReportContainer quoteKeysContainer = new QuoteCancelReportContainer(routingParameters.groups, quoteKeys, reason, eventInitiator);
        channelKey = new ChannelKey(2106, userId);
        event = EventChannelAdapterFactory.find().getChannelEvent(this, channelKey, quoteKeysContainer);
        quoteStatusSupplier.dispatch(event);
    }

//------------------QuoteBustReport----------------//
    public void acceptQuoteBustReport (int[] groups, QuoteInfoStruct quoteInfoStruct, short statusChange, BustReportStruct[] bustedQuotingInfo, String eventInitiator)
    {
        if (Log.isDebugOn ())
        {
            Log.debug (this, "event received -> QuoteBustReportStruct : " + quoteInfoStruct.userId + ":" + quoteInfoStruct.quoteKey);
        }

        // These locals shadow the fields, so a bust report leaves the fields holding whatever the
        // last fill, delete or update call set.
        ChannelKey channelKey = null;
        ChannelEvent event = null;

        // One bust container is built per callback and shared by every dispatch that follows.
        QuoteKeyBustReportContainer quoteBustReportStruct  = new QuoteKeyBustReportContainer(groups, quoteInfoStruct, statusChange, bustedQuotingInfo, eventInitiator);

        // status change 10 is routed by the form of the event initiator
        if (statusChange != 10)
        {
            // The non-10 fan-out mirrors the fill report on bust channels: user 2104, firm 2105,
            // then user 2108.
            channelKey = new ChannelKey (2104, quoteInfoStruct.userId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);

            channelKey = new ChannelKey (2105, new ExchangeFirmStructContainer(quoteInfoStruct.firm));
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);

            channelKey = new ChannelKey (2108, quoteInfoStruct.userId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);
        }
        else if (eventInitiator.indexOf(":") != -1)
        {
            // An initiator containing ':' reaches only firm channel 2105; a null initiator throws
            // here when statusChange is 10.
            channelKey = new ChannelKey (2105, new ExchangeFirmStructContainer(quoteInfoStruct.firm));
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);

        }
        else if (eventInitiator.indexOf("&") != -1)
        {
            // the user id is the part of the initiator before the '&'
            String groupUserId = eventInitiator.substring(0, eventInitiator.indexOf("&"));

            // The prefix before the first '&' keys channel 2108, the third bust channel, just as
            // fill reports use the third fill channel.
            channelKey = new ChannelKey (2108, groupUserId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);
        }
        else
        {
            // Without ':' or '&', the report reaches only user channel 2104.
            channelKey = new ChannelKey (2104, quoteInfoStruct.userId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);
        }
    }

    /**
     * Same routing as acceptQuoteBustReport, with groups read from routingParameters, which must
     * therefore be non-null.
     */
    public void acceptQuoteBustReportV3(RoutingParameterStruct routingParameters, QuoteInfoStruct quoteInfoStruct, short statusChange,
            BustReportStruct[] bustedQuotingInfo, String eventInitiator)
    {
        if (Log.isDebugOn())
        {
            Log.debug (this, "event received -> acceptQuoteBustReportV3.QuoteBustReportStruct : " + quoteInfoStruct.userId + ":" + quoteInfoStruct.quoteKey);
        }

        // These locals shadow the fields as in acceptQuoteBustReport.
        ChannelKey channelKey = null;
        ChannelEvent event = null;

        QuoteKeyBustReportContainer quoteBustReportStruct  = new QuoteKeyBustReportContainer(routingParameters.groups, quoteInfoStruct, statusChange, bustedQuotingInfo, eventInitiator);

        // status change 10 is routed by the form of the event initiator
        if (statusChange != 10)
        {
            // Same order as the older bust form: 2104, 2105, 2108.
            channelKey = new ChannelKey (2104, quoteInfoStruct.userId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);

            channelKey = new ChannelKey (2105, new ExchangeFirmStructContainer(quoteInfoStruct.firm));
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);

            channelKey = new ChannelKey (2108, quoteInfoStruct.userId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);
        }
        else if (eventInitiator.indexOf(":") != -1)
        {
            // The firm-only path is taken for any initiator containing ':'.
            channelKey = new ChannelKey (2105, new ExchangeFirmStructContainer(quoteInfoStruct.firm));
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);

        }
        else if (eventInitiator.indexOf("&") != -1)
        {
            // the user id is the part of the initiator before the '&'
            String groupUserId = eventInitiator.substring(0, eventInitiator.indexOf("&"));

            // The initiator prefix before the first '&' becomes the 2108 key.
            channelKey = new ChannelKey (2108, groupUserId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);
        }
        else
        {
            // The fallback goes to user channel 2104 only.
            channelKey = new ChannelKey (2104, quoteInfoStruct.userId);
            event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, quoteBustReportStruct);
              quoteStatusSupplier.dispatch (event);
        }
    }

    /**
     * Unlike the V3 fill, bust and delete methods, this one hands the whole RoutingParameterStruct
     * to the container rather than just its groups. It always dispatches once, whatever
     * statusChange holds.
     */
    public void acceptQuoteStatusUpdate(RoutingParameterStruct routingParameters, QuoteStruct fullQuote, short statusChange)
    {
        if (Log.isDebugOn())
        {
            Log.debug (this, "-> acceptQuoteStatusUpdate : " + fullQuote.userId + ":" + fullQuote.quoteKey);
        }
        RoutingGroupQuoteContainer dataContainer = new RoutingGroupQuoteContainer(routingParameters, fullQuote, statusChange);
        // The key uses the userId inside fullQuote, so a null fullQuote throws before any
        // dispatch.
        channelKey = new ChannelKey (2107, fullQuote.userId);
        event = EventChannelAdapterFactory.find ().getChannelEvent (this, channelKey, dataContainer);
        quoteStatusSupplier.dispatch (event);
    }
}
