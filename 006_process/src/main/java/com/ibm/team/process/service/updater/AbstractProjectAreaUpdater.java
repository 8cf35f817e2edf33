/*
 * Applies registered update helpers to the compiled process specification of each given project
 * area, then saves the result. For each area, update reads the specification XML from a working
 * copy's process data into a memento tree. It lets each helper edit that tree and propose
 * attachments. It then writes the tree back as new content and saves the working copy together
 * with any attachments whose paths are new. The service context and updater id must be set before
 * update runs: the id picks the helpers, and the context supplies the repository, content and
 * process services used.
 */
package com.ibm.team.process.service.updater;

import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.updater.registry.ProjectAreaUpdateHelperRegistry;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

@SuppressWarnings("deprecation")
public abstract class AbstractProjectAreaUpdater {

	/**
	 * Get an object that provides the specific context needed by subclasses or for invocation of IProjectAreaUpdateHelper instances: template messages, etc.
	 * @param locale the locale of the project area for which business process information is being added.
	 * @param serviceContext the service context, which can be used by the owner implementation to
	 * implement the abstract class. This service context is also used in implementing the client
	 * side business process information class.
	 * @return a project area update context object.
	 */
	protected abstract IProjectAreaUpdateContext getProjectAreaUpdateContext(String locale, IProjectAreaUpdateServiceContext serviceContext);
	
	/**
	 * Performs the updating of the given project areas.
	 * 
	 * @exception TeamRepositoryException Thrown if any problems are encountered persisting the updated project areas
	 */
	public final void update(List<IProjectArea> projectAreas, IProgressMonitor monitor) throws TeamRepositoryException, IllegalStateException {
		// The context is checked once here because every later step, including save, reaches its
		// services through getServiceContext.
		IProjectAreaUpdateServiceContext serviceContext = getServiceContext();
		if (serviceContext == null) {
			throw new IllegalStateException(Messages.getClientString("AbstractProjectAreaUpdater.CONTEXT_SHOULD_NOT_BE_NULL")); //$NON-NLS-1$
		}
		
		try {
						// Each project area gets 1000 units, split into 100 for reading, 800 for
						// the helpers and 100 for writing; for example, three areas give a total
						// of 3000.
						monitor.beginTask(Messages.getClientString("AbstractProjectAreaUpdater.0"), projectAreas.size() * 1000);  //$NON-NLS-1$
			for (IProjectArea projectArea : projectAreas) {
				IProgressMonitor projectAreaMonitor = new SubProgressMonitor(monitor, 1000);
				projectAreaMonitor.beginTask("", 1000); //$NON-NLS-1$
				List<AbstractProjectAreaUpdateHelper> helpers = ProjectAreaUpdateHelperRegistry.INSTANCE.getHelpersFor(getUpdaterId());	
				// Work on a working copy of process area
				IProjectArea projectAreaWorkingCopy = (IProjectArea)projectArea.getWorkingCopy();
				XMLMemento readerMemento = getRootMemento(projectAreaWorkingCopy, new SubProgressMonitor(projectAreaMonitor, 100));
				List<IProcessAttachment> newProcessAttachments = new ArrayList<IProcessAttachment>();	
				
				// Helpers append their proposed attachments to newProcessAttachments, which is why
				// the list is created empty just before this call.
				boolean isUpdated = update(projectAreaWorkingCopy, readerMemento, newProcessAttachments, helpers,  new SubProgressMonitor(projectAreaMonitor, 800));
 				
				if (isUpdated) {
					updateData(projectAreaWorkingCopy, readerMemento, new SubProgressMonitor(projectAreaMonitor, 100));
				}
				// After this call the list holds only attachments whose paths were not already on
				// the area, so it may shrink to empty.
				if ( newProcessAttachments.size() > 0 ) {
					newProcessAttachments = updateAttachments(projectAreaWorkingCopy, newProcessAttachments );
				}
				// A project area is saved only when a helper reported a change or at least one new
				// attachment was added; otherwise nothing is written for it.
				if ( isUpdated || newProcessAttachments.size() > 0 ) { 
					ArrayList<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
					itemsToSave.add(projectAreaWorkingCopy);
					if ( newProcessAttachments.size() > 0 ) {
						itemsToSave.addAll(newProcessAttachments);
					}
					// The working copy and its new attachments are stored together in one
					// saveProcessItems call.
					save(itemsToSave.toArray(new IProcessItem[itemsToSave.size()]), getServiceContext());
				}
				
				projectAreaMonitor.done();
			}
		}
		catch (CoreException e) {
			// Checked failures from reading, parsing or serializing are rethrown as
			// TeamRepositoryException and end the loop, while areas saved before the failure stay
			// saved.
			throw new TeamRepositoryException(e);
		}
		catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
		catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		catch (TransformerException e) {
			throw new TeamRepositoryException(e);
		}
		finally {
			monitor.done();
		}
	}
	
	
	/**
	 * Adds each proposed attachment to the working copy only when no existing attachment has the
	 * same path, and returns just the ones added.
	 */
	private List<IProcessAttachment> updateAttachments(IProjectArea projectAreaWorkingCopy, List<IProcessAttachment> attachmentsToAdd) throws TeamRepositoryException {
		List<IProcessAttachment> addedAttachments = new ArrayList<IProcessAttachment>()	;
				
		for (IProcessAttachment processAttachment : attachmentsToAdd) {
			IProcessAttachment existingAttachment = getProcessAttachment(projectAreaWorkingCopy, processAttachment.getPath());
			if ( existingAttachment == null ) {
				processAttachment.setProcessContainer(projectAreaWorkingCopy);
				projectAreaWorkingCopy.addAttachment(processAttachment);
				addedAttachments.add(processAttachment);
			}
		}
		
		return addedAttachments;
	}
	
