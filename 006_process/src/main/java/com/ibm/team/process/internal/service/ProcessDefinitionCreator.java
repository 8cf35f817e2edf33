/*
 * Builds a new process definition from an existing project area and saves it. The new definition
 * gets its own stored copies of the project area's compiled process content and of each
 * attachment. It also gets a newly generated XML process-state document that records the area's
 * iteration types, timelines and nested iterations. Fetching a referenced item without permission
 * aborts the whole operation before anything is saved. The definition and its copied attachments
 * are then saved in a single call.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessDefinitionCreator {
	
	public static IItemsResponse createFrom(IProjectAreaHandle projectAreaHandle,
			String name, String processId, String summary, IRepositoryItemService itemService, IContentService contentService, IProcessService processService)
		throws TeamRepositoryException {
		
		IProjectArea projectArea = (IProjectArea)itemService.fetchItem(projectAreaHandle,
				IRepositoryItemService.COMPLETE);
		// Only the fields set below are filled in; all other fields keep the new item's defaults.
		IProcessDefinition definition = (IProcessDefinition)IProcessDefinition.ITEM_TYPE.createItem();
		definition.setName(name);
		definition.setProcessId(processId);
		// The summary is cut to the validator's size limit, so a long project description cannot
		// make the save fail.
		definition.getDescription().setSummary(truncateIfNeeded(summary, IProcessDefinition.ITEM_TYPE,
				ProcessCommon.getPropertyName(IProcessDefinition.class, "descriptionSummary"))); //$NON-NLS-1$
		definition.setProcessContentPath(projectArea.getProcessContentPath());
		
		// The compiled specification is re-stored through copyContent rather than shared, so the
		// definition refers to its own content.
		IContent projectAreaSpec = (IContent)projectArea.getProcessData().get("com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
		Map processData = definition.getProcessData();
		processData.put("com.ibm.team.internal.process.compiled.xml", copyContent(projectAreaSpec, contentService)); //$NON-NLS-1$
				
		IContent processState = createProcessState(projectArea, itemService, contentService);
		processData.put("com.ibm.team.internal.process.state.xml", processState); //$NON-NLS-1$
		
		final List itemsToSave = new ArrayList();
		itemsToSave.add(definition);

		/* copy all attachments as well */
		
		IProcessAttachmentHandle[] attachmentHandles = projectArea.getAttachments();
		// When the area has no attachments, the fetch is skipped entirely.
		if(attachmentHandles.length > 0) {
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(attachmentHandles,
					IRepositoryItemService.COMPLETE);
			// Even one attachment the caller may not read aborts creation, because no partial copy
			// should be saved.
			if (fetchResult.getPermissionDeniedItems().size() > 0) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessDefinitionCreator.0"), projectArea.getName())); //$NON-NLS-1$
			}
			List attachments = fetchResult.getRetrievedItems();
			for(Iterator iterator = attachments.iterator(); iterator.hasNext();) {
				final IProcessAttachment attachment = (IProcessAttachment) iterator.next();
				final IContent copiedContent = copyContent(attachment.getContent(), contentService);
				IProcessAttachment copied = (IProcessAttachment)IProcessAttachment.ITEM_TYPE.createItem();
				copied.setContent(copiedContent);
				copied.setPath(attachment.getPath());
				// Each copy is linked to the definition in both directions: the copy names the
				// definition as its container, and the definition lists the copy.
				copied.setProcessContainer(definition);
				definition.addAttachment(copied);
				itemsToSave.add(copied);
			}
		}
		
		// The definition is first in the array, followed by its attachments in the order they were
		// fetched.
		return processService.saveProcessItems((IProcessItem[]) itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
	}
	
	/**
	 * Truncates a string if it exceeds the size constraint of the given type and property name.
	 * Otherwise the string is returned unchanged.
	 * 
	 * @param stringToTruncate
	 * @param type
	 * @param propertyName
	 * @return the string, truncated if necessary
	 */
	protected static String truncateIfNeeded(String stringToTruncate, IType type, String propertyName) {
		try {
			IStatus status = IItemValidator.INSTANCE.validateAttribute(type, propertyName, stringToTruncate);
			// Only a string-size error leads to truncation; a valid value, or any other kind of
			// validation error, returns the string unchanged.
			if (!(status instanceof IStringSizeConstraintErrorStatus)) {
				return stringToTruncate;
			}
			String truncationIndicator = "..."; //$NON-NLS-1$
			int truncationIndicatorLength = truncationIndicator.getBytes("UTF-8").length; //$NON-NLS-1$
			// The cut point leaves room for the three-byte "...". For example, a limit of 10 gives
			// index 7, which keeps bytes 0 to 6 and then adds "..." for 10 bytes in total.
			int currentByteIndex = (int)((IStringSizeConstraintErrorStatus)status).getMaxSize() - truncationIndicatorLength;
			byte[] stringBytes = stringToTruncate.getBytes("UTF-8"); //$NON-NLS-1$
			byte current = stringBytes[currentByteIndex];
			// A byte of the form 10xxxxxx is a UTF-8 continuation byte, so stepping back over such
			// bytes puts the cut at the start of a character. For example, if byte 7 continues a
			// character that starts at byte 6, the index moves to 6 and the result is 6 + 3 = 9
			// bytes.
			while (((current & 0x80) == 0x80) && ((current & 0x40) == 0)) {
				current = stringBytes[--currentByteIndex];
			}
			return new String(stringBytes, 0, currentByteIndex, "UTF-8") //$NON-NLS-1$
					.concat(truncationIndicator);
		}
		catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this fallback only satisfies the
			// checked exception.
			return stringToTruncate;
		}
	}
	
	private static IContent createProcessState(IProjectArea projectArea, IRepositoryItemService itemService, IContentService contentService)
		throws TeamRepositoryException {
		
		try {
			// The parser configuration failure is the only checked error left for this method to
			// wrap.
			String stateString = createStateString(projectArea, itemService);
			return createContentFromString(stateString, contentService);
		}
		catch (ParserConfigurationException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	private static String createStateString(IProjectArea projectArea, IRepositoryItemService itemService)
		throws ParserConfigurationException, TeamRepositoryException {
		
		DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document document = documentBuilder.newDocument();
		// Only the root element is created in the process namespace; the child elements below are
		// created without a namespace.
		Element rootElement = document.createElementNS("http://com.ibm.team.process", "process-state"); //$NON-NLS-1$ //$NON-NLS-2$
		document.appendChild(rootElement);
		
		// The list stays null when the area has no iteration types, and appendIterations then
		// writes no "type" attribute.
		List iterationTypes = null;
		IIterationTypeHandle[] typeHandles = projectArea.getIterationTypes();
		if(typeHandles.length > 0) {
			Element definitionsElement = document.createElement("iteration-type-definitions"); //$NON-NLS-1$
			rootElement.appendChild(definitionsElement);
			
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(typeHandles,
					IRepositoryItemService.COMPLETE);
			if (fetchResult.getPermissionDeniedItems().size() > 0) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessDefinitionCreator.1"), projectArea.getName())); //$NON-NLS-1$
			}
			iterationTypes = fetchResult.getRetrievedItems();
			
			for(Iterator iterator = iterationTypes.iterator(); iterator.hasNext();) {
				IIterationType type = (IIterationType) iterator.next();
				// Archived types are left out of the definitions element but stay in
				// iterationTypes, so an iteration of an archived type still gets its "type"
				// attribute.
				if (type.isArchived()) {
					continue;
				}
				Element definitionElement = document.createElement("iteration-type-definition"); //$NON-NLS-1$
				definitionsElement.appendChild(definitionElement);
				definitionElement.setAttribute("type-id", type.getId()); //$NON-NLS-1$
				String name = type.getName();
				if (name != null) {
					definitionElement.setAttribute("type-name", name); //$NON-NLS-1$
				}
			}			
		}
		
		// Development lines are fetched even when the array is empty.
		IDevelopmentLineHandle[] lineHandles = projectArea.getDevelopmentLines();
		IFetchResult fetchResult = itemService.fetchItemsPermissionAware(lineHandles,
				IRepositoryItemService.COMPLETE);
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessDefinitionCreator.2"), projectArea.getName())); //$NON-NLS-1$
		}
		IDevelopmentLineHandle projectDevelopmentLine = projectArea.getProjectDevelopmentLine();
		
		List devLines = fetchResult.getRetrievedItems();
		for(Iterator iterator = devLines.iterator(); iterator.hasNext();) {
			IDevelopmentLine line = (IDevelopmentLine) iterator.next();
			Element timelineElement = document.createElement("timeline"); //$NON-NLS-1$
			rootElement.appendChild(timelineElement);
			timelineElement.setAttribute("id", line.getId()); //$NON-NLS-1$
			String name = line.getName();
			if (name != null && name.length() > 0) {
				timelineElement.setAttribute("name", name); //$NON-NLS-1$
			}
			
			// Only the line that matches the project's own development line is marked as the
			// project timeline.
			if (line.sameItemId(projectDevelopmentLine)) {
				timelineElement.setAttribute("projectTimeline", Boolean.toString(true)); //$NON-NLS-1$
			}
						
			// Each line passes its own current iteration, so "current" is marked relative to that
			// line only.
			appendIterations(line.getIterations(), timelineElement, document, itemService, line.getCurrentIteration(), iterationTypes);
		}
		
		try {
			return AbstractModel.serializeDocument(document);
		}
		catch (TransformerException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private static void appendIterations(IIterationHandle[] iterationHandles, Element parentElement, Document doc,
			IRepositoryItemService itemService, IIterationHandle currentHandle, List iterationTypes) throws TeamRepositoryException {

		// Each level of the iteration tree is fetched separately, so a permission denial at any
		// depth aborts the whole state document.
		IFetchResult fetchResult = itemService.fetchItemsPermissionAware(iterationHandles,
				IRepositoryItemService.COMPLETE);
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(Messages.getClientString("ProcessDefinitionCreator.3"));  //$NON-NLS-1$
		}
		List iterations = fetchResult.getRetrievedItems();
		for(Iterator iterator = iterations.iterator(); iterator.hasNext();) {
			IIteration iteration = (IIteration) iterator.next();
			Element iterationElement = doc.createElement("iteration"); //$NON-NLS-1$
			parentElement.appendChild(iterationElement);
			iterationElement.setAttribute("id", iteration.getId()); //$NON-NLS-1$
			String name = iteration.getName();
			if (name != null && name.length() > 0) {
				iterationElement.setAttribute("name", name); //$NON-NLS-1$
			}
			IIterationTypeHandle typeHandle = iteration.getIterationType();
			if (typeHandle != null && iterationTypes != null) {
				// The type is found by a linear search comparing item ids with the fetched types;
				// if there is no match, the attribute is left off.
				for (Iterator typeIterator = iterationTypes.iterator(); typeIterator.hasNext(); ) {
					IIterationType type = (IIterationType) typeIterator.next();					
					if (typeHandle.sameItemId(type)) {
						iterationElement.setAttribute("type", type.getId()); //$NON-NLS-1$
						break;
					}
				}
			}
			if (iteration.sameItemId(currentHandle)) {
				iterationElement.setAttribute("current", Boolean.toString(true)); //$NON-NLS-1$
			}
			if (iteration.hasDeliverable()) {
				iterationElement.setAttribute("has-deliverable", Boolean.toString(true)); //$NON-NLS-1$
			}
			// The recursion is depth-first, and child iterations nest inside their parent's
			// element; an iteration with no children ends the recursion.
			appendIterations(iteration.getChildren(), iterationElement, doc, itemService, currentHandle, iterationTypes);
		}
	}

	private static IContent createContentFromString(String string, IContentService contentService) throws TeamRepositoryException {
		
		try {
			byte[] bytes = string.getBytes("UTF-8"); //$NON-NLS-1$
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			HashCode hashCode = null;
			// Computing the hash reads the stream to its end, and reset returns it to the start so
			// storeContent3 receives every byte.
			hashCode = HashCode.createHashCode(stream);
			stream.reset();
			// Generated state is always stored as UTF-8 "text/xml" with no line-delimiter
			// conversion, and its length is given in bytes, not characters.
			return contentService.storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, stream, bytes.length, null, hashCode); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	private static IContent copyContent(IContent content, IContentService contentService) throws TeamRepositoryException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			// The whole content is buffered in memory, so memory use grows with the size of the
			// content being copied.
			contentService.retrieveContent(content, outStream);
			byte[] bytes = outStream.toByteArray();
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			HashCode hashCode = HashCode.createHashCode(stream);
			stream.reset();
			// The copy keeps the source's content type, encoding and line delimiter but is stored
			// as new content.
			return contentService.storeContent3(content.getContentType(), content.getCharacterEncoding(), content.getLineDelimiter(),
					stream, bytes.length, null, hashCode);
		}
		catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		finally {
			try {
				outStream.close();
			}
			catch (IOException e) {
				/* do not expect it to happen */
			}
		}
	}

}
