/*
 * Builds a five-entry zip and an instruction file with three categories, runs the processor, then
 * reads the index back to check which entry names each category lists and which attributes they
 * carry.
 */
package com.ibm.autopd.index.sharedelements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.autopd.utils.XMLUtils;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The archive index of a zip, built from archive index instructions.
 */
public class ZipFileProcessorTest {

	@Test
	void indexListsMatchingEntriesUnderTheirCategories(@TempDir Path dir) throws Exception {
		Path zip = dir.resolve("collection.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			// The entries are empty because only their names matter: "logs/" is a directory entry
			// and README matches no pattern, so neither should be indexed.
			for (String name : new String[] {"logs/", "logs/SystemOut.log", "logs/trace.txt", "config/server.xml", "README"}) {
				out.putNextEntry(new ZipEntry(name));
				out.closeEntry();
			}
		}
		Path instructions = dir.resolve("instructions.xml");
		Files.writeString(instructions, """
				<archiveIndex>
				  <fileList category="Logs">
				    <file fileName="*.log" fileDescription="Server log" fileTags="log,server"/>
				    <file fileName="logs/*.txt" fileDescription="Trace" fileTags=""/>
				  </fileList>
				  <fileList category="config"><file fileName="*.xml" fileDescription="Configuration"/></fileList>
				  <fileList category="empty"/>
				</archiveIndex>""");
		Path index = dir.resolve("index.xml");
		new ZipFileProcessor(zip.toString(), instructions.toString(), index.toString()).process();

		Element root = XMLUtils.getDocumentFromFile(index.toFile()).getDocumentElement();
		assertEquals("archiveIndex", root.getTagName());
		NodeList lists = root.getElementsByTagName("fileList");
		// All three categories appear in instruction order, including the empty one.
		assertEquals(3, lists.getLength());
		NodeList logs = ((Element) lists.item(0)).getElementsByTagName("file");
		assertEquals(2, logs.getLength());
		Element log = (Element) logs.item(0);
		assertEquals("logs/SystemOut.log", log.getAttribute("fileName"));
		assertEquals("Server log", log.getAttribute("fileDescription"));
		assertEquals("log,server", log.getAttribute("fileTags"));
		Element trace = (Element) logs.item(1);
		assertEquals("logs/trace.txt", trace.getAttribute("fileName"));
		// The instruction's empty fileTags is not carried over, so the index entry has no fileTags
		// attribute at all.
		assertFalse(trace.hasAttribute("fileTags"));
		NodeList config = ((Element) lists.item(1)).getElementsByTagName("file");
		assertEquals("config/server.xml", ((Element) config.item(0)).getAttribute("fileName"));
		// The empty category still gets its fileList, with no file elements in it.
		assertEquals(0, ((Element) lists.item(2)).getElementsByTagName("file").getLength());
	}
}
