/*
 * Parses XML logs with a SAX handler that applies an xmlDelimiter rule to each log record.
 * Matching records end up in a FileAnalysisOutput_V2 under the rule's outputName, with a map from
 * each group's displayName to its value. Two tests drive the handler directly on in-memory logs. A
 * third runs a whole PortalInfoCollector over a log directory and reads the HTML report it writes.
 */
package com.ibm.autopd.xmldoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.autopd.extract.FileSetInfo;
import com.ibm.autopd.extract.PortalInfoCollector;
import com.ibm.autopd.extract.sharedelements.FileAnalysisOutput_V2;
import com.ibm.autopd.extract.sharedelements.LogInfoExtractor_V2;
import com.ibm.autopd.extract.sharedelements.MatchedInfo_V2;
import com.ibm.autopd.utils.XMLUtils;
import com.ibm.autopd.xmldoc.sharedelements.AutoPDSAXHandler_V2;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Vector;

import org.apache.xerces.parsers.SAXParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Log records of event histories and CommonBaseEvent logs matched against xmlDelimiter rules.
 */
public class LogRecordMatchingTest {
	/**
	 * The expected results show that each top-level atom must hold for a record. The xmlOr passes
	 * when either of its two atoms holds.
	 */
	static final String EVENT_DELIMITER = """
			<xmlDelimiter id="eh" documentXsd="event-history.xsd">
			  <xmlLogRecord elementType="update-event" level="1"/>
			  <xmlMatch matchAll="false">
			    <xmlStringAtom xmlTarget="updateEventResult">failed</xmlStringAtom>
			    <xmlStringAtom xmlTarget="updateAction" negated="true">uninstall</xmlStringAtom>
			    <xmlOr>
			      <xmlStringAtom xmlTarget="updateType">efix</xmlStringAtom>
			      <xmlNumericAtom xmlTarget="updateEventId" comparisonOperator="greaterThan">100</xmlNumericAtom>
			    </xmlOr>
			  </xmlMatch>
			  <xmlGroups>
			    <formatref formatName="table" outputName="failedUpdates"/>
			    <xmlGroup xmlTarget="updateEventId" displayName="Id"/>
			    <xmlGroup xmlTarget="updateEventResult" displayName="Result"/>
			    <xmlGroup xmlTarget="entireUpdateEvent" displayName="Event"/>
			  </xmlGroups>
			</xmlDelimiter>""";
	/**
	 * Traced against the rule, id 7 (efix) and id 200 (over 100) match. Id 50 fails the xmlOr, 300
	 * did not fail, and 400 is an uninstall.
	 */
	static final String EVENT_LOG = """
			<event-history>
			  <update-event id="7" action="install &amp; restart" update-type="efix" start-time-stamp="10:00" result="failed"/>
			  <update-event id="200" action="install" update-type="fixpack" start-time-stamp="10:10" result="failed"/>
			  <update-event id="50" action="install" update-type="fixpack" start-time-stamp="10:20" result="failed"/>
			  <update-event id="300" action="install" update-type="efix" start-time-stamp="10:30" result="succeeded"/>
			  <update-event id="400" action="uninstall" update-type="efix" start-time-stamp="10:40" result="failed"/>
			</event-history>""";

	/**
	 * XMLUtils reads from a file, so the delimiter text is first written to a temp file.
	 */
	static Element element(String xml) throws Exception {
		Path f = Files.createTempFile("delimiter", ".xml");
		Files.writeString(f, xml);
		return XMLUtils.getDocumentFromFile(f.toFile()).getDocumentElement();
	}

	/**
	 * The handler hands each matching record to a LogInfoExtractor_V2, which fills output.
	 * Contents are keyed by outputName and hold a Vector of MatchedInfo_V2 in log order. With no
	 * match there is no entry, so an empty Vector stands in.
	 */
	static Vector parse(String delimiter, String log) throws Exception {
		XMLDelimiterInfo xdi = new XMLDelimiterInfo(element(delimiter));
		FileAnalysisOutput_V2 output = new FileAnalysisOutput_V2();
		SAXParser parser = new SAXParser();
		AutoPDSAXHandler_V2 handler = new AutoPDSAXHandler_V2(new LogInfoExtractor_V2(output), xdi);
		parser.setContentHandler(handler);
		parser.parse(new InputSource(new StringReader(log)));
		// The formatName of the formatref is recorded for the same outputName.
		assertEquals("table", output.getFormatName(xdi.getGroupsInfo().getOutputName()));
		Vector v = (Vector) output.getContents().get(xdi.getGroupsInfo().getOutputName());
		return v == null ? new Vector() : v;
	}

