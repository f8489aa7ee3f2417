/*
 * Carries an order query failure to routing groups: the groups, the user, a numeric exception map
 * number and a text description, all fixed at construction. It imports no IDL types; every field
 * is a plain Java value.
 */
package com.norrerex.domain.util;

/** Holds an order query exception event for a group of routing groups. */
public class OrderQueryExceptionStructContainer
{
    private final int[] groups;
    private final String userId;
    private final int exceptionMapNumber;
    private final String description;

    /**
     * Keeps the groups array as passed, without a copy.
     */
    public OrderQueryExceptionStructContainer(int[] groups,
                                              String userId,
                                              int exceptionMapNumber,
                                              String description)
    {
        this.groups = groups;
        this.userId = userId;
        this.exceptionMapNumber = exceptionMapNumber;
        this.description = description;
    }

    public int[] getGroups()
    {
        return groups;
    }

    public String getUserId()
    {
        return userId;
    }

    public int getExceptionMapNumber()
    {
        return exceptionMapNumber;
    }

    public String getDescription()
    {
        return description;
    }
}
