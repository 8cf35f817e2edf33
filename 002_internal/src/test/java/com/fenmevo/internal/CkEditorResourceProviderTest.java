/*
 * Starts an OSGi framework from the built bundles once for all tests, then asks the launcher to
 * write the editor script for an id, base URL and locale. The expected text is assembled from the
 * same ckeditor.js and language files on disk.
 */
package com.fenmevo.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import net.galbenia.ajax.internal.host.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

/** Runs the provider in Equinox with the packaged bundles (target/bundles), as the README's command does. */
class CkEditorResourceProviderTest {

	private static final String BASE = "http://localhost:8080";
	/**
	 * This relative path assumes the build has already copied the resources.
	 */
	private static final Path CKEDITOR = Path.of("target/classes/resources/ckeditor");

	private static Framework framework;

	@BeforeAll
	static void start() throws Exception {
		framework = Launcher.start(new File("target/bundles"), new File("target/osgi-test"));
	}

	@AfterAll
	static void stop() throws Exception {
		framework.stop();
		// The wait is capped at 10000 ms.
		framework.waitForStop(10000);
	}

	@Test
	void writesBasePathEditorAndMostSpecificLanguageFile() throws Exception {
		String editor = Files.readString(CKEDITOR.resolve("ckeditor.js"));
		// Canadian French must pick the fr-ca file over a plain fr, so the most specific available
		// language wins.
		for (Map.Entry<Locale, String> c : Map.of(Locale.CANADA_FRENCH, "fr-ca", Locale.GERMAN, "de", Locale.ENGLISH, "en").entrySet()) {
			String expected = "CKEDITOR_BASEPATH= '" + BASE + "/web/com.fenmevo/ckeditor/';\n" + editor + "\n"
					+ Files.readString(CKEDITOR.resolve("lang/" + c.getValue() + ".js")) + "\n"
					+ "CKEDITOR.lang.detect= function() { return \"" + c.getValue() + "\"; };\n";
			assertEquals(expected, Launcher.write(framework, "com.fenmevo", BASE, c.getKey()), c.getKey().toString());
		}
	}

	@Test
	void otherIdGivesNull() throws Exception {
		// Any id other than com.fenmevo gives null.
		assertNull(Launcher.write(framework, "org.other", BASE, Locale.ENGLISH));
	}
}
