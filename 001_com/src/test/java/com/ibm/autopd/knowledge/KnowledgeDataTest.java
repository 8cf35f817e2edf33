/*
 * Writes small XML inputs into a temporary directory and feeds log record lines to the search, ad
 * hoc and LTA symptom data classes, checking the DOM elements they return. The LTA case first
 * parses a symptom catalog with the extractor as SAX handler, then loads its output. A null from
 * processRecord means the record produced no new element.
 */
package com.ibm.autopd.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.autopd.knowledge.devtime.LtaSymptomExtractor;
import com.ibm.autopd.utils.XMLUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Search, ad hoc and LTA symptom data matched against log records.
 */
public class KnowledgeDataTest {
	@TempDir
	Path dir;

	/**
	 * Each call gives a fresh, empty document for processRecord to create elements in.
	 */
	Document doc() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	String write(String name, String text) throws Exception {
		Path f = dir.resolve(name);
		Files.writeString(f, text);
		return f.toString();
	}

	@Test
	void searchDataBuildsOneUrlInfoPerKeyAndCountsRepeats() throws Exception {
		String spec = write("search.xml", """
				<searchUrlSpecifications>
				  <searchUrlSpecification hostName="search.vendor.example" hostPage="search.wss" presentationString="Vendor search">
				    <trailingTerm termType="q" termValue="!!SearchString!!"/>
				    <trailingTerm termType="lang" termValue="en"/>
				  </searchUrlSpecification>
				</searchUrlSpecifications>""");
		// The first regex captures the timestamp and the second the search key; the spec's
		// "!!SearchString!!" term value is replaced by that key.
		AutoPDSearchData data = new AutoPDSearchData("\\[(\\d\\d:\\d\\d)\\]", "([A-Z]{4}\\d{4}[EW])", "[EW]:", spec);
		Document doc = doc();
		Element info = data.processRecord("[10:01] WSVR0009E: Error starting", doc);
		doc.appendChild(info);
		assertEquals("WSVR0009E", info.getAttribute("searchKey"));
		assertEquals("10:01", info.getAttribute("firstTimestamp"));
		Element url = (Element) info.getElementsByTagName("url").item(0);
		// The terms follow host and page in spec order as name=value pairs: q=WSVR0009E, then
		// lang=en.
		assertEquals("http://search.vendor.example/search.wss?q=WSVR0009E&lang=en", url.getAttribute("urlString"));
		assertEquals("Vendor search", url.getAttribute("presentationString"));

		// The same key again returns null but updates the first element: repetitions becomes 2,
		// and lastTimestamp and logRecord take the new record's values.
		assertNull(data.processRecord("[10:05] WSVR0009E: Error again", doc));
		assertEquals("2", info.getAttribute("repetitions"));
		assertEquals("10:05", info.getAttribute("lastTimestamp"));
		assertEquals("[10:05] WSVR0009E: Error again", info.getAttribute("logRecord"));
		// WSVR0001I ends in I, not E or W, so it does not fit the key regex and gives nothing.
		assertNull(data.processRecord("[10:06] WSVR0001I started", doc));
	}

	@Test
	void adHocSymptomsOfTheNamedLogGiveRecommendations() throws Exception {
		String symptoms = write("adhoc.xml", """
				<AdHocSymptoms>
				  <SymptomsForLog log="SystemOut.log">
				    <Symptom><LogRecPattern>J2CA0045E</LogRecPattern><Recommendation>Raise the pool size</Recommendation></Symptom>
				  </SymptomsForLog>
				  <SymptomsForLog log="SystemErr.log">
				    <Symptom><LogRecPattern>OutOfMemoryError</LogRecPattern><Recommendation>Raise the heap</Recommendation><Recommendation>Look for leaks</Recommendation></Symptom>
				  </SymptomsForLog>
				</AdHocSymptoms>""");
		// Only the SymptomsForLog block whose log attribute equals the third argument is used.
		AutoPDAdHocSymptomData data = new AutoPDAdHocSymptomData("\\d\\d:\\d\\d", symptoms, "SystemErr.log");
		Document doc = doc();
		// J2CA0045E is a symptom only of SystemOut.log, so with SystemErr.log chosen it yields
		// null.
		assertNull(data.processRecord("[10:01] J2CA0045E no connection", doc));
		Element info = data.processRecord("[10:02] java.lang.OutOfMemoryError", doc);
		assertEquals("10:02", info.getAttribute("timestamp"));
		NodeList recs = info.getElementsByTagName("recommendation");
		// Both recommendations of the matching symptom are listed, in file order.
		assertEquals(2, recs.getLength());
		assertEquals("Look for leaks", recs.item(1).getTextContent());
	}

