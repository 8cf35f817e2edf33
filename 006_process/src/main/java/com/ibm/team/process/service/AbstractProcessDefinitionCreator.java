package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * An implementation of a process definition creator advisor.
 * <p>During the creation of the process definition, the following
 * services are available from the context:</p> 
 * <ul>
 * <li>{@link IProcessServerService}</li>
 * <li>{@link IContentService}</li>
 * </ul>
 * <p>It's up to subclasses to determine exactly what is created and
 * to contribute any additional data to the newly created process
 * definition.</p> 
 */
public abstract class AbstractProcessDefinitionCreator implements IProcessDefinitionCreator {

	/**
	 * Set through setProcessId before create; create looks up and stamps the definition with this
	 * id, so a null id is passed straight to the lookup.
	 */
	private String fProcessId;

	/**
	 * Returns the name of the new definition.
	 * @return  the name of the new definition
	 */
	protected abstract String getName();
	
	/**
	 * Returns the summary for new definition.
	 * @return  the summary for the new definition
	 */
	protected abstract String getSummary();
	
	/**
	 * Returns the specification of the new definition.
	 * @param oldVersionId  the id of the current version; may be <code>null</code>
	 * @param context  the process context; will not be <code>null</code>
	 * @return  the specification of the new definition
	 * @throws TeamRepositoryException
	 */
	protected abstract IContent getProcessSpecification(UUID oldVersionId, ICreationContext context) throws TeamRepositoryException;
	
	/**
	 * Returns the state file of the new definition.
	 * @param oldVersionId  the id of the current state file; may be <code>null</code>
	 * @param context  the process context; will not be <code>null</code>
	 * @return  the state of the new definition
	 * @throws TeamRepositoryException
	 */
	protected abstract IContent getProcessState(UUID oldVersionId, ICreationContext context) throws TeamRepositoryException;
	
	/**
	 * Returns the zipped content of the new definition.
	 * @param oldVersionId  the id of the current content file; may be <code>null</code>
	 * @param context  the process context; will not be <code>null</code>
	 * @return  the zipped content of the new definition
	 * @throws TeamRepositoryException
	 */
	protected IContent getProcessContent(UUID oldVersionId, ICreationContext context) throws TeamRepositoryException {
		return null;
	}
	
	/**
	 * Returns the home page inside a zipped content
	 * @return the home page inside a zipped content
	 */
	protected String getHomePageInsideProcessContent() {
		return null;
	}
	
	/**
	 * Creates any additional data needed for the new process definition.
	 * @param descriptor  the new process definition
	 * @param itemsToSave  a list of items created
	 * @param context  the process context
	 * @throws TeamRepositoryException
	 */
	protected void createAdditions(IProcessDefinition descriptor, ArrayList<IProcessItem> itemsToSave, ICreationContext context) throws TeamRepositoryException {
		// nothing to do
	}
	
