/*
 * Holds one cancel report event's user id, routing groups, status change code, cancel report and
 * event initiator, and returns each unchanged.
 */
package com.norrerex.domain.util;

/** Holds a cancel report event for a group of routing groups. */
public class GroupCancelReportContainer
{
    private final String userId;
    private final int[] groups;
    private final short statusChange;
    private final OrderIdCancelReportContainer cancelReport;
    private final String eventInitiator;

    public GroupCancelReportContainer(String userId,
                                      int[] groups,
                                      short statusChange,
                                      OrderIdCancelReportContainer cancelReport,
                                      String eventInitiator)
    {
        this.userId = userId;
        // The array is kept by reference, not copied, so getGroups() returns the caller's own
        // array, and changes made through either side are shared.
        this.groups = groups;
        this.statusChange = statusChange;
        this.cancelReport = cancelReport;
        this.eventInitiator = eventInitiator;
    }

    public String getUserId()
    {
        return userId;
    }

    public int[] getGroups()
    {
        return groups;
    }

    public short getStatusChange()
    {
        return statusChange;
    }

    public OrderIdCancelReportContainer getCancelReport()
    {
        return cancelReport;
    }

    public String getEventInitiator()
    {
        return eventInitiator;
    }
}
