/*
 * Turns an IDL date and time into a java.util.Date through one reused Calendar in the default time
 * zone.
 */
package com.norrerex.domain.util;

import java.util.Calendar;
import java.util.Date;

import com.norrerex.idl.cmiUtil.DateTimeStruct;

/** Converts an IDL DateTimeStruct (month 1-12, fraction in hundredths of a second) to a java.util.Date. */
public class DateWrapper
{
    private final Calendar calendar;

    public DateWrapper()
    {
        calendar = Calendar.getInstance();
    }

    public void setDateTime(DateTimeStruct dateTime)
    {
        // clear() drops the fields of the previous value, so nothing from an earlier setDateTime
        // carries over.
        calendar.clear();
        calendar.set(dateTime.date.year, dateTime.date.month - 1, dateTime.date.day,
                     dateTime.time.hour, dateTime.time.minute, dateTime.time.second);
        // Converts hundredths to milliseconds: a fraction of 45 gives 450 ms. Month 3 has already
        // become Calendar index 2 above.
        calendar.set(Calendar.MILLISECOND, dateTime.time.fraction * 10);
    }

    public Date getDate()
    {
        return calendar.getTime();
    }
}
