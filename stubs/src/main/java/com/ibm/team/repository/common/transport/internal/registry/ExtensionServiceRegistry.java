/*
 * Stand-in for the repository server's registry of extension services (host code that can't be had).
 */
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

/** Finds the service that implements an extension interface: the registered one, else the default implementation. */
public class ExtensionServiceRegistry {

    public static final ExtensionServiceRegistry INSTANCE = new ExtensionServiceRegistry();

    public <T> T getExtensionService(Class<T> serviceInterface, Class<? extends T> defaultImplementation) throws TeamRepositoryException {
        Object service = TeamServiceRegistry.INSTANCE.getServices().get(serviceInterface);
        if (service != null) {
            return serviceInterface.cast(service);
        }
        try {
            return defaultImplementation.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new TeamRepositoryException(e);
        }
    }
}
