/*
 * Reads the clock through Calendar.getInstance in the default time zone and converts the fields to
 * IDL structs; each call takes its own fresh reading.
 */
package com.norrerex.domain.util;

import java.util.Calendar;

import com.norrerex.idl.cmiUtil.DateStruct;
import com.norrerex.idl.cmiUtil.TimeStruct;

/** Gives the current date and time as IDL structs (month 1-12, fraction in hundredths of a second). */
public final class TimeServiceWrapper
{
    private TimeServiceWrapper()
    {
    }

    public static DateStruct toDateStruct()
    {
        // Calendar.MONTH is zero-based, so January reads 0 and is sent as 1.
        Calendar now = Calendar.getInstance();
        return new DateStruct((byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
                              (short) now.get(Calendar.YEAR));
    }

    public static TimeStruct toTimeStruct()
    {
        // The fraction truncates milliseconds to hundredths: 123 ms gives 12.
        Calendar now = Calendar.getInstance();
        return new TimeStruct((byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
                              (byte) now.get(Calendar.SECOND), (byte) (now.get(Calendar.MILLISECOND) / 10));
    }
}
