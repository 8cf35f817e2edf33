/*
 * Stand-in for the SCM server's UnifiedProcessDescriptionUtil (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.process;

import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.w3c.dom.Document;

/** Builds and writes the XML documents that describe advisor problems. */
public class UnifiedProcessDescriptionUtil {

    private UnifiedProcessDescriptionUtil() {
    }

    public static Document createXmlDoc() throws TeamRepositoryException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public static String serializeDoc(Document doc) throws TeamRepositoryException {
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new TeamRepositoryException(e);
        }
    }
}