	static Map groups(Vector matches, int i) {
		return ((MatchedInfo_V2) matches.get(i)).getGroups();
	}

	@Test
	void eventHistoryRecordsPassAllRulesOrNone() throws Exception {
		Vector matches = parse(EVENT_DELIMITER, EVENT_LOG);
		assertEquals(2, matches.size());
		assertEquals("7", groups(matches, 0).get("Id"));
		assertEquals("failed", groups(matches, 0).get("Result"));
		assertEquals("200", groups(matches, 1).get("Id"));
		String event = (String) groups(matches, 0).get("Event");
		// The entireUpdateEvent group holds the whole element as escaped markup, so < and quotes
		// appear as entities.
		assertTrue(event.startsWith("&lt;update-event ") && event.contains(" id=&quot;7&quot;"), event);
	}

	@Test
	void commonBaseEventsMatchBySeverity() throws Exception {
		String delimiter = """
				<xmlDelimiter id="cbe">
				  <xmlLogRecord elementType="CommonBaseEvent"/>
				  <xmlMatch><xmlNumericAtom xmlTarget="cbeSeverity" comparisonOperator="greaterThanOrEqualTo">50</xmlNumericAtom></xmlMatch>
				  <xmlGroups>
				    <formatref formatName="table" outputName="errors"/>
				    <xmlGroup xmlTarget="cbeMsgId" displayName="Message"/>
				    <xmlGroup xmlTarget="cbeSituationCategory" displayName="Situation"/>
				    <xmlGroup xmlTarget="cbeTimestamp" displayName="Time"/>
				  </xmlGroups>
				</xmlDelimiter>""";
		String log = """
				<CommonBaseEvents xmlns="http://www.ibm.com/AC/commonbaseevent1_0_1">
				  <CommonBaseEvent creationTime="2007-07-25T10:00:00" severity="50">
				    <msgDataElement><msgId>WSVR0009E</msgId></msgDataElement>
				    <situation categoryName="StartSituation"/>
				  </CommonBaseEvent>
				  <CommonBaseEvent creationTime="2007-07-25T10:01:00" severity="10">
				    <msgDataElement><msgId>WSVR0001I</msgId></msgDataElement>
				    <situation categoryName="ReportSituation"/>
				  </CommonBaseEvent>
				</CommonBaseEvents>""";
		Vector matches = parse(delimiter, log);
		// The comparison includes its bound: severity 50 matches, severity 10 does not.
		assertEquals(1, matches.size());
		// Values come from nested content: the msgId text, the situation's categoryName and
		// creationTime.
		assertEquals("WSVR0009E", groups(matches, 0).get("Message"));
		assertEquals("StartSituation", groups(matches, 0).get("Situation"));
		assertEquals("2007-07-25T10:00:00", groups(matches, 0).get("Time"));
	}

	@Test
	void olderEventHistorySupportFeedsThePortalReport(@TempDir Path dir) throws Exception {
		Path patterns = dir.resolve("patterns.xml");
		// The rule file wraps the delimiter in a root element.
		Files.writeString(patterns, "<patterns>" + EVENT_DELIMITER + "</patterns>");
		Files.createDirectory(dir.resolve("logs"));
		Files.writeString(dir.resolve("logs/event.history.xml"), EVENT_LOG);
		File report = dir.resolve("report.html").toFile();
		PortalInfoCollector collector = new PortalInfoCollector("Update problem", patterns.toString(), null,
				report.getPath(), "Server", "6.1");
		FileSetInfo fileSet = new FileSetInfo();
		fileSet.setFileSetName("xmllog");
		// The file set points the collector at the logs directory holding event.history.xml.
		fileSet.setProperty(FileSetInfo.FILESET_DIR, dir.resolve("logs").toString());
		fileSet.setProperty(FileSetInfo.FILTER_BY_LATEST_TIME, "true");
		collector.setFileSetInfo("xmllog", fileSet);
		collector.generateOutput();
		String html = Files.readString(report.toPath());
		assertTrue(html.contains("<H3>failedUpdates</H3>"));
		// The report writes each group as a cell of the form displayName: value.
		assertTrue(html.contains("<TD>Id: 7</TD><TD>Result: failed</TD>"));
		assertTrue(html.contains("<TD>Id: 200</TD>"));
		// The trailing < keeps the check from matching a longer id that starts with 50.
		assertFalse(html.contains("Id: 50<"));
	}
}
