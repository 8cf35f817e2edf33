/*
 * Stand-in for the repository server's start-up and HTTP front (host program that can't be had):
 * runs on an OSGi framework (Equinox, started in-process, with the platform's state of bundles),
 * reads the plugin.xml of each module on the class path into an Equinox registry, makes and
 * activates the services the modules declare and registers them under their interfaces, starts
 * the bundles of the product's libraries (their activators), then each module's plugin class as
 * the activator of a bundle of its own (PluginBundles; the framework's log shows on the console),
 * stopped at shutdown, loads an optional store file into the item store, and serves the REST and raw
 * services on 127.0.0.1 through embedded Jetty, as the user named on the command line. The other
 * handlers the modules declare on the services point (web UI initializers, label providers, web UI
 * redirects, change event renderers, item URL rewriters) are made and activated the same way and
 * kept by kind (element name) for the host's parts that call them (getHandlers).
 *
 * java ... ServerLauncher --user ID [--roles R1,R2] [--port N] [--store FILE]
 */
package com.ibm.team.repository.service.internal.host;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.BasicServices;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Element;

public class ServerLauncher {

    /** The host's extension point of services, declared by the stubs' plugin.xml. */
    public static final String SERVICES_POINT = "com.ibm.team.repository.service.services";

    /** The context path the repository is served under. */
    public static final String CONTEXT_PATH = "/jazz";

    /** The registry of the running launcher; the platform's default registry provider answers it. */
    private static IExtensionRegistry current;
    private static boolean providerSet;
    /** The OSGi framework the host runs on, one a JVM. */
    private static Framework framework;
    /** The running host's handlers of each kind, by id (else class name), in declaration order. */
    private static final Map<String, Map<String, Object>> handlers = new ConcurrentHashMap<String, Map<String, Object>>();

    private final Object token = new Object();
    private IExtensionRegistry registry;
    private final List<Plugin> plugins = new ArrayList<Plugin>();
    /** The bundles of the product's libraries that this launcher started. */
    private final List<Bundle> bundles = new ArrayList<Bundle>();
    private final List<AbstractService> services = new ArrayList<AbstractService>();
    /** Each served name (interface or class name after /service/, or alias) and its service. */
    private final Map<String, Object> endpoints = new LinkedHashMap<String, Object>();
    private Server server;

