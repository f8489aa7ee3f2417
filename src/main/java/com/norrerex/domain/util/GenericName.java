package com.norrerex.domain.util;

/** Extracts the generic service name from a repository id such as "IDL:a/b/C:1.0". */
public final class GenericName
{
    private GenericName()
    {
    }

    /**
     * Returns the text between the first and the last separator, or null when the name
     * has fewer than two separators.
     */
    public static String getGenericName(String serviceName, int separator)
    {
        if (serviceName == null)
        {
            return null;
        }
        int first = serviceName.indexOf(separator);
        int last = serviceName.lastIndexOf(separator);
        if (first < 0 || last == first)
        {
            return null;
        }
        return serviceName.substring(first + 1, last);
    }
}
