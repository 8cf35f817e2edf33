/*
 * Builds a new process definition item from an existing project area and saves it with its
 * attachments. Before any transaction it copies the area's content path, owning application key, a
 * generated process state, every attachment's content and the data of templatization participants
 * into new stored content. Then, inside one transaction, creator participants add their parts, the
 * compiled specification is copied and rewritten with their results, and all collected items are
 * saved in one call. Participants must run before copySpecification, because the specification
 * rewrite reads the result map they fill; on failure each recorded participant's rollback is
 * called.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.service.IProcessDefinitionCreatorParticipant;
import com.ibm.team.process.service.IProcessDefinitionCreatorParticipants;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.ITemplatizationParticipant;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;

/**
* Class to create a Process Definition from the configuration of a Project Area
*/
public class ProcessDefinitionFromProjectAreaCreator {

	/**
	 * Returns the response of saveProcessItems; content blobs for the state, the attachments and
	 * the participant data are stored before the transaction starts, so only the participants'
	 * additions are rolled back on failure.
	 */
	public static IItemsResponse createFrom(final IProjectAreaHandle projectAreaHandle, 
			final String name,
			final String processId, 
			String summary,
			final IRepositoryItemService repositoryItemService,
			final IContentService contentService,
			final IProcessServerService processService) throws TeamRepositoryException {

		// A complete fetch is needed because attachments and process data are read from the area
		// below.
		final IProjectArea projectArea = (IProjectArea)repositoryItemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		final IProcessDefinition definition = (IProcessDefinition)(IProcessDefinition.ITEM_TYPE.createItem());
		definition.setName(name);
		definition.setProcessId(processId);
		// Shortens the summary to the descriptionSummary size limit, ending it with an ellipsis;
		// see truncateIfNeeded.
		summary = truncateIfNeeded(summary, IProcessDefinition.ITEM_TYPE, ProcessCommon.getPropertyName(IProcessDefinition.class, "descriptionSummary")); //$NON-NLS-1$
		definition.getDescription().setSummary(summary);

		definition.setProcessContentPath(projectArea.getProcessContentPath());
		
		definition.setOwningApplicationKey(projectArea.getOwningApplicationKey());
		
		// Generate the state
		Map<String,IContent> processData = definition.getProcessData();
		// The state content is generated and stored from the area's current configuration and put
		// into the new definition's process data.
		IContent processState = GenerateProcessStateFromProjectAreaUtil.getProcessStateContent(projectArea, repositoryItemService, contentService);
	    processData.put("com.ibm.team.internal.process.state.xml", processState); //$NON-NLS-1$
	    
	    // Save this definition and any attachments in the saveProcessItems call below
	    final List<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
	    // The definition goes first so it is saved in the same saveProcessItems call as the
	    // attachments added below.
	    itemsToSave.add(definition);
	        
	    // Copy all the attachments
	    IProcessAttachmentHandle[] attachmentHandles = projectArea.getAttachments();
	    // An area with no attachments skips the fetch entirely.
	    if(attachmentHandles.length > 0) {
		    IFetchResult fetchResult = repositoryItemService.fetchItemsPermissionAware(attachmentHandles, IRepositoryItemService.COMPLETE);
		    // A single unreadable attachment aborts the whole creation before anything is saved,
		    // so the definition never holds a partial attachment set.
		    if (fetchResult.getPermissionDeniedItems().size() > 0) {
		    	throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessDefinitionCreator.0"),projectArea.getName()));  //$NON-NLS-1$
		    }
		    List<IProcessAttachment> attachments = fetchResult.getRetrievedItems();
		    for (Iterator<IProcessAttachment> iterator = attachments.iterator(); iterator.hasNext();) {
				IProcessAttachment projectAreaAttachment = iterator.next();
				// The bytes are written out as new content, so the new attachment does not refer
				// to the project area's content.
				IContent copiedContent = copyContent(projectAreaAttachment.getContent(), contentService);
				IProcessAttachment attachToAdd = (IProcessAttachment)(IProcessAttachment.ITEM_TYPE.createItem());
				attachToAdd.setContent(copiedContent);
				attachToAdd.setPath(projectAreaAttachment.getPath());				
				// Both the container link and the definition's attachment list are set, so the two
				// sides agree when saved.
				attachToAdd.setProcessContainer(definition);
				definition.addAttachment(attachToAdd);
				itemsToSave.add(attachToAdd);
			}
	    }
		
		 // templatization participants
        IConfigurationElement[] participantExtensions = TemplatizationParticipantRegistry.INSTANCE.getAllParticipantExtensions();
        
        for (IConfigurationElement templatizationParticipantExtension: participantExtensions) {
            String id = templatizationParticipantExtension.getAttribute("id");  //$NON-NLS-1$
            // The id forms the attachment path, so extensions without a non-empty id are skipped.
            if (id != null && id.length() > 0) {
                try {
                    ITemplatizationParticipant templatizationParticipant = TemplatizationParticipantRegistry.INSTANCE.createParticipant(templatizationParticipantExtension);
                    byte[] participantBytes = templatizationParticipant.getDataToBeSavedInTemplate(projectArea);
                    // A participant returning null or no bytes adds no attachment.
                    if (participantBytes != null && participantBytes.length > 0) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(participantBytes);
                        HashCode hashCode = HashCode.createHashCode(bais);
                        // Computing the hash reads the stream to its end; reset rewinds it to the
                        // start so storeContent3 receives all the bytes.
                        bais.reset(); // Reset it for re-use.
                        // Participant data is stored with a generic content type, no character
                        // encoding and no line delimiter.
                        IContent content = contentService.storeContent3("application/unknown", null, LineDelimiter.LINE_DELIMITER_NONE, bais, participantBytes.length, null, hashCode); //$NON-NLS-1$
                        IProcessAttachment attachToAdd = (IProcessAttachment)(IProcessAttachment.ITEM_TYPE.createItem());
                        attachToAdd.setContent(content);
                        attachToAdd.setPath(ProcessTemplatizationParticipantUtil.createProcessAttachmentPath(id));
                        attachToAdd.setProcessContainer(definition);
                        definition.addAttachment(attachToAdd);
                        itemsToSave.add(attachToAdd);
                    }
                } catch (CoreException e) {
                    // A failing participant is logged and skipped, and creation continues without
                    // its attachment; the TeamRepositoryException case below logs a different
                    // message.
                    ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service",Messages.getClientString("ProcessDefinitionCreator.4"), e)); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (IOException e) {
                    ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service",Messages.getClientString("ProcessDefinitionCreator.4"), e)); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (TeamRepositoryException e) {
                    ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service",Messages.getClientString("ProcessDefinitionCreator.5"), e)); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        
        // In one transaction, let the creator participants contribute, copy the specification
        // and save the items; on failure the participants' additions are rolled back
		IItemsResponse response = (IItemsResponse)processService.runInTransaction(new ITransactionRunnable(){
			public Object run() throws TeamRepositoryException {
				// Set only in the catch blocks, so the finally block undoes participant additions
				// on failure and leaves them alone on success.
				boolean rollback = false;
				Map<IProcessDefinitionCreatorParticipants, Object> participantToResultMap = new HashMap<IProcessDefinitionCreatorParticipants, Object>();
				try {
					
					// The new definition's item UUID, assigned when the item was created in
					// memory, is passed as the template id.
					createAdditionFromProjectArea(projectAreaHandle, definition.getItemId().getUuidValue(), participantToResultMap);
					copySpecification(projectArea,definition,contentService,participantToResultMap);
					IProcessItem[] itemArray = itemsToSave.toArray(new IProcessItem[itemsToSave.size()]);
					IItemsResponse itemsResponse = processService.saveProcessItems(itemArray);					
					return itemsResponse; 
				} catch (TeamRepositoryException e) {
					rollback = true;
					throw e;
				} catch (RuntimeException e) {
					rollback = true;
					throw e;
				} finally {
					if (rollback) {
						// Each rollback failure is logged on its own so the remaining participants
						// are still rolled back and the original exception still propagates.
						for (Map.Entry<IProcessDefinitionCreatorParticipants, Object> entry : participantToResultMap.entrySet()) {
							if (entry.getKey() instanceof IProcessDefinitionCreatorParticipant) {
								try {
									((IProcessDefinitionCreatorParticipant)entry.getKey()).rollback(entry.getValue());
								} catch (Exception e) {
									ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
											NLS.bind(Messages.getClientString("ProcessDefinitionFromProjectAreaCreator.0"), entry.getKey().getClass()), e)); //$NON-NLS-1$
								}
							}
						}
					}
				}
			}
		});
		return response;
	}