    public static void main(String[] args) throws Exception {
        if (System.getProperty("org.apache.commons.logging.Log") == null) {
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
        }
        Map<String, String> options = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Usage: --user ID [--roles R1,R2] [--port N] [--store FILE]");
            }
            options.put(args[i].substring(2), args[i + 1]);
        }
        String user = options.get("user");
        if (user == null) {
            throw new IllegalArgumentException("Usage: --user ID [--roles R1,R2] [--port N] [--store FILE]");
        }
        ServerLauncher launcher = new ServerLauncher();
        launcher.start(Integer.parseInt(options.getOrDefault("port", "0")), user,
                roles(options.getOrDefault("roles", "JazzUsers")), options.get("store"));
        System.out.println("Serving " + launcher.getRepositoryURL() + " as " + user);
        // At shutdown the host stops the plugins' bundles, then the services.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                launcher.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        launcher.server.join();
    }

    static Set<String> roles(String list) {
        Set<String> roles = new LinkedHashSet<String>();
        for (String role : list.split(",")) {
            if (!role.trim().isEmpty()) {
                roles.add(role.trim());
            }
        }
        return roles;
    }

    /** Starts the host on 127.0.0.1 (port 0: a free one), signed in as userId. */
    public void start(int port, String userId, Set<String> roles, String storeFile) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(CONTEXT_PATH);
        context.addServlet(new ServletHolder(new ServiceServlet(endpoints, userId, Collections.unmodifiableSet(roles))), "/*");
        server.setHandler(context);
        server.start();
        System.setProperty(BasicServices.PUBLIC_URL, "http://127.0.0.1:" + connector.getLocalPort() + CONTEXT_PATH + "/");
        startRepository(userId, roles, storeFile);
    }

    /** Starts what start serves, without HTTP: the platform, the modules' services and plugins, the store. */
    void startRepository(String userId, Set<String> roles, String storeFile) throws Exception {
        startPlatform();
        startBundles();
        TeamServiceRegistry.INSTANCE.start(new String[0]);
        readPlugins();
        createServices();
        if (storeFile != null) {
            new StoreLoader().load(storeFile);
        }
        // The signed-in user is a user of the repository.
        new TeamServiceContext(userId, roles, null).getContributor();
        startPlugins();
    }

    /** The handlers of a kind (element name, e.g. webUIInitializer) that the modules declare, by id. */
    public static Map<String, Object> getHandlers(String kind) {
        return handlers.getOrDefault(kind, Collections.<String, Object>emptyMap());
    }

    public String getRepositoryURL() {
        return System.getProperty(BasicServices.PUBLIC_URL);
    }

    public void stop() throws Exception {
        for (Plugin plugin : plugins) {
            FrameworkUtil.getBundle(plugin.getClass()).stop();
        }
        for (Bundle bundle : bundles) {
            bundle.stop();
        }
        for (AbstractService service : services) {
            invoke(service, "deactivate");
        }
        if (server != null) {
            server.stop();
        }
        TeamServiceRegistry.INSTANCE.stop();
        handlers.clear();
        if (registry != null) {
            registry.stop(token);
        }
    }

    /**
     * Starts the OSGi framework once and the runtime platform on it, with the platform
     * administration service (org.eclipse.osgi.compatibility.state) that tells the bundles' state.
     */
    private static synchronized void startPlatform() throws Exception {
        if (framework != null) {
            return;
        }
        Map<String, String> configuration = new HashMap<String, String>();
        configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        configuration.put("eclipse.consoleLog", "true");
        // The plugins' bundles take their activator (PluginBundles) from the system bundle.
        configuration.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, PluginBundles.class.getPackage().getName());
        framework = new EquinoxFactory().newFramework(configuration);
        framework.start();
        BundleContext context = framework.getBundleContext();
        try {
            ((BundleActivator) Class.forName("org.eclipse.osgi.compatibility.state.Activator").getDeclaredConstructor().newInstance()).start(context);
        } catch (ClassNotFoundException e) {
            System.err.println("No platform administration (org.eclipse.osgi.compatibility.state is not on the class path)");
        }
        InternalPlatform.getDefault().start(context);
    }

    /**
     * Starts the bundles of the product's libraries (a manifest on the class path with a symbolic
     * name under com.ibm.team. and an activator), as the host starts a bundle's activator; the
     * platform's bundles run in startPlatform, the other libraries are plain jars here.
     */
    private void startBundles() throws Exception {
        Enumeration<URL> files = ServerLauncher.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (files.hasMoreElements()) {
            Attributes headers;
            try (InputStream in = files.nextElement().openStream()) {
                headers = new Manifest(in).getMainAttributes();
            }
            String name = headers.getValue(Constants.BUNDLE_SYMBOLICNAME);
            String activator = headers.getValue(Constants.BUNDLE_ACTIVATOR);
            if (name != null && name.startsWith("com.ibm.team.") && activator != null) {
                Bundle bundle = PluginBundles.install(framework.getBundleContext(), name.split(";")[0].trim(),
                        (BundleActivator) Class.forName(activator.trim()).getDeclaredConstructor().newInstance());
                bundle.start();
                bundles.add(bundle);
            }
        }
    }

    /** Each plugin.xml on the class path becomes a contribution named by its plugin element's id. */
    private void readPlugins() throws Exception {
        registry = RegistryFactory.createRegistry(null, token, null);
        synchronized (ServerLauncher.class) {
            current = registry;
            if (!providerSet) {
                RegistryFactory.setDefaultRegistryProvider(() -> current);
                providerSet = true;
            }
        }
        Enumeration<URL> files = ServerLauncher.class.getClassLoader().getResources("plugin.xml");
        while (files.hasMoreElements()) {
            URL file = files.nextElement();
            Element plugin;
            try (InputStream in = file.openStream()) {
                plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
            String id = plugin.getAttribute("id");
            try (InputStream in = file.openStream()) {
                registry.addContribution(in, ContributorFactorySimple.createContributor(id), false, file.toString(), null, token);
            }
            if (!plugin.getAttribute("class").isEmpty()) {
                Plugin activator = (Plugin) Class.forName(plugin.getAttribute("class")).getDeclaredConstructor().newInstance();
                PluginBundles.install(framework.getBundleContext(), id, activator);
                plugins.add(activator);
            }
        }
    }

    /**
     * Makes each declared service, registers it under the interfaces it provides, serves the REST
     * and raw ones under /service/ by those names (or its class name) and under their alias, then
     * activates them all.
     */
    private void createServices() throws Exception {
        handlers.clear();
        for (IConfigurationElement element : registry.getConfigurationElementsFor(SERVICES_POINT)) {
            Object service = element.createExecutableExtension("class");
            List<String> names = new ArrayList<String>();
            for (IConfigurationElement provides : element.getChildren("provides")) {
                Class<?> serviceInterface = Class.forName(provides.getAttribute("interface"));
                TeamServiceRegistry.INSTANCE.register(serviceInterface, service);
                names.add(serviceInterface.getName());
            }
            if ("restService".equals(element.getName())) {
                if (names.isEmpty()) {
                    names.add(service.getClass().getName());
                }
                for (String name : names) {
                    endpoints.put("service/" + name, service);
                }
                if (element.getAttribute("alias") != null) {
                    endpoints.put(element.getAttribute("alias"), service);
                }
            } else if (!"service".equals(element.getName())) {
                String id = element.getAttribute("id") != null ? element.getAttribute("id") : service.getClass().getName();
                handlers.computeIfAbsent(element.getName(), k -> new LinkedHashMap<String, Object>()).put(id, service);
            }
            if (service instanceof AbstractService) {
                services.add((AbstractService) service);
            }
        }
        for (AbstractService service : services) {
            invoke(service, "activate");
        }
    }

    /** Starts each plugin's bundle, which starts the plugin (its activator). */
    private void startPlugins() throws Exception {
        for (Plugin plugin : plugins) {
            FrameworkUtil.getBundle(plugin.getClass()).start();
        }
    }

    /** Calls the service's life-cycle method, which the host may call and others may not. */
    private static void invoke(AbstractService service, String name) throws Exception {
        Method method = AbstractService.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(service);
    }
}