	@Test
	void ltaSymptomsExtractedFromAnLtaFileMatchRecords() throws Exception {
		String lta = write("lta.xml", """
				<symptomCatalog>
				  <symptomDefinition><uuid>d1</uuid><rule>#r1</rule><effect>#e1</effect></symptomDefinition>
				  <symptomDefinition><uuid>d2</uuid><rule>#r2</rule><effect>#e2</effect></symptomDefinition>
				  <symptomDefinition><uuid>d3</uuid><rule>#r3</rule><effect>#e3</effect></symptomDefinition>
				  <symptomRule><uuid>r1</uuid><xpathExpression>&gt;/CommonBaseEvent[ contains(@msg,'WSVR0009E')]</xpathExpression></symptomRule>
				  <symptomRule><uuid>r2</uuid><xpathExpression>(contains(@msg,'J2CA0045E')) and (contains(@msg,'pool'))</xpathExpression></symptomRule>
				  <symptomRule><uuid>r3</uuid><xpathExpression>(contains(@msg,'OutOfMemoryError')) or (contains(@msg,'heap space'))</xpathExpression></symptomRule>
				  <symptomEffect><uuid>e1</uuid><message>Check the start log.</message></symptomEffect>
				  <symptomEffect><uuid>e2</uuid><message>Raise the pool size. Contributed by Support</message></symptomEffect>
				  <symptomEffect><uuid>e3</uuid><message>Raise the heap size.</message></symptomEffect>
				</symptomCatalog>""");
		String out = dir.resolve("lta-symptoms.xml").toString();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// The extractor's output ties each rule's log record patterns to the message of the effect
		// its definition refers to.
		factory.newSAXParser().parse(lta, new LtaSymptomExtractor("Server", "SSEQTP", "6.1", out));

		NodeList patterns = XMLUtils.getDocumentFromFile(out).getElementsByTagName("LogRecPattern");
		// Three rules give four patterns: r1's CommonBaseEvent wrapper is reduced to the contains
		// literal, r2's "and" joins its literals with ".*", and r3's "or" splits into two
		// patterns.
		assertEquals(4, patterns.getLength());
		assertEquals("WSVR0009E", patterns.item(0).getTextContent());
		assertEquals("J2CA0045E.*pool.*", patterns.item(1).getTextContent());
		assertEquals("OutOfMemoryError", patterns.item(2).getTextContent());
		// The second pattern of the "or" rule gets the rule uuid with the suffix "_2".
		assertEquals("r3_2", ((Element) patterns.item(3)).getAttribute("uuid"));
		assertEquals("heap space", patterns.item(3).getTextContent());

		AutoPDLTASymptomData data = new AutoPDLTASymptomData("\\d\\d:\\d\\d", out);
		Document doc = doc();
		Element info = data.processRecord("[10:03] J2CA0045E: pool exhausted", doc);
		// "Contributed by Support" is cut from the effect message, leaving its trailing space.
		assertEquals("Raise the pool size. ", info.getElementsByTagName("recommendation").item(0).getTextContent());
		// This matches through r3's second pattern, "heap space", and still gets e3's
		// recommendation.
		info = data.processRecord("[10:04] Java heap space", doc);
		assertEquals("10:04", info.getAttribute("timestamp"));
		assertEquals("Raise the heap size.", info.getElementsByTagName("recommendation").item(0).getTextContent());
		assertNull(data.processRecord("[10:05] all fine", doc));
	}
}
