package com.norrerex.infrastructureServices.systemsManagementService;

/**
 * A configuration property is not set.
 */
public class NoSuchPropertyException extends Exception
{
    public NoSuchPropertyException(String property)
    {
        super("No property " + property);
    }
}
