/*
 * Stand-in for the repository server's base of label providers (host code that can't be had):
 * the server asks a provider for the text and image of an object it shows.
 */
package com.ibm.team.foundation.service;

import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.net.URL;

import org.eclipse.core.runtime.Path;

public abstract class AbstractServerLabelProvider extends AbstractService {

    public abstract String getText(ServerLabelProviderContext context, Object object) throws TeamRepositoryException;

    public abstract URL getImageUrl(Object object) throws TeamRepositoryException;

    /** The URL of a file of a bundle, or null when the bundle has no such file. */
    protected URL getBundleResourceUrl(String bundleSymbolicName, String path) {
        return FileLocator.find(bundleSymbolicName, new Path(path));
    }
}
