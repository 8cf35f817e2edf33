/*
 * Stand-in for the repository server's extension registry that localizes for the client (host
 * code that can't be had): the stand-in host's one registry.
 */
package com.ibm.team.repository.service.internal.registry;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public class ClientLocalizingExtensionRegistry {

    private static IExtensionRegistry registry;

    /** The host's registry: the platform's when one runs, else the one set with setDefault. */
    public static synchronized IExtensionRegistry getDefault() {
        return registry != null ? registry : RegistryFactory.getRegistry();
    }

    public static synchronized void setDefault(IExtensionRegistry extensionRegistry) {
        registry = extensionRegistry;
    }
}
