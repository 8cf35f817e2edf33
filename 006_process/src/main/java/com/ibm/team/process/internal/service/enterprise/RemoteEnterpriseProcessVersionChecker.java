/*
 * Exchanges the versions of process data providers between servers: one side serializes every
 * provider's URI and version from ProcessDataProvidersRegistry into a small XML document, and the
 * other side parses that document and compares it with its own registry. Only components known to
 * both sides are compared; a mismatch raises ProcessSharingException with a code telling which
 * side is older, and unparsable XML or a non-numeric differing version raises
 * TeamRepositoryException.
 */
package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.service.ProcessDataProvidersRegistry;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Creates and checks the component version information exchanged when sharing
 * enterprise process, so that a receiver can verify that all the components are understandable.
 *
 */
public class RemoteEnterpriseProcessVersionChecker {

	/**
	 * Builds a components root element with one component child per registered provider, carrying
	 * uri and version attributes in the map's iteration order, and returns it serialized. Builder
	 * and serialization failures become IOException, while a factory that rejects one of the
	 * features fails with RuntimeException.
	 */
	public static String createComponentVersionString() throws IOException {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// External general entities are turned off and secure processing on before any
				// builder is created.
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				docBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
			} catch (ParserConfigurationException e1) {
				throw new RuntimeException(e1);
			}

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.newDocument();

			Element data = document.createElement("components"); //$NON-NLS-1$
			document.appendChild(data);

			Map<String, String> allDataProviderVersions = ProcessDataProvidersRegistry.INSTANCE
					.getAllProcessDataProvidersVersions();
			Set<Entry<String, String>> entries = allDataProviderVersions.entrySet();
			for (Iterator<Entry<String, String>> it = entries.iterator(); it.hasNext();) {
				Entry<String, String> entry = it.next();
				Element component = document.createElement("component"); //$NON-NLS-1$
				component.setAttribute("uri", entry.getKey()); //$NON-NLS-1$
				component.setAttribute("version", entry.getValue()); //$NON-NLS-1$
				data.appendChild(component);
			}

			return AbstractModel.serializeDocument(document);
		} catch (TransformerException e1) {
			throw new IOException(e1.getMessage());
		} catch (ParserConfigurationException e2) {
			throw new IOException(e2.getMessage());
		}
	}

	/**
	 * Checks only components present on both sides: for each locally registered URI that also has
	 * an exported version, assertVersionMatch must pass. Components listed only by the sender, or
	 * only by this server, are skipped, so an empty exported list always passes.
	 */
	public static void assertValidComponents(String arteFacts) throws TeamRepositoryException {
		Map exportedComponents = loadComponentsFromString(arteFacts);
		Map<String, String> currentComponents = ProcessDataProvidersRegistry.INSTANCE
				.getAllProcessDataProvidersVersions();

		Set currentEntries = currentComponents.entrySet();
		Iterator iterator = currentEntries.iterator();
		while (iterator.hasNext()) {
			Map.Entry currentEntry = (Map.Entry) iterator.next();
			Object currentKey = currentEntry.getKey();
			String currentValue = (String) currentEntry.getValue();
			String exportedValue = (String) exportedComponents.get(currentKey);
			if (exportedValue != null) {
				assertVersionMatch(exportedValue, currentValue);
			}
		}
	}

	/**
	 * Parses the UTF-8 bytes and collects every component element anywhere in the document into a
	 * URI to version map; when a URI repeats, the later version wins. Parse, I/O and builder
	 * errors are all wrapped in TeamRepositoryException.
	 */
	private static Map loadComponentsFromString(String arteFacts) throws TeamRepositoryException {
		try {
			Map map = new HashMap();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(arteFacts.getBytes("UTF-8"))); //$NON-NLS-1$
			NodeList components = document.getElementsByTagName("component"); //$NON-NLS-1$
			for (int i = 0; i < components.getLength(); i++) {
				Element component = (Element) components.item(i);
				String componentURI = component.getAttribute("uri"); //$NON-NLS-1$
				if (componentURI == null) {
					throw new TeamRepositoryException("Invalid request: missing uri in version information"); //$NON-NLS-1$
				}
				String componentVersion = component.getAttribute("version"); //$NON-NLS-1$
				if (componentVersion == null) {
					throw new TeamRepositoryException("Invald request: missing component version in version information"); //$NON-NLS-1$
				}
				map.put(componentURI, componentVersion);
			}
			return map;
		} catch (SAXException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} catch (ParserConfigurationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Asserts that the version of requestVersion and target are compatible.
	 *
	 * @param requestVersion The version to be checked
	 * @param currentVersion The version that must match
	 *
	 * @throws ProcessSharingException if the versions differ, telling which side is more recent
	 * @throws TeamRepositoryException if a differing version cannot be parsed as a number
	 */
	public static void assertVersionMatch(String requestVersion, String currentVersion) throws TeamRepositoryException {
		// Identical strings pass without parsing, so non-numeric versions are accepted as long as
		// they match exactly. Otherwise both are read as floats: with current 1.2 and request 1.0
		// the request is older and code 519 is thrown; with request 2.0 code 518 is thrown.
		if (currentVersion.equals(requestVersion)) {
			// OK
		}
		else {
			try {
				float target = Float.parseFloat(currentVersion);
				float request = Float.parseFloat(requestVersion);
				if (request < target) {
					// ProcessSharingException rejects codes outside
					// RemoteEnterpriseProcessConstants.EXPECTED_ERRORS with
					// IllegalArgumentException, so 518 and 519 must stay in that set.
					throw new ProcessSharingException(519);
				}
				else {
					throw new ProcessSharingException(518);
				}
			} catch (NumberFormatException e) {
				// A differing version that is not a number ends here with a
				// TeamRepositoryException instead of a sharing code.
				throw new TeamRepositoryException(e);
			}
		}
	}
}
