/*
 * Tests three helpers against real files and strings. DocumentModifier_V2 reads and rewrites XML
 * through dotted element paths, XMLUtils_V2 writes a document while keeping a .bak copy, and
 * HyperLinkTextUtils turns anchor markup into tokens, labels and wrapped lines.
 */
package com.ibm.autopd.utils.sharedelements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.autopd.utils.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Path-based edits of XML files, writes with backup and restore, and hyperlink label tokens.
 */
public class XmlHelpersTest {

	@Test
	void documentModifierReadsAndEditsElementsByPath(@TempDir Path dir) throws Exception {
		Path xml = dir.resolve("log4j.xml");
		Files.writeString(xml, """
				<log4j:configuration xmlns:log4j="http://jakarta.apache.org/log4j/">
				  <appender name="SYSTEM"><param name="File" value="system.log"/><param name="Size" value="10"/></appender>
				  <appender name="L2"><param name="File" value="l2.log">text</param></appender>
				</log4j:configuration>""");
		DocumentModifier_V2 dm = new DocumentModifier_V2(xml.toString());
		// Path steps are element names joined by dots, each with an optional (attribute=value)
		// filter. This lookup expects the filter name and value to match regardless of case, so
		// name=l2 finds the L2 appender.
		assertEquals("l2.log", dm.getAttributeValue("log4j:configuration.appender(name=l2).param(name=file)", "value"));
		// ELEMENT**TEXT in place of an attribute name asks for the element's text.
		assertEquals("text", dm.getAttributeValue("log4j:configuration.appender(name=L2).param(name=File)", "ELEMENT**TEXT"));
		Vector attributes = new Vector();
		attributes.add("name");
		attributes.add("value");
		// With the flag false, each matching param becomes (name=...#value=...) in the order of
		// the attribute Vector, and the params are joined by !!.
		assertEquals("(name=File#value=system.log)!!(name=Size#value=10)",
				dm.getMultipleAttributes("log4j:configuration.appender(name=SYSTEM).param", attributes, "!!", false));
		// With the flag true only the values come back, joined by #. A filter may combine
		// conditions with #.
		assertEquals("Size#10", dm.getMultipleAttributes("log4j:configuration.appender(name=SYSTEM).param(name=size#value=10)", attributes, "!!", true));

		dm.setAttributeValue("log4j:configuration.appender(name=SYSTEM).param(name=Size)", "value", "20");
		// A fresh instance rereads the file, showing the change reached disk.
		assertEquals("20", new DocumentModifier_V2(xml.toString())
				.getAttributeValue("log4j:configuration.appender(name=SYSTEM).param(name=Size)", "value"));
	}

	@Test
	void writeDocumentToFileKeepsABackupAndRestoresItOnFailure(@TempDir Path dir) throws Exception {
		File file = dir.resolve("a.xml").toFile();
		Files.writeString(file.toPath(), "<a><b/></a>");
		XMLUtils_V2.writeDocumentToFile(file, XMLUtils.getDocumentFromFile(dir.resolve("a.xml").toString()));
		// The .bak copy keeps the previous bytes exactly; the rewritten file is only checked with
		// contains because serialization may reformat it.
		assertEquals("<a><b/></a>", Files.readString(new File(file.getPath() + ".bak").toPath()));
		assertTrue(Files.readString(file.toPath()).contains("<b/>"));

		Files.writeString(file.toPath(), "<c/>");
		// A null document makes the write fail, and the file must then hold its prior content
		// again.
		XMLUtils_V2.writeDocumentToFile(file.getPath(), null);
		assertEquals("<c/>", Files.readString(file.toPath()));
	}

	@Test
	void hyperLinkTextSplitsAnchorsAndBreaksLines() {
		String text = "For more information, look <A href=\"http://www.vendor.example/a.html\">here</a> first and then <a href='http://www.vendor.example/b.html'>there</a>";
		Vector tokens = HyperLinkTextUtils.getHyperLinkTextTokens(text);
		// The tokens are text, link, text, link; the uppercase A tag and the single-quoted href
		// are both recognised.
		assertEquals(4, tokens.size());
		HyperLinkTextToken link = (HyperLinkTextToken) tokens.get(3);
		assertEquals(HyperLinkTextToken.HYPERLINK, link.getType());
		assertEquals("http://www.vendor.example/b.html", link.getLink());
		assertEquals("For more information, look here (http://www.vendor.example/a.html) first and then there (http://www.vendor.example/b.html)",
				HyperLinkTextUtils.generateLabel(tokens));
		String ui = HyperLinkTextUtils.generateUILabel(tokens);
		assertEquals("For more information, look here first and then there", ui);

		Vector lines = HyperLinkTextUtils.breakLabel(ui, 40);
		assertEquals(2, lines.size());
		HyperLinkBreakObject second = (HyperLinkBreakObject) lines.get(1);
		assertEquals("and then there", second.getText());
		// At width 40 the first line is the 37 characters up to first; the space at index 37 is
		// the break, so the second line starts at 38.
		assertEquals(38, second.getStart());
		Vector sub = HyperLinkTextUtils.getHyperLinkTextSubTokens(tokens, second.getStart(), second.getEnd());
		HyperLinkTextToken last = (HyperLinkTextToken) sub.lastElement();
		assertEquals("there", last.getText());
		assertEquals(HyperLinkTextToken.HYPERLINK, last.getType());
	}
}