	/** 
	 * Imports the description of the process definition.
	 * @param descriptor  the new process definition
	 * @param context  the process context
	 * @throws TeamRepositoryException
	 */
	protected void importProcessDescription(IProcessDefinition descriptor, ICreationContext context) throws TeamRepositoryException {
		// nothing to do
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.service.IProcessDefinitionCreator#create
	 */
	public final IProcessDefinition create(ICreationContext context) throws TeamRepositoryException {
		return create(null, context);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.service.IProcessDefinitionCreator#create
	 */
	public final IProcessDefinition create(final String owningApplicationKey, final ICreationContext context) throws TeamRepositoryException {
		final IProcessDefinition processDefinition;
		final ArrayList<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
		
		// first obtain a working copy
		IProcessServerService processService = context.getProcessService();
		// Reuses a working copy of an existing definition with this id and key, or builds a new
		// item, so running create again updates rather than duplicates.
		processDefinition = getMutableProcessDefinition(fProcessId, owningApplicationKey, processService);
		itemsToSave.add(processDefinition);

		processDefinition.setName(getName());
		processDefinition.getDescription().setSummary(getSummary());

		// set attachments property to an empty value
		processDefinition.setAttachments(new IProcessAttachmentHandle[0]);
		processDefinition.setOwningApplicationKey(owningApplicationKey);
		
		// set the specification and state items
		Map<String, IContent> definitionData = processDefinition.getProcessData();
		UUID predecessorId = null;
		// The old content id, if any, is handed to the subclass as the predecessor so the new
		// content can be stored as its successor.
		IContent content = definitionData.get("com.ibm.team.internal.process.40.compiled.xml");
		if (content != null) {
			predecessorId = content.getContentId();
		}
		definitionData.put("com.ibm.team.internal.process.40.compiled.xml", getProcessSpecification(predecessorId, context));
		// Reset so the state file does not inherit the specification's predecessor when it has no
		// content of its own.
		predecessorId = null;
		content = definitionData.get("com.ibm.team.internal.process.state.xml");
		if (content != null) {
			predecessorId = content.getContentId();
		}
		definitionData.put("com.ibm.team.internal.process.state.xml", getProcessState(predecessorId, context));
		
		// set the process content path
		String processContentPath = getProcessContentPath();
		// An explicit content path wins; the zipped content is consulted only when
		// getProcessContentPath returns null.
		if (processContentPath != null) {
			processDefinition.setProcessContentPath(processContentPath);
		} else {
			processContentPath = getHomePageInsideProcessContent();
			// A blank or whitespace-only home page means no zipped content attachment is created.
			if (processContentPath != null && processContentPath.trim().length() > 0) {
				processDefinition.setProcessContentPath(processContentPath);	
				// From here the variable holds the attachment name, not the home page; the home
				// page was already stored on the definition.
				processContentPath = "processContent.zip";
				IProcessAttachment processContentAttachment = createProcessContentAttachment(processDefinition, processContentPath, context);			
				processDefinition.addAttachment(processContentAttachment);
				itemsToSave.add(processContentAttachment);
			}		
		}
		
		// create the additions, save the items and import the description in one transaction
		return (IProcessDefinition) ((IItemsResponse) processService.runInTransaction(new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				createAdditions(processDefinition, itemsToSave, context);
				// Items added to itemsToSave by createAdditions are included because the array is
				// built only after it returns.
				IItemsResponse response = processService.saveProcessDefinitionImport(itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
				importProcessDescription(processDefinition, context);
				return response;
			}
		})).getFirstClientItem();
	}
	
	/**
	 * Returns the process content path of this process definition
	 * @return the process content path of this process definition
	 */
	protected String getProcessContentPath() {
		return null;
	}
	
	private IProcessDefinition getMutableProcessDefinition(String processId, String owningAppKey, IProcessServerService processService) throws TeamRepositoryException {
		// see if there's an existing definition
		IProcessDefinition definition = processService.findProcessDefinition(processId, owningAppKey, null);
		if (definition != null) {
			definition = (IProcessDefinition) definition.getWorkingCopy();
		} else {
			definition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
			definition.setProcessId(processId);
		}
		return definition;
	}
	
	/**
	 * Reuses an existing attachment at this path as a working copy, keeping its content id as
	 * predecessor, or creates a new one bound to the definition.
	 */
	private IProcessAttachment createProcessContentAttachment(IProcessDefinition definition, String processContentPath, ICreationContext context) throws TeamRepositoryException {
		IProcessAttachment attachment = null;
		UUID predecessorId = null;
		
		attachment = context.getProcessService().getProcessAttachment(definition, processContentPath);
		if (attachment != null) {
			IContent content = attachment.getContent();
			if (content != null) {
				predecessorId = content.getContentId();
			}
			attachment = (IProcessAttachment) attachment.getWorkingCopy();
		} else {
			attachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
			attachment.setProcessContainer(definition);
			attachment.setPath(processContentPath);
		}
		
		attachment.setContent(getProcessContent(predecessorId, context));		
		return attachment;
		
	}
	
	/** 
	 * Creates the XML file with the specified <code>filePath</code>
	 * in the bundle with the specified <code>bundleSymbolicName</code>.
	 * <p>The <code>contentService</code> must be not <code>null</null>
	 * and is used to create {@link IContent}.</p>
	 * @param filePath  the path of the XML file to create
	 * @param bundleSymbolicName  the symbolic name of the bundle which contains the file
	 * @param predecessorId  the id of the predecessor of the new content created
	 * @param contentService  the content service used to create {@link IContent} objects
	 * @return the {@link IContent} object created from the specified file
	 * @throws TeamRepositoryException
	 */
	protected final IContent createXMLContentFromFile(String filePath, String bundleSymbolicName, UUID predecessorId, IContentService contentService) throws TeamRepositoryException {
		return createContentFromFile(filePath, bundleSymbolicName, "application/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, predecessorId, contentService); //$NON-NLS-1$
	}
	
	/** 
	 * Creates the file with the specified <code>filePath</code> having the specified <code>contentType</code>
	 * and the specified encoding in the bundle with the specified <code>bundleSymbolicName</code>.
	 * <p>The <code>contentService</code> must be not <code>null</null>
	 * and is used to create {@link IContent}.</p>
	 * @param filePath  the path of the file to create
	 * @param bundleSymbolicName  the symbolic name of the bundle which contains the file
	 * @param contentType  the content type of the file
	 * @param encoding  the encoding of the file
	 * @param lineDelimiter  the line delimiter used for the content
	 * @param predecessorId  the id of the predecessor of the new content created
	 * @param contentService  the content service used to create {@link IContent} objects
	 * @return the {@link IContent} object created from the specified file
	 * @throws TeamRepositoryException
	 */
    protected final IContent createContentFromFile(String filePath, 
            				String bundleSymbolicName, 
            				String contentType,
            				String encoding,
            				LineDelimiter lineDelimiter,
            				UUID predecessorId,
            				IContentService contentService) throws TeamRepositoryException {
		// The file is opened three times because the length and the hash must both be known before
		// storeContent3 reads the stream. A file missing from the bundle leaves fileURL null.
		URL fileURL = FileLocator.find(bundleSymbolicName, new Path(filePath));
		long length = 0;
		try {
			// determine the length
			InputStream input = fileURL.openStream();
			try {
				// 4 KB reads; only the byte count is kept, e.g. 10000 bytes take three reads of
				// 4096, 4096 and 1808.
				byte[] buffer = new byte[1024*4];
				int n;
				while ((n = input.read(buffer)) != -1) {
					length += n;
				}
			} finally {
				input.close();
			}
			
			// compute the hash code
			input = fileURL.openStream();
			HashCode hashCode = null;
			try {
				hashCode = HashCode.createHashCode(input);
			} finally {
				input.close();
			}
			
			// store the content
			input = fileURL.openStream();
			IContent content = null;
			try {
				content = contentService.storeContent3(contentType, encoding, lineDelimiter, input, length, predecessorId, hashCode);
			} finally {
				input.close();
			}
			
			return content;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** 
	 * Finds and creates all the attachments under the specified <code>attachmentsDir</code>
	 * in the bundle with the specified <code>bundleSymbolicName</code>, sets the attachment handles of the
	 * specified <code>processDefinition</code>.
	 * <p>The <code>contentService</code> must be not <code>null</null>
	 * and is used to create {@link IContent}.</p>
	 * @param processDefinition  the process definition to set the attachment handles
	 * @param itemsToSave  the list to hold the items created, this parameter must be not <code>null</null>
	 * @param bundleSymbolicName  the symbolic name of the bundle which contains the file
	 * @param attachmentsDir  the directory relative to the bundle where all the attachments are located
	 * @param context  the creation context
	 * @throws TeamRepositoryException
	 */
	protected final void findAndCreateAllAttachments(IProcessDefinition processDefinition, ArrayList<IProcessItem> itemsToSave, String bundleSymbolicName, String attachmentsDir, ICreationContext context) throws TeamRepositoryException {
        // create list of attachments
        Bundle bundle = Platform.getBundle(bundleSymbolicName);
        IPath filePath, attachmentsDirPath = new Path(attachmentsDir);
        // Recursive search; only names containing a dot match the "*.*" pattern. A null result
        // means no entries and leaves the definition with no attachments.
        Enumeration<?> attachmentURLs = bundle.findEntries(attachmentsDir, "*.*", true);
        ItemHandleAwareHashSet attachments = new ItemHandleAwareHashSet();
        
        if (attachmentURLs != null) {
	        while (attachmentURLs.hasMoreElements()) {
	        	URL fileURL = (URL)attachmentURLs.nextElement();
		        int overlap;

				// determine the attachment's path
	    		filePath = new Path(fileURL.getPath());
	        	// The attachment path is the entry path after the leading segments shared with
	        	// attachmentsDir; entries sharing none, or equal to the directory itself, are
	        	// skipped.
	        	overlap = filePath.matchingFirstSegments(attachmentsDirPath);
	        	if (overlap > 0 && overlap < filePath.segmentCount()) {
	        		IPath relativePath = filePath.removeFirstSegments(overlap);
	        		// Nested paths get a leading slash, e.g. "a/b.txt" becomes "/a/b.txt", while a
	        		// single file name such as "c.txt" stays relative.
	        		if (relativePath.segmentCount() > 1) {
		        		relativePath = (new Path("/")).append(relativePath);
	        		}
	        		String path = relativePath.toString();
					
					// create the attachment item
	        		UUID predecessorId = null;
					IProcessAttachment attachment = context.getProcessService().getProcessAttachment(processDefinition, path);
					if (attachment != null) {
						IContent content = attachment.getContent();
						if (content != null) {
							predecessorId = content.getContentId();
						}
						attachment = (IProcessAttachment) attachment.getWorkingCopy();
					} else {
						attachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
						attachment.setProcessContainer(processDefinition);
						attachment.setPath(path);
					}
					attachment.setContent(createContentFromFile(filePath.toString(), bundleSymbolicName, "application/unknown", null, LineDelimiter.LINE_DELIMITER_NONE, predecessorId, context.getContentService()));
					itemsToSave.add(attachment);
					attachments.add(attachment);
	        	}
        	}
        }
        // Replaces all attachment handles with only those found here, unlike createAttachments
        // which adds to the existing ones.
        processDefinition.setAttachments((IProcessAttachmentHandle[]) attachments.toArray(new IProcessAttachment[attachments.size()]));
	}
	
	/** 
	 * Creates the attachments for the files listed in the table of contents file at <code>tocFilePath</code>
	 * in the bundle with the specified <code>bundleSymbolicName</code>, sets the attachment handles of the
	 * specified <code>processDefinition</code> to be an union of the attachment handles in the specified 
	 * <code>processDefinition</code> parameter and the attachment handles for newly created attachments.
	 * <p>The <code>contentService</code> must be not <code>null</null>
	 * and is used to create {@link IContent}.</p>
	 * @param processDefinition  the process definition to set the attachment handles
	 * @param itemsToSave  the list to hold the items created, this parameter must be not <code>null</null>
	 * @param bundleSymbolicName  the symbolic name of the bundle which contains the file
	 * @param tocFilePath  the path relative to the bundle where the table of content file is located
	 * @param context  the creation context
	 * @throws TeamRepositoryException
	 */
	protected final void createAttachments(IProcessDefinition processDefinition, ArrayList<IProcessItem> itemsToSave, String bundleSymbolicName, String tocFilePath, ICreationContext context) throws TeamRepositoryException {
		// obtain the root attachment path
		String attachmentsRootDir = (new Path(tocFilePath)).removeLastSegments(1).toPortableString();
		
		// for each attachment, create its content
		String[] filePaths = getFilePathsFromTOC(bundleSymbolicName, tocFilePath);
		for (int i = 0; i < filePaths.length; i++) {
			String filePath = filePaths[i];
			UUID predecessorId = null;
			IProcessAttachment attachment = context.getProcessService().getProcessAttachment(processDefinition, filePath);
			if (attachment != null) {
				IContent content = attachment.getContent();
				if (content != null) {
					predecessorId = content.getContentId();
				}
				attachment = (IProcessAttachment) attachment.getWorkingCopy();
			} else {
				attachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
				attachment.setProcessContainer(processDefinition);
				attachment.setPath(filePath);
			}
			// Paths are joined by plain concatenation, so TOC entries need a leading slash to land
			// inside the root directory.
			attachment.setContent(createContentFromFile(attachmentsRootDir + filePath, bundleSymbolicName, "application/unknown", null, LineDelimiter.LINE_DELIMITER_NONE, predecessorId, context.getContentService()));
			itemsToSave.add(attachment);
			processDefinition.addAttachment(attachment);
		}
	}
	
	private String[] getFilePathsFromTOC(String bundleSymbolicName, String tocFilePath) throws TeamRepositoryException {
		URL fileURL = FileLocator.find(bundleSymbolicName, new Path(tocFilePath));
		StringBuffer buffer = new StringBuffer();
		try {
			InputStream input = fileURL.openStream();
			try {
				byte[] buffer2 = new byte[1024*4];
				int n;
				while ((n = input.read(buffer2)) != -1) {
					// Bytes are decoded with the platform default charset, chunk by chunk, so a
					// multi-byte character split across a 4 KB boundary may decode wrongly.
					buffer.append(new String(buffer2, 0, n));
				}
			} finally {
				input.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		
		ArrayList<String> filePaths = new ArrayList<String>();
		// Entries are separated by any whitespace, so file paths containing spaces are split into
		// several entries. Duplicate entries are kept.
		StringTokenizer st = new StringTokenizer(buffer.toString());
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token != null && token.trim().length() > 0) {
				filePaths.add(token.trim());
			}
		}
		
		return (String[]) filePaths.toArray(new String[filePaths.size()]);
	}

	public void setProcessId(String processId) {
		fProcessId = processId;
	}
}
