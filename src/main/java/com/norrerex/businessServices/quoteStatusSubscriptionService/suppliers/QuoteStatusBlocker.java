/*
 * Merges an array of quote-status channel events into one blocked event. blockEvents reads each
 * event's channel type and casts its payload to the matching container. It builds a report struct
 * and appends it to a per-kind list. Alongside, it records in a parallel sequence list a base code
 * plus the struct's index in its list, so the arrival order across kinds can be rebuilt. After the
 * loop, the sequence list becomes a short array and every list becomes an array inside a
 * BlockedQuoteStatusContainer, sent under channel type 2109. A system property read once in the
 * constructor decides whether status-update events are kept or dropped.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers;

import com.norrerex.domain.util.BlockedQuoteStatusContainer;
import com.norrerex.domain.util.QuoteCancelReportContainer;
import com.norrerex.domain.util.QuoteKeyBustReportContainer;
import com.norrerex.domain.util.QuoteKeyCancelReportContainer;
import com.norrerex.domain.util.QuoteKeyFillReportContainer;
import com.norrerex.domain.util.RoutingGroupQuoteContainer;
import com.norrerex.idl.quote.GroupQuoteBustReportStruct;
import com.norrerex.idl.quote.GroupQuoteBustReportV3Struct;
import com.norrerex.idl.quote.GroupQuoteDeleteReportStruct;
import com.norrerex.idl.quote.GroupQuoteDeleteReportV2Struct;
import com.norrerex.idl.quote.GroupQuoteDeleteReportV3Struct;
import com.norrerex.idl.quote.GroupQuoteFillReportStruct;
import com.norrerex.idl.quote.GroupQuoteFillReportV3Struct;
import com.norrerex.idl.quote.GroupQuoteStatusUpdateStruct;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.util.ChannelKey;
import com.norrerex.util.channel.ChannelEvent;
import com.norrerex.util.event.ChannelEventBlocker;

import java.util.ArrayList;

/**
 * Holds no state between calls apart from the size limit and the flag fixed at construction; each
 * blockEvents call works only on its own local lists.
 */
public class QuoteStatusBlocker implements ChannelEventBlocker
{
    /**
     * Only stored and returned by getMaxBlockSize; blockEvents does not check the array length
     * against it.
     */
    private int maxBlockSize;

    private static final String DISABLE_NEW_API_STATUS_PUB = "disableNewAPIEnvStatusPublishing";

    /**
     * When true, blockEvents drops events of channel type 2107; it is set only in the constructor
     * and never changes afterwards.
     */
    private boolean disableNewStatusMethod = false;
    /**
     * Reads the system property that disables publishing of quote status updates.
     * <p>
     * @param  maxBlockSize
     */
    public QuoteStatusBlocker(int maxBlockSize)
    {
        this.maxBlockSize = maxBlockSize;
        try
        {
            // Boolean.parseBoolean returns true only for the text "true" in any letter case, so an
            // unset property (null) or any other value leaves publishing enabled.
            disableNewStatusMethod = Boolean.parseBoolean(System.getProperty(DISABLE_NEW_API_STATUS_PUB));
            Log.information("Quote status update publishing disabled flag is " + disableNewStatusMethod);
        }
        catch (Exception ex)
        {
            // Publishing is enabled if something goes wrong
        }
    }

    /**
     * @return the maximum block size.
     */
    public int getMaxBlockSize()
    {
        return maxBlockSize;
    }