	/**
	 * Fetches every attachment of the area in full on each call and returns the first whose path
	 * equals the given one, or null; the path must not be null because equals is called on it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IProcessAttachment getProcessAttachment(IProjectArea projectArea, String adoptionAttachmentPath) throws TeamRepositoryException {
		IProcessAttachmentHandle[] handles = projectArea.getAttachments();
		IItem[] items = getServiceContext().getRepositoryItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
		List<IProcessAttachment> attachments = new ArrayList(Arrays.asList(items));
		for(IProcessAttachment processAttachment : attachments) {
			// Null entries in the fetched array are skipped.
			if (processAttachment != null) {
				if (adoptionAttachmentPath.equals(processAttachment.getPath())) {
					return processAttachment;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Serializes the edited memento tree and stores it as new content whose predecessor is the
	 * current specification. It then replaces the specification entry in the working copy's
	 * process data, so the save carries the new text.
	 */
	private void updateData(IProjectArea projectAreaWorkingCopy, XMLMemento root, IProgressMonitor monitor)
			throws IOException, TransformerException, TeamRepositoryException {
		// Save the updated document to process item as element data needs to be updated to for saved document to be re-used.
		IContent predecessor = getProcessSpecification(projectAreaWorkingCopy);
		String migratedSpecXml = AbstractModel.serializeDocument(root.getDocument());
		IContent newContent = createXMLContentFromString(migratedSpecXml, predecessor, monitor);
		projectAreaWorkingCopy.getProcessData().put("com.ibm.team.internal.process.40.compiled.xml", newContent); //$NON-NLS-1$
	}
	
	/**
	 * Reads the current specification content, decodes it in its own character encoding and parses
	 * it into the memento tree that helpers then edit in place.
	 */
	private XMLMemento getRootMemento(IProjectArea projectAreaWorkingCopy, SubProgressMonitor monitor)
			throws UnsupportedEncodingException, CoreException,
			TeamRepositoryException {
		
		IContent settingsContent = getProcessSpecification(projectAreaWorkingCopy);
		String originalSpecXml = createStringFromContent(settingsContent, new SubProgressMonitor(monitor, 250));
		XMLMemento readerMemento = XMLMemento.createReadRoot(new StringReader(originalSpecXml));
		return readerMemento;
	}

	/**
	 * Returns null if the working copy's process data has no entry under the compiled
	 * specification key.
	 */
	private IContent getProcessSpecification(IProjectArea projectAreaWorkingCopy){
		Map data = projectAreaWorkingCopy.getProcessData();
		IContent settingsContent = (IContent)data.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
		return settingsContent;
	}
	
	/**
	 * Only ProjectArea instances expose a locale; any other implementation, or a null locale,
	 * yields the empty string.
	 */
	private String getProjectAreaLocale(IProjectArea projectArea) {
		String projectAreaLocale;
		if (projectArea instanceof ProjectArea) {
			projectAreaLocale = ((ProjectArea)projectArea).getLocale();
			if (projectAreaLocale == null) {
				projectAreaLocale = EMPTY_STRING;
			}
		}
		else {
			projectAreaLocale = EMPTY_STRING;
		}
		return projectAreaLocale;
	}
	
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	protected static final String CONFIGURATION_DATA = "configuration-data"; //$NON-NLS-1$
	protected static final String PROJECT_CONFIGURATION = "project-configuration"; //$NON-NLS-1$
	protected static final String DATA = "data"; //$NON-NLS-1$
	
	/**
	 * Selects which helpers the registry returns for this updater.
	 */
	private String fUpdaterId;
	
	public void setUpdaterId(String updaterId) {
		fUpdaterId = updaterId;
	}
	
	protected String getUpdaterId() {
		return fUpdaterId;
	}
	
	private void save(IProcessItem[] itemsToSave, IProjectAreaUpdateServiceContext context) throws TeamRepositoryException {
		IProcessService service = context.getProcessService();
		service.saveProcessItems(itemsToSave);
	}
	
