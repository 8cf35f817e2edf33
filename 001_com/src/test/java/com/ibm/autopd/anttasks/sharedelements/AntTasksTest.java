package com.ibm.autopd.anttasks.sharedelements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.autopd.anttasks.sharedelements.ihs.ProcessIHSConfig;
import com.ibm.autopd.common.AutoPDStandardLogger;
import com.ibm.esupport.client.product.rational.custom.util.ResourceToCanonicalPath;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the targets of the module's build.xml example in Ant and checks the properties and files
 * each task leaves.
 */
public class AntTasksTest {
	static SupportSiteStandIn site;
	static File work = new File("target/antrun-test").getAbsoluteFile();

	@BeforeAll
	static void startSite() throws Exception {
		site = new SupportSiteStandIn(0);
		System.setProperty("support.host", "127.0.0.1:" + site.getPort());
	}

	@AfterAll
	static void stopSite() {
		site.stop();
	}

	static Project run(String target, String... userProperties) {
		Project p = new Project();
		p.init();
		p.setUserProperty("work", work.getPath());
		p.setUserProperty("support.host", "127.0.0.1:" + site.getPort());
		for (int i = 0; i < userProperties.length; i += 2)
			p.setUserProperty(userProperties[i], userProperties[i + 1]);
		p.addBuildListener(new AutoPDStandardLogger());
		p.fireBuildStarted();
		ProjectHelper.configureProject(p, new File("build.xml"));
		p.executeTarget(target);
		return p;
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(work, name).toPath()), "UTF-8");
	}

	@Test
	void fileTasksSetTheirOutputOrErrorProperties() {
		Project p = run("files");
		assertEquals(new File(work, "a b.txt").getPath(), p.getProperty("local.path"));
		assertTrue(p.getProperty("local.path.error").contains("MalformedURLException"));
		assertEquals(new File(work, "log.txt").getPath(), p.getProperty("canonical.path"));
		assertEquals("line 1\nline 2\n", p.getProperty("head.lines"));
		assertTrue(p.getProperty("head.error").contains("not 0"));
		assertEquals("line 4\nline 5", p.getProperty("tail.lines"));
		assertTrue(p.getProperty("tail.error").contains("missing.txt was not found"));
		assertEquals("true", p.getProperty("cmp.gt"));
		assertEquals("false", p.getProperty("cmp.lt"));
		assertEquals("false", p.getProperty("cmp.eq"));
		assertNull(p.getProperty("head.none"));
		assertNull(p.getProperty("tail.none"));
	}

	@Test
	void httpTasksTalkToTheSupportSite() throws Exception {
		int before = site.feedback.size();
		Project p = run("http");
		assertTrue(read("technote.html").contains("Verification number: "));
		assertTrue(p.getProperty("httpget.error").contains("FileNotFoundException"));
		assertEquals("false", p.getProperty("promt.for.proxy"));
		assertEquals("true", p.getProperty("validate.hostname"));
		assertEquals(before + 1, site.feedback.size());
		assertTrue(site.feedback.get(before).endsWith("comment=ISA Lite Feedback Body \nThe+example+run+sends+this+feedback."));

		p = run("proxy-unreachable", "http.transfer.url", "http://127.0.0.1:1/");
		assertEquals("true", p.getProperty("promt.for.proxy"));
		assertEquals("false", p.getProperty("validate.hostname"));
	}

	@Test
	void perfmonReadsTheLogFileOfTheQuery() {
		Project p = run("perfmon");
		assertEquals("C:\\PerfLogs\\Admin\\autopd_perf_000001.blg", p.getProperty("perfmon.log"));
		assertEquals("true", p.getProperty("perfmon.ok"));
		assertEquals("false", p.getProperty("perfmon2.ok"));
		assertNull(p.getProperty("perfmon.log2"));
	}

	@Test
	void propertyExpandResolvesScopedVariables() {
		Project p = run("expand");
		assertEquals("/node/was/logs/server1/SystemOut.log", p.getProperty("systemout"));
		assertNull(p.getProperty("undefined"));
	}

	@Test
	void inputDialogOnConsoleRecordsAnswersThatSilentModeReplays() throws Exception {
		InputStream in = System.in;
		try {
			work.mkdirs();
			new File(work, "responses.txt").delete();
			String responses = new File(work, "responses.txt").getPath();
			// an empty answer and "9" are no item of the list and are asked again: only the answer
			// taken is recorded
			System.setIn(new ByteArrayInputStream("alice\n\n9\nFine\n1\n".getBytes()));
			Project p = run("dialog-task", "commentedFile", responses);
			assertEquals("alice", p.getProperty("dialog.user"));
			assertEquals("fine", p.getProperty("dialog.level"));
			assertEquals("ok", p.getProperty("dialog.action"));
			assertTrue(read("responses.txt").contains("# User name<admin>:\nReadField=alice\n"));
			assertFalse(read("responses.txt").contains("=9\n"), read("responses.txt"));

			p = run("dialog-task", "slientScriptMode", "true", "silentResponseFile", responses);
			assertEquals("alice", p.getProperty("dialog.user"));
			assertEquals("fine", p.getProperty("dialog.level"));

			// "9" is no item of the list and is asked again; 2 is Skip: no field value is stored
			System.setIn(new ByteArrayInputStream("\n9\n1\n2\n".getBytes()));
			p = run("dialog-task");
			assertNull(p.getProperty("dialog.user"));
			assertEquals("skip", p.getProperty("dialog.action"));

			// 3 is Cancel, confirmed with 1
			System.setIn(new ByteArrayInputStream("bob\n1\n3\n1\n".getBytes()));
			BuildException e = assertThrows(BuildException.class, () -> run("dialog-task"));
			assertTrue(e.getMessage().contains("Aborted by User"));

			// a collection stopped elsewhere (stopAnt) fails the dialog before it asks anything
			e = assertThrows(BuildException.class, () -> run("dialog-task", "stopAnt", "true"));
			assertTrue(e.getMessage().contains("Aborted by User"), e.getMessage());
		} finally {
			System.setIn(in);
		}
	}

	@Test
	void inputDialogInSwing() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Thread clicker = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++) {
					Thread.sleep(100);
					for (Window w : Window.getWindows()) {
						AbstractButton ok = w.isShowing() ? button(w, "OK") : null;
						if (ok != null) {
							SwingUtilities.invokeAndWait(ok::doClick);
							return;
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		clicker.start();
		Project p = run("dialog-task", "useGuiConsole", "true");
		clicker.join();
		assertEquals("admin", p.getProperty("dialog.user"));
		assertEquals("info", p.getProperty("dialog.level"));
		assertEquals("ok", p.getProperty("dialog.action"));
	}

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	void reportAssemblesAnalysisFilesAndFragments() throws Exception {
		run("report");
		String report = read("report/report.html");
		assertTrue(report.contains("<A href=\"http://www.google.com/search?q=WSVR0009E\">WSVR0009E</A><BR>"));
		assertTrue(report.contains("Number of occurrences in the log: 2<BR>"));
		assertTrue(report.contains("<LI>Raise the pool size</LI>"));
		assertTrue(report.contains("<LI>Raise the heap size</LI>"));
		assertTrue(report.contains("<H3>Collected files</H3>"));
		assertTrue(report.contains("<A href=\"fragment_2_link.html\">Configuration details</a>"));
		assertFalse(report.contains("Empty section"));
		assertTrue(new File(work, "report/fragment_2_link.html").exists());
		String logRecords = read("tmp/autopd/analysis_report/logrecords-" + AnalyzeFiles_V2.getTimestamp() + ".html");
		assertTrue(logRecords.contains("<a name=\"0\">[10:05] WSVR0009E Error &lt;start&gt;"));
	}

	@Test
	void ihsConfigListsIncludesMimeTypesAccessAndPluginFiles() {
		Project p = run("ihs");
		String conf = new File(work, "ihs/conf").getPath();
		assertEquals(conf + "/extra/a.conf\"1>" + conf + "/extra/b.conf\"1>" + conf + "/nested.conf\"2", p.getProperty("ihs.includes"));
		assertEquals(new File(work, "ihs").getPath() + "/conf/mime.types", p.getProperty("ihs.mimetypes"));
		assertEquals(new File(work, "ihs/htdocs/private/.htaccess").getPath(), p.getProperty("ihs.accessfiles"));
		String plugins = new File(work, "ihs/plugins").getPath();
		assertEquals(plugins + "/second-cfg.xml\"1>" + plugins + "/plugin-cfg.xml\"2", p.getProperty("ihs.plugins"));
	}

	@Test
	void tasksReportUnreadableInput() {
		Project p = new Project();
		p.init();
		ResourceToCanonicalPath canonical = new ResourceToCanonicalPath();
		canonical.setProject(p);
		canonical.init();
		canonical.setFilePath("bad\u0000path");
		canonical.setOutputproperty("canonical");
		canonical.execute();
		assertEquals("bad\u0000path", p.getProperty("canonical"));
		assertTrue(p.getProperty("rational.custom.task.default.error").contains("IOException"));

		ProcessIHSConfig ihs = new ProcessIHSConfig();
		ihs.setProject(p);
		ihs.setInputFile(new File(work, "no-such-httpd.conf").getPath());
		ihs.setRoot(work.getPath());
		ihs.setOs("unix");
		ihs.setOutputProperty("includes");
		assertThrows(BuildException.class, ihs::execute);
		assertNull(p.getProperty("includes"));

		AssembleAnalysisReport_V2 report = new AssembleAnalysisReport_V2();
		report.setProject(p);
		report.setAutopdreport(new File(work, "no-such-dir/report.html").getPath());
		report.execute();
		assertFalse(new File(work, "no-such-dir").exists());
	}
}
