/*
 * Runs a reader of an example extension point over an in-memory Eclipse registry. The registry is
 * created for each test and handed to ExtensionRegistryReader through its static provider. Each
 * contribution is added as plugin XML under its own contributor and carries one greeter element,
 * whose name becomes the descriptor. The tests check reading at start and emptying at stop,
 * updates and listener events after start, and that a contribution whose handler throws is logged
 * while the others are still read.
 */
package com.ibm.team.jfs.app.util.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExtensionRegistryReaderTest {

    /**
     * The master token the registry is created with; it is passed again to add or remove
     * contributions and to stop the registry.
     */
    private final Object token = new Object();
    private IExtensionRegistry registry;
    private NameReader reader;

    /** Reads the "name" attribute of each contribution; a contribution named "bad" fails. */
    static class NameReader extends ExtensionRegistryReader<String> {
        /**
         * Reads the greeters point contributed by example.host, so it reads the extensions whose
         * point is example.host.greeters.
         */
        NameReader() {
            super("example.host", "greeters");
        }

        @Override
        protected String handleExtensionAdded(IConfigurationElement element) {
            String name = element.getAttribute("name");
            if ("bad".equals(name))
                throw new IllegalStateException("cannot read " + name);
            return name;
        }
    }

    @BeforeEach
    void setUp() {
        // Creates the registry and points the reader at it, contributes the host's extension
        // point, and only then constructs the reader.
        registry = RegistryFactory.createRegistry(null, token, null);
        ExtensionRegistryReader.setExtensionRegistryProvider(() -> registry);
        contribute("example.host", "<plugin><extension-point id=\"greeters\" name=\"Greeters\"/></plugin>");
        reader = new NameReader();
    }

    @AfterEach
    void tearDown() {
        // Stops the reader before the registry, including in tests that already stopped the
        // reader.
        reader.stop();
        registry.stop(token);
    }

    private void contribute(String bundle, String xml) {
        registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                ContributorFactorySimple.createContributor(bundle), false, bundle, null, token);
    }

    /**
     * The extension id is qualified by its contributor, so id c from example.c is looked up below
     * as example.c.c.
     */
    private static String greeter(String id, String name) {
        return "<plugin><extension id=\"" + id + "\" point=\"example.host.greeters\"><greeter name=\"" + name
                + "\"/></extension></plugin>";
    }

    /**
     * Copies the descriptors and sorts them, so the comparisons do not depend on reading order.
     */
    private List<String> sorted() {
        List<String> list = new ArrayList<>(reader.getDescriptors());
        Collections.sort(list);
        return list;
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about five seconds in all, and returns silently on
     * timeout, leaving the following assertions to report the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
    }

    @Test
    void readsEveryContributionAtStartAndEmptiesAtStop() {
        contribute("example.a", greeter("a", "alpha"));
        contribute("example.b", greeter("b", "beta"));
        // Contributions made before start are read by start itself, so no waiting is needed.
        reader.start();
        assertEquals(List.of("alpha", "beta"), sorted());
        assertEquals(2, reader.size());
        List<String> iterated = new ArrayList<>();
        reader.forEach(iterated::add);
        Collections.sort(iterated);
        assertEquals(List.of("alpha", "beta"), iterated);
        // Stopping drops every descriptor.
        reader.stop();
        assertEquals(0, reader.size());
    }

    @Test
    void contributionsAddedAndRemovedAfterStartUpdateDescriptorsAndListeners() throws Exception {
        reader.start();
        // The test polls with waitFor rather than asserting at once, and records events in a
        // synchronized list.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        reader.addListener(new ExtensionRegistryReaderListener<String>() {
            public void handleBundleStarted(String id, List<IConfigurationElement> e, List<String> d) {
            }

            public void handleBundleStopped(String id, List<IConfigurationElement> e, List<String> d) {
            }

            public void handleExtensionAdded(IConfigurationElement element, String descriptor) {
                events.add("+" + descriptor);
            }

            public void handleExtensionRemoved(IConfigurationElement element, String descriptor) {
                events.add("-" + descriptor);
            }
        });
        contribute("example.c", greeter("c", "gamma"));
        waitFor(() -> reader.size() == 1);
        assertEquals(List.of("gamma"), reader.getDescriptors());

        // Removing the extension should drop its descriptor and fire -gamma after the earlier
        // +gamma.
        registry.removeExtension(registry.getExtension("example.c.c"), token);
        waitFor(() -> reader.size() == 0 && events.size() == 2);
        assertEquals(0, reader.size());
        assertEquals(List.of("+gamma", "-gamma"), events);
    }

    @Test
    void aFailingContributionIsLoggedAndTheOthersAreStillRead() {
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The handler is attached to the logger named after ExtensionRegistryReader's class and is
        // removed in finally, so it does not outlive the test.
        Logger logger = Logger.getLogger(ExtensionRegistryReader.class.getName());
        logger.addHandler(handler);
        try {
            contribute("example.a", greeter("a", "alpha"));
            contribute("example.x", greeter("x", "bad"));
            contribute("example.b", greeter("b", "beta"));
            reader.start();
        } finally {
            logger.removeHandler(handler);
        }
        // The bad contribution yields no descriptor, and exactly one record is logged, naming the
        // failed addition and the extension point.
        assertEquals(List.of("alpha", "beta"), sorted());
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).contains("failed to handle the addition"), logged.get(0));
        assertTrue(logged.get(0).contains("example.host.greeters"), logged.get(0));
    }
}
