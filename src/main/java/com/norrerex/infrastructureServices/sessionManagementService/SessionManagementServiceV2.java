/*
 * Contract that FoundationFramework fulfils with one lazily created instance; callers register and
 * deregister per-user callback types and hand in a consumer for component events.
 */
package com.norrerex.infrastructureServices.sessionManagementService;

import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.exceptions.TransactionFailedException;

/**
 * The Session Management Service: user callback registrations and component (CAS) status.
 */
public interface SessionManagementServiceV2
{
    void registerUserCallbackType(String userId, short callbackType, String feSource)
            throws DataValidationException, CommunicationException, SystemException, AuthorizationException,
                   TransactionFailedException;

    /**
     * Takes a deregistration mode and a message beyond the registration arguments; both calls
     * declare the same five checked exceptions.
     */
    void deregisterUserCallbackType(String userId, short callbackType, String feSource, short deregistrationMode,
            String message)
            throws DataValidationException, CommunicationException, SystemException, AuthorizationException,
                   TransactionFailedException;

    void registerConsumerForProcessBackReferences(SessionManagementServiceComponentConsumer consumer);
}