	/**
	 * Runs the helpers in list order over the same memento tree, so each one sees the edits of
	 * those before it, and returns true if any helper reported a change.
	 */
	protected boolean update(IProjectArea projectAreaWorkingCopy, IMemento rootMemento, List<IProcessAttachment> attachmentsToAdd, List<AbstractProjectAreaUpdateHelper> helpers, IProgressMonitor progressMonitor) throws TeamRepositoryException {
		boolean isProjectAreaUpdated = false;		
		IContent specifationContent = getProcessSpecification(projectAreaWorkingCopy);

		try {
			// The text is read once before any helper runs, so every helper compares against the
			// unedited specification rather than the partly edited tree.
			String specificationBeforeChanges = createStringFromContent(specifationContent, progressMonitor);
			IMemento dataMemento = getDataMemento(rootMemento);
			IMemento[] configurationDataMementos = getConfigurationDataMementos(rootMemento);
			
			for (AbstractProjectAreaUpdateHelper helper : helpers) {
				// Each helper receives a fresh context built from the area's locale and the
				// service context.
				helper.setContext(getProjectAreaUpdateContext(getProjectAreaLocale(projectAreaWorkingCopy), getServiceContext()));
					boolean isUpdatePerformed = false;
					// Without a project-configuration/data element there is nowhere to add
					// configuration data, so that step is skipped.
					if (dataMemento != null) {
						isUpdatePerformed = helper.addConfigurationData(dataMemento);
					}
					// The helper call sits to the left of || so it runs even when an earlier step
					// already returned true; reversing the operands would skip it.
					isUpdatePerformed = helper.updateConfigurationData(configurationDataMementos) || isUpdatePerformed;
					IProcessAttachment[] attachments = helper.getAttachmentsToAdd();
					if (attachments != null && attachments.length > 0) {
						// Proposed attachments are only collected here; whether each one is added
						// is decided later by its path.
						attachmentsToAdd.addAll(Arrays.asList(attachments));
					}
					isUpdatePerformed = helper.updateSpecification(rootMemento, specificationBeforeChanges) || isUpdatePerformed;
	
					if (isUpdatePerformed) {
						isProjectAreaUpdated = true;
					}
			}
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
		return isProjectAreaUpdated;
	}

	/**
	 * Returns the first data child of the root's first project-configuration child, or null when
	 * either element is absent.
	 */
	private IMemento getDataMemento(IMemento rootMemento) {
		IMemento[] children = rootMemento.getChildren(PROJECT_CONFIGURATION);
		if (children.length > 0) {
			IMemento[] dataMementos = children[0].getChildren(DATA);
			if (dataMementos.length > 0) {
				return dataMementos[0];
			}
		}
		return null;
	}

	private IMemento[] getConfigurationDataMementos(IMemento rootMemento) {
		IMemento dataMemento = getDataMemento(rootMemento);
		if (dataMemento != null) {
			IMemento[] configurationDataMementos = dataMemento
					.getChildren(CONFIGURATION_DATA);
			return configurationDataMementos;
		}
		// An empty array rather than null lets helpers iterate without a null check.
		return new IMemento[0];
	}	
    
	/**
	 * Reads the whole content into memory and decodes it with the content's own character
	 * encoding.
	 */
	protected String createStringFromContent(IContent content, IProgressMonitor monitor) throws TeamRepositoryException, UnsupportedEncodingException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		getServiceContext().getContentService().retrieveContent(content, stream);
        return new String(stream.toByteArray(), content.getCharacterEncoding());
	}

	protected IContent createXMLContentFromString(String xmlContent, IContent predecessor, IProgressMonitor monitor) throws TeamRepositoryException, UnsupportedEncodingException {
        // The string is encoded as UTF-8, matching the encoding name passed to storeContent3
        // below.
        byte[] bytes = xmlContent.getBytes("UTF8"); //$NON-NLS-1$
        InputStream stream = new ByteArrayInputStream(bytes);
        // With no predecessor, the new content is stored with a null predecessor id.
        UUID predecessorId = null;
        if (predecessor != null) {
            predecessorId = predecessor.getContentId();
        }
        HashCode hashCode;
        try {
            hashCode = HashCode.createHashCode(stream);
            // Computing the hash reads the stream to its end; reset rewinds the
            // ByteArrayInputStream to its start so storeContent3 receives all bytes.
            stream.reset();
        }
        catch (IOException e) {
        	throw new TeamRepositoryException(e);
        }
        return getServiceContext().getContentService().storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, stream, bytes.length, predecessorId, hashCode);//$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Must be set through setServiceContext before update, which otherwise throws
     * IllegalStateException.
     */
    private IProjectAreaUpdateServiceContext fServiceContext = null;
    
	public void setServiceContext(IProjectAreaUpdateServiceContext context) {
		fServiceContext = context;
	}
	
	protected IProjectAreaUpdateServiceContext getServiceContext() {
		return fServiceContext;
	}	
}
