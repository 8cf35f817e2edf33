/*
 * Builds an XML snapshot of a project area's iteration structure and returns it either as a string
 * or as stored repository content. createProcessState makes a DOM document with a "process-state"
 * root. It then adds an "iteration-type-definitions" block for the non-archived iteration types
 * and one "timeline" element per development line. appendIterations fills each timeline by walking
 * its iteration tree depth-first. Every fetch is permission-aware, and a single denied item aborts
 * the whole build, so no partial XML is ever returned. The document is serialized at the end, and
 * getProcessStateContent stores that string as UTF-8 "text/xml" content.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GenerateProcessStateFromProjectAreaUtil {
    public static String getProcessStateXml(IProjectArea projectArea, IRepositoryItemService itemService,
                                            IContentService contentService) throws TeamRepositoryException {
        // Returns the serialized XML as is; nothing is stored in the repository on this path.
        return createProcessState(projectArea, itemService, contentService);
    }

    public static IContent getProcessStateContent(IProjectArea projectArea, IRepositoryItemService itemService,
                                             IContentService contentService) throws TeamRepositoryException {
        String strProcessState = getProcessStateXml(projectArea, itemService, contentService);
        // The XML is built first and then handed to createContentFromString, so permission or
        // parser failures surface before any content is stored.
        return createContentFromString(strProcessState, contentService);
    }
    
    private static String createProcessState(IProjectArea projectArea, IRepositoryItemService itemService,
                                             IContentService contentService) throws TeamRepositoryException {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A parser that rejects either feature ends in a RuntimeException, while a failure to
            // create the builder below becomes a TeamRepositoryException.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            } catch (ParserConfigurationException e) {
                throw new RuntimeException(e);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
        } catch (ParserConfigurationException e) {
            throw new TeamRepositoryException(e);
        }

        // Only the root element is namespace-qualified; every child below is created with
        // createElement and has no namespace.
        Element process = doc.createElementNS("http://com.ibm.team.process", "process-state");
        doc.appendChild(process);

        // Append the iteration type definitions
        IIterationTypeHandle[] iterTypes = projectArea.getIterationTypes();
        // Stays null when the project has no iteration types, which makes appendIterations write
        // no "type" attribute for any iteration.
        List iterTypesService = null;
        if (iterTypes.length > 0) {
            Element iterDefs = doc.createElement("iteration-type-definitions");
            process.appendChild(iterDefs);

            IFetchResult result = itemService.fetchItemsPermissionAware(iterTypes, IRepositoryItemService.COMPLETE);
            // A single denied type aborts the build, and the message names the project area.
            if (result.getPermissionDeniedItems().size() > 0) {
                throw new PermissionDeniedException(NLS.bind(com.ibm.team.process.internal.service.web.Messages.getClientString("ProcessDefinitionCreator.1"), //$NON-NLS-1$
                        projectArea.getName()));
            }
            iterTypesService = result.getRetrievedItems();

            Iterator iTypesIter = iterTypesService.iterator();
            while (iTypesIter.hasNext()) {
                IIterationType iterType = (IIterationType) iTypesIter.next();
                // Archived types are left out of the definitions, but they stay in
                // iterTypesService, so iterations below can still be matched against them.
                if (iterType.isArchived())
                    continue;
                Element iterDef = doc.createElement("iteration-type-definition");
                iterDefs.appendChild(iterDef);
                iterDef.setAttribute("type-id", iterType.getId());
                String name = iterType.getName();
                // A null name is skipped, but an empty name is still written, unlike the name
                // checks for timelines and iterations.
                if (name != null) {
                    iterDef.setAttribute("type-name", name);
                }
                String desc = iterType.getDescription().getSummary();
                if (desc != null)
                    iterDef.setAttribute("description", desc);
            }
        }

        IDevelopmentLineHandle[] dLines = projectArea.getDevelopmentLines();
        IFetchResult result = itemService.fetchItemsPermissionAware(dLines, IRepositoryItemService.COMPLETE);

        // As with the types, one unreadable development line ends the whole build.
        if (result.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(com.ibm.team.process.internal.service.web.Messages.getClientString("ProcessDefinitionCreator.2"), //$NON-NLS-1$
                    projectArea.getName()));
        }

        IDevelopmentLineHandle projectDevLine = projectArea.getProjectDevelopmentLine();
        List dLinesService = result.getRetrievedItems();
        Iterator iter = dLinesService.iterator();
        while (iter.hasNext()) {
            IDevelopmentLine dLine = (IDevelopmentLine) iter.next();
            Element xmlLine = doc.createElement("timeline");
            process.appendChild(xmlLine);
            xmlLine.setAttribute("id", (dLine.getId()));
            String name = dLine.getName();
            if (name != null && name.length() > 0)
                xmlLine.setAttribute("name", name);
            // Only the line whose item id matches the project's own development line gets
            // projectTimeline="true"; the other lines carry no such attribute.
            if (dLine.sameItemId(projectDevLine)) {
                xmlLine.setAttribute("projectTimeline", Boolean.toString(true));
            }

            // Passes the line's own current iteration, so "current" is flagged only on an
            // iteration inside that line's tree.
            appendIterations(dLine.getIterations(), xmlLine, doc, itemService, dLine.getCurrentIteration(), iterTypesService);

        }

        try {
            // Transformer and I/O errors from serialization are both rewrapped as
            // TeamRepositoryException.
            return AbstractModel.serializeDocument(doc);
        } catch (TransformerException e) {
            throw new TeamRepositoryException(e);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private static IContent createContentFromString(String string, IContentService contentService) throws TeamRepositoryException {
    	try {
	    	// The stored length is the UTF-8 byte count, not the character count; for example, "é"
	    	// is 1 char but 2 bytes.
	    	byte[] bytes = string.getBytes("UTF-8");
	    	ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
	    	HashCode hashCode = null;
			hashCode = HashCode.createHashCode(stream);
			// Hashing read the stream to its end; with no mark set, reset rewinds it to offset 0
			// so storeContent3 reads all the bytes again.
			stream.reset();
			return contentService.storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, stream, bytes.length, null, hashCode); //$NON-NLS-1$ //$NON-NLS-2$
    	} catch(IOException e) {
    		throw new TeamRepositoryException(e);
    	}
    }

    /**
     * Emits one "iteration" element per fetched handle under parentElement, then recurses into
     * that iteration's children before moving to the next sibling, giving depth-first output. Each
     * recursion level does its own permission-aware fetch.
     */
    private static void appendIterations(IIterationHandle[] iterations, Element parentElement, Document doc,
                                         IRepositoryItemService itemService, IIterationHandle currentIter, List iterTypes)
                                                                                                                         throws TeamRepositoryException {
        IFetchResult result = itemService.fetchItemsPermissionAware(iterations, IRepositoryItemService.COMPLETE);
        if (result.getPermissionDeniedItems().size() > 0) {
            // Unlike the two earlier checks, this message is not bound to the project area name.
            throw new PermissionDeniedException(com.ibm.team.process.internal.service.web.Messages.getClientString("ProcessDefinitionCreator.3")); //$NON-NLS-1$
        }
        List iterList = result.getRetrievedItems();

        Iterator iter = iterList.iterator();
        while (iter.hasNext()) {
            IIteration iteration = (IIteration) iter.next();
            Element iter_element = doc.createElement("iteration"); //$NON-NLS-1$
            parentElement.appendChild(iter_element);
            iter_element.setAttribute("id", iteration.getId());
            String name = iteration.getName();
            if (name != null && name.length() > 0)
                iter_element.setAttribute("name", name);

            IIterationTypeHandle iterType = iteration.getIterationType();
            // Finds the matching fetched type by a linear scan and stops at the first hit; with no
            // match or a null list, no "type" attribute is written.
            if (iterType != null && iterTypes != null) {
                Iterator iTypesIter = iterTypes.iterator();
                while (iTypesIter.hasNext()) {
                    IIterationType type = (IIterationType) iTypesIter.next();
                    if (iterType.sameItemId(type)) {
                        iter_element.setAttribute("type", type.getId());
                        break;
                    }
                }
            }
            // currentIter is the same for the whole line, so at most the iteration with that item
            // id is marked.
            if (iteration.sameItemId(currentIter)) {
                iter_element.setAttribute("current", Boolean.toString(true));
            }
            if (iteration.hasDeliverable()) {
                iter_element.setAttribute("has-deliverable", Boolean.toString(true));
            }
            // Recurses with the same current iteration and type list, so these rules apply at
            // every depth.
            appendIterations(iteration.getChildren(), iter_element, doc, itemService, currentIter, iterTypes);
        }

    }
}
