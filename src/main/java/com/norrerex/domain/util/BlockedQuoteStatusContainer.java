/*
 * Bundles one block of quote status reports, keeping each report kind and struct version in its
 * own array alongside a short array named seqmap. It only stores what the constructor receives,
 * and readers take the public final fields directly.
 */
package com.norrerex.domain.util;

import com.norrerex.idl.quote.GroupQuoteBustReportStruct;
import com.norrerex.idl.quote.GroupQuoteBustReportV3Struct;
import com.norrerex.idl.quote.GroupQuoteDeleteReportStruct;
import com.norrerex.idl.quote.GroupQuoteDeleteReportV2Struct;
import com.norrerex.idl.quote.GroupQuoteDeleteReportV3Struct;
import com.norrerex.idl.quote.GroupQuoteFillReportStruct;
import com.norrerex.idl.quote.GroupQuoteFillReportV3Struct;
import com.norrerex.idl.quote.GroupQuoteStatusUpdateStruct;

/** Holds a block of quote statuses delivered together to a V2 consumer (read as public fields). */
public class BlockedQuoteStatusContainer
{
    /**
     * The fields are final, but the arrays are the caller's own, stored without copying or null
     * checks, so a later change to an element is seen by every reader of the container.
     */
    public final short[] seqmap;
    public final GroupQuoteFillReportStruct[] fillReports;
    public final GroupQuoteFillReportV3Struct[] fillReportsV3;
    public final GroupQuoteDeleteReportStruct[] deleteReports;
    public final GroupQuoteDeleteReportV2Struct[] deleteReportsV2;
    public final GroupQuoteDeleteReportV3Struct[] deleteReportsV3;
    public final GroupQuoteBustReportStruct[] bustReports;
    public final GroupQuoteBustReportV3Struct[] bustReportsV3;
    public final GroupQuoteStatusUpdateStruct[] statusUpdates;

    /**
     * Each of the nine parameters has a distinct array type, so passing them out of order fails to
     * compile rather than filling the wrong field.
     */
    public BlockedQuoteStatusContainer(short[] seqmap,
                                       GroupQuoteFillReportStruct[] fillReports,
                                       GroupQuoteFillReportV3Struct[] fillReportsV3,
                                       GroupQuoteDeleteReportStruct[] deleteReports,
                                       GroupQuoteDeleteReportV2Struct[] deleteReportsV2,
                                       GroupQuoteDeleteReportV3Struct[] deleteReportsV3,
                                       GroupQuoteBustReportStruct[] bustReports,
                                       GroupQuoteBustReportV3Struct[] bustReportsV3,
                                       GroupQuoteStatusUpdateStruct[] statusUpdates)
    {
        // A null argument leaves its field null, so readers must allow for a report kind that is
        // absent from the block.
        this.seqmap = seqmap;
        this.fillReports = fillReports;
        this.fillReportsV3 = fillReportsV3;
        this.deleteReports = deleteReports;
        this.deleteReportsV2 = deleteReportsV2;
        this.deleteReportsV3 = deleteReportsV3;
        this.bustReports = bustReports;
        this.bustReportsV3 = bustReportsV3;
        this.statusUpdates = statusUpdates;
    }
}