    /**
     * Blocks the given block of ChannelEvents.
     *
     * @param events an array of ChannelEvents.
     * @return the new blocked ChannelEvent
     */
    public ChannelEvent blockEvents(ChannelEvent[] events)
    {
        // Reassigned for every event, so after the loop it holds only the last event's key.
        ChannelKey channelKey = null;

        // Make lists for each report type
        ArrayList<Integer> seqArrays = new ArrayList<Integer>();
        ArrayList<GroupQuoteFillReportStruct> fillReports = new ArrayList<GroupQuoteFillReportStruct>();
        ArrayList<GroupQuoteFillReportV3Struct> fillReportsV3 = new ArrayList<GroupQuoteFillReportV3Struct>();
        ArrayList<GroupQuoteDeleteReportStruct> cancelReports = new ArrayList<GroupQuoteDeleteReportStruct>();
        ArrayList<GroupQuoteDeleteReportV2Struct> cancelReportsV2 = new ArrayList<GroupQuoteDeleteReportV2Struct>();
        ArrayList<GroupQuoteDeleteReportV3Struct> cancelReportsV3 = new ArrayList<GroupQuoteDeleteReportV3Struct>();
        ArrayList<GroupQuoteBustReportStruct> bustReports = new ArrayList<GroupQuoteBustReportStruct>();
        ArrayList<GroupQuoteBustReportV3Struct> bustReportsV3 = new ArrayList<GroupQuoteBustReportV3Struct>();
        ArrayList<GroupQuoteStatusUpdateStruct> statusUpdates = new ArrayList<GroupQuoteStatusUpdateStruct>();

        // Events are handled in array order, and that order is what each sequence entry records.
        for (ChannelEvent event : events)
        {
            Object quoteStatusObject = event.getEventData();

            channelKey = (ChannelKey) event.getChannel();
            // A null key gives a null user id, which is passed as is into the delete report
            // structs.
            String userId = (channelKey.key == null) ? null : channelKey.key.toString();

            // Sequence hints: fill 1000, delete 3000, delete V2 4000, bust 6000, status update 8000
            switch (channelKey.channelType)
            {

                case 2100:
                case 2103:
                {
                    QuoteKeyFillReportContainer fillDataContainer = (QuoteKeyFillReportContainer) quoteStatusObject;

                    if (Log.isDebugOn())
                        Log.debug("adding QUOTE_FILL_REPORT::" + userId);

                    // The entry is the base plus the index the new struct will take, because size
                    // is read before add; for example, a fill, then a delete, then a fill give
                    // 1000, 3000, 1001.
                    seqArrays.add(1000 + fillReports.size());

                    GroupQuoteFillReportStruct obj = new GroupQuoteFillReportStruct(fillDataContainer.getGroups(),
                            fillDataContainer.getQuoteInfoStruct(), fillDataContainer.getStatusChange(),
                            fillDataContainer.getFilledReportStruct(), false);

                    fillReports.add(obj);
                    break;
                }
                // Same as the case above except that the struct's last flag is true; both cases
                // share the fill list and its 1000 base.
                case 2102:
                {
                    QuoteKeyFillReportContainer fillDataContainer = (QuoteKeyFillReportContainer) quoteStatusObject;

                    if (Log.isDebugOn())
                        Log.debug("adding QUOTE_FILL_REPORT_BY_FIRM::" + userId);

                    seqArrays.add(1000 + fillReports.size());

                    GroupQuoteFillReportStruct obj = new GroupQuoteFillReportStruct(fillDataContainer.getGroups(),
                            fillDataContainer.getQuoteInfoStruct(), fillDataContainer.getStatusChange(),
                            fillDataContainer.getFilledReportStruct(), true);
                    fillReports.add(obj);
                    break;
                }

                case 2101:
                {
                    QuoteKeyCancelReportContainer cancelDataContainer = (QuoteKeyCancelReportContainer) quoteStatusObject;

                    if (Log.isDebugOn())
                        Log.debug("adding QUOTE_DELETE_REPORT::" + userId);

                    // Uses the delete base with this list's own size, so delete indices count
                    // independently of fill indices.
                    seqArrays.add(3000 + cancelReports.size());

                    GroupQuoteDeleteReportStruct obj = new GroupQuoteDeleteReportStruct(cancelDataContainer.getGroups(),
                            userId, cancelDataContainer.getQuoteKeys(), cancelDataContainer.getCancelReason());
                    cancelReports.add(obj);
                    break;
                }
                case 2106:
                {
                    QuoteCancelReportContainer cancelDataContainer = (QuoteCancelReportContainer) quoteStatusObject;

                    if (Log.isDebugOn())
                        Log.debug("adding QUOTES_DELETE_REPORTV2::" + userId);

                    // The V2 delete list has its own base, so its indices never collide with those
                    // of the first delete list.
                    seqArrays.add(4000 + cancelReportsV2.size());

                    GroupQuoteDeleteReportV2Struct obj = new GroupQuoteDeleteReportV2Struct(
                            cancelDataContainer.getGroups(), userId, cancelDataContainer.getQuotes(),
                            cancelDataContainer.getCancelReason());

                    cancelReportsV2.add(obj);
                    break;
                }

                // Both types build the same bust struct with a false flag; type 2105 below differs
                // only by passing true.
                case 2104:
                case 2108:
                {
                    QuoteKeyBustReportContainer bustDataContainer = (QuoteKeyBustReportContainer) quoteStatusObject;

                    if (Log.isDebugOn())
                        Log.debug("adding QUOTE_BUST_REPORT::" + userId);

                    seqArrays.add(6000 + bustReports.size());
                    GroupQuoteBustReportStruct obj = new GroupQuoteBustReportStruct(bustDataContainer.getGroups(),
                            bustDataContainer.getQuoteInfoStruct(), bustDataContainer.getStatusChange(),
                            bustDataContainer.getBustReportStruct(), false);

                    bustReports.add(obj);
                    break;
                }

                case 2105:
                {
                    QuoteKeyBustReportContainer bustDataContainer = (QuoteKeyBustReportContainer) quoteStatusObject;

                    if (Log.isDebugOn())
                        Log.debug("adding QUOTE_BUST_REPORT::" + userId);

                    // Shares the bust list and the 6000 base with the cases above, so each index
                    // stays unique within that one list.
                    seqArrays.add(6000 + bustReports.size());

                    GroupQuoteBustReportStruct obj = new GroupQuoteBustReportStruct(bustDataContainer.getGroups(),
                            bustDataContainer.getQuoteInfoStruct(), bustDataContainer.getStatusChange(),
                            bustDataContainer.getBustReportStruct(), true);
                    bustReports.add(obj);
                    break;

                }

                case 2107:
                {
                    // When disabled, the event is dropped entirely, with no struct and no sequence
                    // entry, so the sequence array stays in step with the lists.
                    if (!disableNewStatusMethod)
                    {
                        RoutingGroupQuoteContainer dataContainer = (RoutingGroupQuoteContainer) quoteStatusObject;

                        if (Log.isDebugOn())
                            Log.debug("adding QUOTE_STATUS_UPDATE::" + userId);

                        seqArrays.add(8000 + statusUpdates.size());

                        GroupQuoteStatusUpdateStruct obj =
                                new GroupQuoteStatusUpdateStruct(dataContainer.getRoutingParameters(),
                                        dataContainer.getQuoteStruct(), dataContainer.getStatusChange());

                        statusUpdates.add(obj);
                    }
                    else
                    {
                        if (Log.isDebugOn())
                            Log.debug("suppressing QUOTE_STATUS_UPDATE::" + userId);
                    }
                    break;
                }

                default:
                    // Unknown types raise an alarm and are skipped without a sequence entry, so
                    // the blocked message simply leaves them out.
                    Log.alarm("Invalid quotestatus message type:" + channelKey.channelType);
                    break;
            }
        }

        // Work after the loop reads events[0] for the blocked key, so the method expects a
        // non-empty array; an empty one throws ArrayIndexOutOfBoundsException.
        short[] seqmap = new short[seqArrays.size()];
        int i = 0;
        for (int mapkey : seqArrays)
        {
            // Each boxed code is unboxed and cast to short in list order, so seqmap[i] describes
            // the i-th kept event, for example 1001 stored as the short 1001.
            seqmap[i++] = (short) mapkey;
        }

        // Make new blocked quote status channel key
        ChannelKey blockedKey = new ChannelKey(2109,
                ((ChannelKey) events[0].getChannel()).key);

        // Make new blocked quote status message
        BlockedQuoteStatusContainer blockedMsg =
                new BlockedQuoteStatusContainer(seqmap,
                        fillReports.toArray(new GroupQuoteFillReportStruct[0]),
                        fillReportsV3.toArray(new GroupQuoteFillReportV3Struct[0]),
                        cancelReports.toArray(new GroupQuoteDeleteReportStruct[0]),
                        cancelReportsV2.toArray(new GroupQuoteDeleteReportV2Struct[0]),
                        cancelReportsV3.toArray(new GroupQuoteDeleteReportV3Struct[0]),
                        bustReports.toArray(new GroupQuoteBustReportStruct[0]),
                        bustReportsV3.toArray(new GroupQuoteBustReportV3Struct[0]),
                        statusUpdates.toArray(new GroupQuoteStatusUpdateStruct[0]));

        // The blocked event carries channel type 2109 and only the first event's key; the keys of
        // later events are ignored.
        return new ChannelEvent("QuoteStatusBlocker", blockedKey, blockedMsg);
    }
}
