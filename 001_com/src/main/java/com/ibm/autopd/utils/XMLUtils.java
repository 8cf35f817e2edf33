package com.ibm.autopd.utils;

import com.ibm.autopd.shared.core.SharedLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads, writes, encodes, backs up and restores XML files.
 */
public class XMLUtils {
	private static final String BACKUP_SUFFIX = ".bak";

	/** Parses the file (namespace aware); returns null when it cannot be read or parsed. */
	public static Document getDocumentFromFile(File file) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Namespace aware, so elements keep their namespace URI and local name.
			return dbf.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			// Any failure is logged with the path and becomes null, so callers must check the
			// result.
			SharedLogger.logger.logp(Level.SEVERE, XMLUtils.class.getName(), "getDocumentFromFile", file.getPath(), e);
			return null;
		}
	}

	public static Document getDocumentFromFile(String fileName) {
		return getDocumentFromFile(new File(fileName));
	}

	/** Writes the node as indented XML to the writer. */
	public static void writeDocument(Writer writer, Node doc) throws Exception {
		// Caught here with a plain message instead of failing inside the transformer.
		if (doc == null)
			throw new IllegalArgumentException("no document to write");
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// Only indentation is set; the declaration and encoding keep the transformer's defaults.
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(writer));
		// Flushed but not closed; the caller owns the writer.
		writer.flush();
	}

	public static void writeDocumentToFile(String outFileName, Document doc) {
		try {
			// Closed in finally even when writing fails. Every failure, including failure to open,
			// is only logged, so the caller sees no exception.
			FileWriter writer = new FileWriter(outFileName);
			try {
				writeDocument(writer, doc);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			SharedLogger.logger.logp(Level.SEVERE, XMLUtils.class.getName(), "writeDocumentToFile", outFileName, e);
		}
	}

	/** Returns the element as XML text with its markup escaped, so it can be shown in a report. */
	public static String encodeXML(Element element) throws Exception {
		StringWriter sw = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// No declaration, so the escaped text shows only the element.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(element), new StreamResult(sw));
		// Example: an element a with attribute x="1" comes back as &lt;a x=&quot;1&quot;/&gt;.
		return escape(sw.toString());
	}

	/** Returns the text with its markup characters escaped, so it can stand in XML text or a quoted attribute. */
	public static String escape(String xml) {
		StringBuffer sb = new StringBuffer(xml.length());
		for (int i = 0; i < xml.length(); i++) {
			char c = xml.charAt(i);
			// Each character is handled once, so an existing "&amp;" becomes "&amp;amp;".
			// Apostrophes are left as they are. Example: a<b & c gives a&lt;b &amp; c.
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Copies an existing file to file.bak; a missing file leaves no backup. */
	public static void backupXMLFile(File file) {
		try {
			// An older backup is replaced, so only the latest copy is kept.
			if (file.exists())
				Files.copy(file.toPath(), backupOf(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			SharedLogger.logger.logp(Level.SEVERE, XMLUtils.class.getName(), "backupXMLFile", file.getPath(), e);
		}
	}

	/** Puts file.bak back in place of the file, if a backup exists. */
	public static void restoreXMLFile(File file) {
		try {
			// Copied rather than moved, so the backup stays for a later restore.
			if (backupOf(file).exists())
				Files.copy(backupOf(file).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			SharedLogger.logger.logp(Level.SEVERE, XMLUtils.class.getName(), "restoreXMLFile", file.getPath(), e);
		}
	}

	private static File backupOf(File file) {
		// Example: conf/server.xml is backed up to conf/server.xml.bak in the same folder.
		return new File(file.getPath() + BACKUP_SUFFIX);
	}
}
