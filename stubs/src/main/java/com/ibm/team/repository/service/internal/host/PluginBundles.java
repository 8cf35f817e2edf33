/*
 * Stand-in for the host's OSGi class loading: the host loads each plugin's classes from its own
 * bundle, the launcher from the flat class path. So each plugin gets a bundle with a manifest only
 * (its plugin.xml id as symbolic name), installed and started in the launcher's framework, and
 * FrameworkUtil.getBundle answers it for the plugin class (found through ServiceLoader as an OSGi
 * Connect helper), as Plugin.getBundle and getLog need.
 */
package com.ibm.team.repository.service.internal.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class PluginBundles implements FrameworkUtilHelper {

    private static final Map<Class<?>, Bundle> bundles = new ConcurrentHashMap<Class<?>, Bundle>();

    /** Installs (once a plugin id) and starts the plugin's bundle, and gives it to the plugin class. */
    static void install(BundleContext framework, String id, Class<?> pluginClass) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, id);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        // A location already installed answers its bundle.
        Bundle bundle = framework.installBundle("plugin:" + id, new ByteArrayInputStream(jar.toByteArray()));
        bundle.start();
        bundles.put(pluginClass, bundle);
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(bundles.get(classFromBundle));
    }
}
