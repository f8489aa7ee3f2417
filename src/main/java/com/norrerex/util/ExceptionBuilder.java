package com.norrerex.util;

import com.norrerex.exceptions.DataValidationException;

/** Builds the IDL exceptions thrown to clients. */
public final class ExceptionBuilder
{
    private ExceptionBuilder()
    {
    }

    /** The IDL exception has no members, so the code is put into the reason text. */
    public static DataValidationException dataValidationException(String message, int code)
    {
        return new DataValidationException(message + " (code " + code + ")");
    }
}
