/*
 * Callback interface an implementer passes to registerConsumerForProcessBackReferences; each
 * method reports one kind of change by component name, and the last two report on all registered
 * components at once.
 */
package com.norrerex.infrastructureServices.sessionManagementService;

/**
 * Receives component (CAS) status changes from the Session Management Service.
 */
public interface SessionManagementServiceComponentConsumer
{
    void acceptComponentAdded(String componentName, int componentType, String parentComponentName, int currentState);

    void acceptComponentEstablished(String componentName);

    void acceptComponentIsMaster(String componentName, boolean isMaster);

    void acceptComponentRemoved(String componentName, String[] parentComponentNames);

    void acceptComponentFailed(String componentName);

    void allRegisteredComponentsFailed();

    void allRegisteredComponentsNotMaster();
}
