package com.ibm.autopd.extract.sharedelements;

import com.ibm.autopd.xmldoc.XMLDelimiterInfo;
import com.ibm.autopd.xmldoc.sharedelements.CBESupport_V2;
import com.ibm.autopd.xmldoc.sharedelements.EventHistorySupport_V2;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Takes the XML text of one log record and matches it, as a CommonBaseEvent or an event history
 * record according to the delimiter's element type, into the file analysis output.
 */
public class LogInfoExtractor_V2 {
	private final FileAnalysisOutput_V2 output;

	public LogInfoExtractor_V2(FileAnalysisOutput_V2 output) {
		this.output = output;
	}

	public void processLogRec(XMLDelimiterInfo xdi, String logRec) throws Exception {
		// A fresh parser per record; logRec must be one well-formed XML document, or parse throws.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element record = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(logRec))).getDocumentElement();
		// Any other element type is treated as an event history record and also gets the delimiter
		// id; CommonBaseEvent records get null.
		if ("CommonBaseEvent".equals(xdi.getLogRecordElementType()))
			CBESupport_V2.setCBEMatchedInfo(xdi, record, null, output);
		else
			EventHistorySupport_V2.setEventHistoryMatchedInfo(xdi, record, xdi.getId(), output);
	}
}
