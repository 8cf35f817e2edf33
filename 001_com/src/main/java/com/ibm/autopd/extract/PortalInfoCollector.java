/*
 * Builds an HTML report from XML logs. generateOutput reads every xmlDelimiter element of the
 * pattern file, then goes through each file set in the order it was first registered and parses
 * each of its files. It passes every log record element of each delimiter's element type to
 * EventHistorySupport, and all of them share one FileAnalysisOutput. writeReport then turns that
 * output into one table per output name. Set the name, version and file sets before calling
 * generateOutput, because they are read only there.
 */
package com.ibm.autopd.extract;

import com.ibm.autopd.utils.XMLUtils;
import com.ibm.autopd.xmldoc.EventHistorySupport;
import com.ibm.autopd.xmldoc.XMLDelimiterInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Matches the XML log files of its file sets against the xmlDelimiter definitions of a pattern
 * file and writes the matched groups as an HTML report.
 */
public class PortalInfoCollector {
	private final String problemName;
	private final String patternFileName;
	private final String htmlReportFileName;
	private final String productName;
	private final String version;
	private String levelReport;
	private String autoPDName;
	private String autoPDVersion;
	/**
	 * Maps a file set name to its FileSetInfo. Registering the same name again replaces its
	 * settings but keeps the name's first position in iteration order.
	 */
	private final Map fileSets = new LinkedHashMap();

	public PortalInfoCollector(String problemName, String patternFileName, String levelReportOutput,
			String htmlReportFileName, String productName, String version) {
		this.problemName = problemName;
		this.patternFileName = patternFileName;
		this.levelReport = levelReportOutput;
		this.htmlReportFileName = htmlReportFileName;
		this.productName = productName;
		this.version = version;
	}

	public void setLevelReport(String levelReport) { this.levelReport = levelReport; }
	public void setAutoPDName(String autoPDName) { this.autoPDName = autoPDName; }
	public void setAutoPDVersion(String autoPDVersion) { this.autoPDVersion = autoPDVersion; }

	public void setFileSetInfo(String name, FileSetInfo info) {
		fileSets.put(name, info);
	}

	public String getCurrentTimeStamp() {
		return new Date().toString();
	}

	public void generateOutput() throws Exception {
		NodeList delimiters = XMLUtils.getDocumentFromFile(patternFileName).getElementsByTagName("xmlDelimiter");
		FileAnalysisOutput output = new FileAnalysisOutput();
		for (Iterator it = fileSets.values().iterator(); it.hasNext();) {
			FileSetInfo fileSet = (FileSetInfo) it.next();
			Vector files = getFiles(fileSet);
			for (int f = 0; f < files.size(); f++) {
				Document log = XMLUtils.getDocumentFromFile((File) files.get(f));
				// A file for which no document comes back is skipped rather than ending the whole
				// run.
				if (log == null)
					continue;
				for (int d = 0; d < delimiters.getLength(); d++) {
					XMLDelimiterInfo info = new XMLDelimiterInfo((Element) delimiters.item(d));
					// Records are found by element name anywhere in the log, in document order.
					NodeList records = log.getElementsByTagName(info.getLogRecordElementType());
					for (int r = 0; r < records.getLength(); r++)
						EventHistorySupport.setEventHistoryMatchedInfo(info, (Element) records.item(r), null, output);
				}
			}
		}
		writeReport(output);
	}

	private Vector getFiles(FileSetInfo fileSet) {
		Vector files = new Vector();
		// listFiles gives null when the path does not exist or is not a directory, and that case
		// returns an empty list.
		File[] list = new File(fileSet.getProperty(FileSetInfo.FILESET_DIR)).listFiles();
		if (list == null)
			return files;
		File latest = null;
		for (int i = 0; i < list.length; i++) {
			if (!list[i].isFile())
				continue;
			files.add(list[i]);
			// The strict comparison keeps the first file seen among equal times. With a at 100, b
			// at 200 and c at 200, latest ends as b.
			if (latest == null || list[i].lastModified() > latest.lastModified())
				latest = list[i];
		}
		// Only the text true, in any letter case, turns the filter on. A set with no regular files
		// leaves latest null and the list empty.
		if ("true".equalsIgnoreCase(fileSet.getProperty(FileSetInfo.FILTER_BY_LATEST_TIME)) && latest != null) {
			files.clear();
			files.add(latest);
		}
		return files;
	}

	private void writeReport(FileAnalysisOutput output) throws Exception {
		PrintWriter html = new PrintWriter(new FileOutputStream(htmlReportFileName));
		html.println("<HTML><HEAD><TITLE>" + problemName + "</TITLE></HEAD><BODY>");
		html.println("<H1>" + problemName + "</H1>");
		html.println("Product: " + productName + " " + version + "<BR>");
		html.println("Tool: " + autoPDName + " " + autoPDVersion + "<BR>");
		html.println("Report at date and time: " + getCurrentTimeStamp() + "<BR>");
		// Outputs appear in the order their first record was added. Each MatchedInfo becomes one
		// row with a "name: value" cell per group, so rows in one table can have different cell
		// counts.
		for (Iterator it = output.getContents().entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			html.println("<H3>" + entry.getKey() + "</H3>");
			html.println("<TABLE BORDER=\"1\">");
			Vector matches = (Vector) entry.getValue();
			for (int i = 0; i < matches.size(); i++) {
				Map groups = ((MatchedInfo) matches.get(i)).getGroups();
				html.print("<TR>");
				for (Iterator g = groups.entrySet().iterator(); g.hasNext();) {
					Map.Entry group = (Map.Entry) g.next();
					html.print("<TD>" + group.getKey() + ": " + group.getValue() + "</TD>");
				}
				html.println("</TR>");
			}
			html.println("</TABLE>");
		}
		html.println("</BODY></HTML>");
		html.close();
	}
}
