// Stand-in for the Session Management Service (SMS): keeps user callback registrations
// and component consumers in memory and reports component (CAS) failures to the consumers.
package com.norrerex.infrastructureServices.sessionManagementService;

import com.norrerex.exceptions.DataValidationException;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.util.ExceptionBuilder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManagementServiceImpl implements SessionManagementServiceV2
{
    private record Registration(String userId, short callbackType, String feSource)
    {
    }

    private final Set<Registration> registrations = ConcurrentHashMap.newKeySet();
    private final List<SessionManagementServiceComponentConsumer> componentConsumers = new CopyOnWriteArrayList<>();

    public void registerUserCallbackType(String userId, short callbackType, String feSource)
    {
        Registration registration = new Registration(userId, callbackType, feSource);
        boolean added = registrations.add(registration);
        Log.information(this, (added ? "registered " : "already registered ") + registration);
    }

    public void deregisterUserCallbackType(String userId, short callbackType, String feSource,
        short deregistrationMode, String message)
        throws DataValidationException
    {
        Registration registration = new Registration(userId, callbackType, feSource);
        if (!registrations.remove(registration))
        {
            throw ExceptionBuilder.dataValidationException("Not registered: " + registration, 0);
        }
        Log.information(this, "deregistered " + registration +
            " deregistrationMode:" + deregistrationMode + " message:" + message);
    }

    public boolean isRegistered(String userId, short callbackType, String feSource)
    {
        return registrations.contains(new Registration(userId, callbackType, feSource));
    }

    public void registerConsumerForProcessBackReferences(SessionManagementServiceComponentConsumer consumer)
    {
        componentConsumers.add(consumer);
        Log.information(this, "registered component consumer " + consumer);
    }

    /**
     * Tells every registered component consumer that the component (a CAS) has failed.
     */
    public void reportComponentFailed(String componentName)
    {
        Log.information(this, "component failed: " + componentName);
        for (SessionManagementServiceComponentConsumer consumer : componentConsumers)
        {
            consumer.acceptComponentFailed(componentName);
        }
    }
}
