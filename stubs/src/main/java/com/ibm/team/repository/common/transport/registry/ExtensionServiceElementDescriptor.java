/*
 * Stand-in for the repository server's descriptor of an extension service (host code that can't
 * be had): an element whose "class" attribute names the implementation of a service interface.
 */
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ExtensionServiceElementDescriptor<T> {

    private final IConfigurationElement element;
    private final Class<T> serviceInterface;
    private T implementation;

    public ExtensionServiceElementDescriptor(IConfigurationElement element, Class<T> serviceInterface) {
        this.element = element;
        this.serviceInterface = serviceInterface;
    }

    public IConfigurationElement getConfigurationElement() {
        return element;
    }

    public String getImplementationClassAttribute() {
        return element.getAttribute("class");
    }

    /** Makes the implementation now rather than at its first use. */
    public void start() throws TeamServiceRegistryException {
        getImplementation();
    }

    public void stop() {
        synchronized (this) {
            implementation = null;
        }
    }

    /**
     * The implementation, made once; TeamServiceRegistryException when it can't be made. The
     * stand-in makes it the same way whether or not activation is asked for.
     */
    public synchronized T getImplementation(boolean activate) throws TeamServiceRegistryException {
        if (implementation == null) {
            try {
                implementation = serviceInterface.cast(element.createExecutableExtension("class"));
            } catch (CoreException | ClassCastException e) {
                throw new TeamServiceRegistryException("Cannot create " + getImplementationClassAttribute(), e);
            }
        }
        return implementation;
    }

    /** The implementation, made once; TeamServiceRegistryException when it can't be made. */
    public T getImplementation() throws TeamServiceRegistryException {
        return getImplementation(false);
    }
}
