/*
 * Declares one lookup, from a product class key to the int group keys of that class; it may fail
 * with a system, communication, validation or authorization error.
 */
package com.norrerex.interfaces.internalBusinessServices;

import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;

/**
 * Product configuration: the routing groups of product classes.
 */
public interface ProductConfigurationService
{
    int[] getGroupKeysForProductClass(int classKey)
            throws SystemException, CommunicationException, DataValidationException, AuthorizationException;
}
