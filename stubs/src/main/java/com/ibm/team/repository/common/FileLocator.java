/*
 * Stand-in for the repository server's bundle file locator (host code that can't be had): the
 * stand-in host puts each bundle's files on the class path, so a file of a bundle is found as a
 * class-path resource.
 */
package com.ibm.team.repository.common;

import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class FileLocator {

    private FileLocator() {
    }

    /** The URL of the file at path in the named bundle, or null when there is none. */
    public static URL find(String bundleSymbolicName, IPath path) {
        return find(bundleSymbolicName, path, null);
    }

    /**
     * As find(String, IPath); a "$nl$" segment in the path is tried with the locale given under
     * "$nl$" in the override map, then without it.
     */
    public static URL find(String bundleSymbolicName, IPath path, Map<String, String> override) {
        String p = path.makeRelative().toString();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FileLocator.class.getClassLoader();
        }
        if (p.startsWith("$nl$/")) {
            String nl = override != null ? override.get("$nl$") : null;
            if (nl != null) {
                URL url = loader.getResource("nl/" + nl.replace('_', '/') + "/" + p.substring(5));
                if (url != null) {
                    return url;
                }
            }
            p = p.substring(5);
        }
        return loader.getResource(p);
    }
}
