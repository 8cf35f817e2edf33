/*
 * Stand-in for the host's OSGi class loading: the host loads each plugin's classes from its own
 * bundle, the launcher from the flat class path. So each plugin gets a bundle with a manifest only
 * (its plugin.xml id as symbolic name), installed in the launcher's framework, and
 * FrameworkUtil.getBundle answers it for the plugin class (found through ServiceLoader as an OSGi
 * Connect helper), as Plugin.getBundle and getLog need. The bundle's activator is this class (the
 * system bundle exports its package), which runs the plugin's start and stop as the host runs a
 * bundle's activator: within the bundle's start and stop.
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
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class PluginBundles implements FrameworkUtilHelper, BundleActivator {

    private static final Map<Class<?>, Bundle> bundles = new ConcurrentHashMap<Class<?>, Bundle>();
    private static final Map<Bundle, BundleActivator> activators = new ConcurrentHashMap<Bundle, BundleActivator>();

    /** Installs (once an id) the bundle of the activator (a plugin), and gives it to the activator's class. */
    static Bundle install(BundleContext framework, String id, BundleActivator activator) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, id);
        manifest.getMainAttributes().putValue(Constants.BUNDLE_ACTIVATOR, PluginBundles.class.getName());
        manifest.getMainAttributes().putValue(Constants.IMPORT_PACKAGE, PluginBundles.class.getPackage().getName());
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        // A location already installed answers its bundle.
        Bundle bundle = framework.installBundle("plugin:" + id, new ByteArrayInputStream(jar.toByteArray()));
        activators.put(bundle, activator);
        bundles.put(activator.getClass(), bundle);
        return bundle;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        activators.get(context.getBundle()).start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        activators.get(context.getBundle()).stop(context);
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(bundles.get(classFromBundle));
    }
}
