// Stand-in for the web UI framework's (net.galbenia.ajax) host program, the part outside the OSGi
// framework: it starts Equinox with the bundles of a folder and has the host bundle's ResourceHost
// write a resource.
package net.galbenia.ajax.internal.host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class Launcher {

	private static final String HOST_BUNDLE = "net.galbenia.ajax";
	private static final String HOST_CLASS = "net.galbenia.ajax.internal.host.ResourceHost";

	private Launcher() {
	}

	/** Starts a framework stored in {@code storage} and installs and starts every bundle jar of {@code bundleDir}. */
	public static Framework start(File bundleDir, File storage) throws Exception {
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (File jar : bundleDir.listFiles((dir, name) -> name.endsWith(".jar")))
			bundles.add(context.installBundle(jar.toURI().toString()));
		for (Bundle bundle : bundles)
			bundle.start();
		return framework;
	}

	/** Has the host bundle write the resource with this id, or returns null when no provider serves it. */
	public static String write(Framework framework, String id, String base, Locale locale) throws Exception {
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (HOST_BUNDLE.equals(bundle.getSymbolicName())) {
				try {
					return (String) bundle.loadClass(HOST_CLASS).getMethod("write", String.class, String.class, Locale.class)
							.invoke(null, id, base, locale);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new IllegalStateException("bundle " + HOST_BUNDLE + " is not installed");
	}

	/** Arguments: bundle folder, locale (e.g. fr_CA), resource id, base URL. The framework is stored beside the bundle folder. */
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: Launcher <bundle folder> <locale, e.g. fr_CA> <resource id> <base URL>");
			System.exit(2);
		}
		String[] parts = args[1].split("_", 2);
		Locale locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
		File bundleDir = new File(args[0]);
		Framework framework = start(bundleDir, new File(bundleDir.getAbsoluteFile().getParentFile(), "osgi"));
		try {
			String out = write(framework, args[2], args[3], locale);
			System.out.print(out != null ? out : "no provider serves " + args[2] + "\n");
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