	/**
	 * Threads the specification through each recorded participant in the map's iteration order,
	 * which for a HashMap is unspecified; each receives its own result from
	 * createAdditionWithResult, and an empty map returns the text unchanged.
	 */
	private static String updateSpecification(String spec, Map<IProcessDefinitionCreatorParticipants, Object> participantToResultMap) throws TeamRepositoryException {

		for (Map.Entry<IProcessDefinitionCreatorParticipants, Object> entry : participantToResultMap.entrySet()) {
			if (entry.getKey() instanceof IProcessDefinitionCreatorParticipant) {
				spec = ((IProcessDefinitionCreatorParticipant)entry.getKey()).updateSpecification(spec,entry.getValue());
			}
		}
		return spec;
	}

	private static void copySpecification(IProjectArea projectArea, IProcessDefinition definition, IContentService contentService, Map<IProcessDefinitionCreatorParticipants, Object> participantToResultMap) throws TeamRepositoryException {

	    // The project area must hold this entry, since its encoding and content type are read
	    // below.
	    IContent projectAreaSpec = (IContent) projectArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
		 
	    String spec = createStringFromContent(projectAreaSpec, contentService);
	    spec = updateSpecification(spec,participantToResultMap);
		
		byte[] specBytes;
		try {
			// Re-encoding with the original character encoding keeps the stored bytes consistent
			// with the encoding declared on the new content.
			specBytes = spec.getBytes(projectAreaSpec.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}	                    
		ByteArrayInputStream stream = new ByteArrayInputStream(specBytes);
		HashCode hashCode;
		try {
			hashCode = HashCode.createHashCode(stream);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		stream.reset(); // Reset it for re-use
		// The new content keeps the original content type, encoding and line delimiter and
		// replaces the definition's entry under the same key.
		IContent newSpecContent = contentService.storeContent3(projectAreaSpec.getContentType(), projectAreaSpec.getCharacterEncoding(), projectAreaSpec.getLineDelimiter(), stream, specBytes.length, null, hashCode);
	    definition.getProcessData().put("com.ibm.team.internal.process.40.compiled.xml", newSpecContent); //$NON-NLS-1$
	}

	/**
	 * Calls every registered creator participant for the project area; registry failures are
	 * wrapped in TeamRepositoryException.
	 */
	private static void createAdditionFromProjectArea(final IProjectAreaHandle projectAreaHandle, final String newTemplateId, final Map<IProcessDefinitionCreatorParticipants, Object> participantToResultMap) throws TeamRepositoryException {
		final ProcessDefinitionCreatorParticipantServerRegistry registry = new ProcessDefinitionCreatorParticipantServerRegistry();
		IProcessDefinitionCreatorParticipants[] participants;
		try {
			participants = registry.getCreatorParticipants();
		} catch (CoreException e) {
			throw new TeamRepositoryException(e);
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}

		// A one-element array lets the anonymous handler record an exception, since captured
		// locals must be final.
		final TeamRepositoryException[] tre = new TeamRepositoryException[1];
		for (final IProcessDefinitionCreatorParticipants creatorParticipant : participants) {
			// SafeRunner passes each participant's exception to handleException instead of
			// propagating it, so later participants still run; successful ones stay in the map,
			// letting the caller roll them back when the first error is rethrown after the loop.
			SafeRunner.run(new ISafeRunnable() {
				public void run() throws Exception {
					if (creatorParticipant instanceof IProcessDefinitionCreatorParticipant) {
						// The result is recorded for later use by updateSpecification and by
						// rollback in createFrom.
						Object result = ((IProcessDefinitionCreatorParticipant)creatorParticipant).createAdditionWithResult(projectAreaHandle, newTemplateId);
						participantToResultMap.put(creatorParticipant, result);
					} else {
						// Participants that only implement the base interface are not added to the
						// map, so they get no specification update and no rollback.
						creatorParticipant.createAddition(projectAreaHandle, newTemplateId);
					}
				}
	
				public void handleException(Throwable exception) {
					// we just want to throw the first error, so just keep the first one
					if (tre[0] == null) {
						// Only the first error is kept; other throwables are wrapped so the method
						// can rethrow a TeamRepositoryException.
						if (!(exception instanceof TeamRepositoryException)) {
							tre[0] = new TeamRepositoryException(exception);
						} else {
							tre[0] = (TeamRepositoryException) exception;
						}
					}
				}
			});
		}
		if (tre[0] != null) {
			throw tre[0];
		}
	}

	/**
	 * Returns the input unchanged unless validation reports a string size error; then it cuts the
	 * UTF-8 bytes so the text plus "..." fits the maximum. Example: max 10 bytes, cut index
	 * 10-3=7; for "abcdeféghij" byte 7 is the second byte of é, so the index steps back to 6 and
	 * the result is "abcdef..." (9 bytes).
	 */
	protected static String truncateIfNeeded(String stringToTruncate, IType type, String propertyName) {
		try {
			IStatus status = IItemValidator.INSTANCE.validateAttribute(type, propertyName, stringToTruncate);
			if (status instanceof IStringSizeConstraintErrorStatus) {
				String truncationIndicator = "...";  //$NON-NLS-1$
				int truncationIndicatorLength = truncationIndicator.getBytes("UTF-8").length; //$NON-NLS-1$
				// The cut index leaves room for the three bytes of the indicator within the
				// maximum size.
				int currentByteIndex = (int) ((IStringSizeConstraintErrorStatus) status).getMaxSize() - truncationIndicatorLength;
				byte[] stringBytes = stringToTruncate.getBytes("UTF-8"); //$NON-NLS-1$
				byte current = stringBytes[currentByteIndex];
				// Stepping back stops at a lead or ASCII byte, so the cut never splits a
				// multi-byte character.
				while ((current & 0x80) == 0x80 && (current & 0x40) == 0) {
					// check if the current character is part of a multi-byte UTF-8 sequence
					// bit pattern 0xxxxxxx is an ASCII character so can truncate at this point
					// bit pattern 11xxxxxx is a UTF-8 multi-byte sequence so can truncate at this point
					// bit pattern 10xxxxxx is a continuation byte of a UTF-8 multi-byte sequence so do not truncate at this point
					current = stringBytes[--currentByteIndex];
				}
				return new String(stringBytes, 0, currentByteIndex, "UTF-8") //$NON-NLS-1$
					.concat(truncationIndicator);
			}
		} catch (UnsupportedEncodingException e) {}
		// UTF-8 is a charset every Java runtime must support, so the empty catch is not expected
		// to run.
		return stringToTruncate;
	}
	
	/**
	 * Buffers the whole content in memory, hashes it and stores it as new content with the same
	 * type, encoding and line delimiter; IO failures are wrapped in TeamRepositoryException.
	 */
	private static IContent copyContent(IContent content, IContentService contentService) throws TeamRepositoryException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			contentService.retrieveContent(content,outStream);
			byte[] bytes = outStream.toByteArray();
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			HashCode hashCode = HashCode.createHashCode(stream);
			// Rewinds after hashing so storeContent3 reads the bytes from the start.
			stream.reset(); // Reset it for re-use
			return contentService.storeContent3(content.getContentType(), content.getCharacterEncoding(), content.getLineDelimiter(), stream, bytes.length, null, hashCode);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);		
		} finally {
			try {
				outStream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
	/**
	 * Decodes the stored bytes with the content's declared character encoding; an unsupported
	 * encoding is an IOException and is wrapped in TeamRepositoryException.
	 */
	private static String createStringFromContent(IContent content,IContentService contentService) throws TeamRepositoryException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			contentService.retrieveContent(content,outStream);
			return new String(outStream.toByteArray(), content.getCharacterEncoding());		
		} catch (IOException e) {
			throw new TeamRepositoryException(e);	
		} finally {
			try {
				outStream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	
}
