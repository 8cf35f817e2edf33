/*
 * Loads one plugin.xml into a fresh in-memory extension registry and prints what a reader of the
 * "greeters" extension point builds from it. The registry is filled before the reader is created
 * and started, the reader turns each configuration element into a string, and both are stopped at
 * the end, reader first.
 */
package example;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

/**
 * Reads a plugin.xml (the file given, else example/plugin.xml) as bundle "example.host" into an
 * in-memory registry and prints the descriptors that a reader of its "greeters" point makes.
 */
public class RegistryExample {

    public static void main(String[] args) throws Exception {
        // The registry is created with this object as its master token, and addContribution and
        // stop must be given the same object.
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        // A path argument wins; otherwise the resource is resolved next to this class, as
        // example/plugin.xml, and the stream is closed once the contribution is read.
        try (InputStream in = args.length > 0 ? new FileInputStream(args[0])
                : RegistryExample.class.getResourceAsStream("plugin.xml")) {
            registry.addContribution(in, ContributorFactorySimple.createContributor("example.host"), false,
                    "example.host", null, token);
        }
        // The provider is set before the reader is built and started.
        ExtensionRegistryReader.setExtensionRegistryProvider(() -> registry);
        ExtensionRegistryReader<String> reader = new ExtensionRegistryReader<String>("example.host", "greeters") {
            @Override
            protected String handleExtensionAdded(IConfigurationElement element) {
                // An element with language "en" and text "Hello" gives "en: Hello"; an absent
                // attribute reads as null and prints as "null".
                return element.getAttribute("language") + ": " + element.getAttribute("text");
            }
        };
        reader.start();
        System.out.println(reader.size() + " descriptor(s)");
        for (String descriptor : reader) {
            System.out.println(descriptor);
        }
        // The reader is stopped while its registry is still running.
        reader.stop();
        registry.stop(token);
    }
}
