/*
 * Imports a process definition from an exported directory into the repository. It reads the
 * version, components, name, id, summary, specification, state and attachment files from the base
 * directory, fills a new or existing definition item, and stores the file contents. It then saves
 * the definition and its attachments with a single call to saveProcessDefinitionImport.
 * saveProcessDefinitionImportWithParticipants wraps this in a transaction. It first has every
 * registered import participant import uncommitted, then saves the definition, then commits each
 * participant with the new definition's UUID, and rolls back every participant recorded in a
 * shared map if anything throws.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.common.InternalProcessCommon;
import com.ibm.team.process.internal.common.service.IProcessDefinitionImportParticipantService;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Helper class encapsulating things needed for import of process definitions
 * 
 * 
 */
public class ProcessDefinitionImportHelper implements ProcessDefinitionServerImportUtil.IDefinitionImportHelper {

	private IProcessServerService fProcessService;
	private IContentService fContentService;
	private IServerDescriptionService fServerDescriptionService;
	private IServiceContext fServiceContext;
	
	/**
	 * Peer services are looked up once here; isJTSModeEnabled is written to cope with the server
	 * description service being null.
	 */
	public ProcessDefinitionImportHelper(IServiceContext serviceContext) {
		this.fProcessService = (IProcessServerService)serviceContext.getPeerService(IProcessServerService.class);
		this.fContentService = (IContentService)serviceContext.getPeerService(IContentService.class);
		this.fServerDescriptionService = (IServerDescriptionService) serviceContext
                .getPeerService(IServerDescriptionService.class);
		this.fServiceContext = serviceContext;
	}
	
	/**
	 * System.arraycopy checks each element when copying from IItem[] into IProcessItem[], so a
	 * returned item that is not an IProcessItem raises ArrayStoreException rather than being
	 * dropped.
	 */
	public IProcessItem[] saveProcessItems(IProcessItem[] items, IProgressMonitor monitor) throws TeamRepositoryException {
		IItem[] clientItems = fProcessService.saveProcessDefinitionImport(items).getClientItems();
		IProcessItem[] result = new IProcessItem[clientItems.length];
		System.arraycopy(clientItems, 0, result, 0, clientItems.length);
		return result;
	}

	/**
	 * @param baseDir the directory to import from
	 * @param processId if not null, specify the process id to use
	 * @param processName if not null, specify the process name to use
	 * @param isOverwrite true if an existing process definition should be overwritten if it exists
	 * @param owningApplicationKey the key of the owning application
	 * @param monitor the progress monitor
	 * @return the process definition
	 * @throws TeamRepositoryException if errors occur
	 */
	private IProcessDefinition saveProcessDefinition(File baseDir, String processId, String processName, boolean isOverwrite, String owningApplicationKey, IProgressMonitor monitor) throws TeamRepositoryException {
		// IOException can come from the attachment step (reading attachments.txt lines and opening
		// attachment files) and is rethrown as a TeamRepositoryException.
		try {
			String versionInfoString;
			String versionPropertyName="version.txt";
			
			// version.txt must exist and hold non-blank text, and assertVersionMatch then checks
			// it against format version "2" before any other file is read.
			versionInfoString = ProcessDefinitionUtil.createStringFromFile(baseDir, versionPropertyName);
			if (versionInfoString == null || versionInfoString.trim().length()==0) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionImportHelper.0"), versionPropertyName)); //$NON-NLS-1$
			}
			
			ProcessDefinitionUtil.assertVersionMatch(versionInfoString, "2"); //$NON-NLS-1$
			
			String componentsString;
			String componentPropertyName="components.txt";
			
			componentsString = ProcessDefinitionUtil.createStringFromFile(baseDir, componentPropertyName);
			if (componentsString == null || componentsString.trim().length()==0) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionImportHelper.8"), componentPropertyName)); //$NON-NLS-1$
			}

			// When the owning application yields a map, the components are first checked against
			// its identifier and process version; the general components check below runs in every
			// case.
			Map appKeyVmap = ProcessDefinitionServerImportAndExportUtil.getFrontingAppIdentifierAndProcessVersion(owningApplicationKey, this.fServiceContext);
			if (appKeyVmap != null) {
				String processVersion = (String)appKeyVmap.get("version"); //$NON-NLS-1$
				String applicationIdentifier = (String)appKeyVmap.get("identifier"); //$NON-NLS-1$
				ProcessDefinitionServerImportUtil.assertValidComponents(componentsString, applicationIdentifier, processVersion);
			}			
			ProcessDefinitionServerImportUtil.assertValidComponents(componentsString); 

			// A non-null argument takes precedence over name.txt, but a blank value from either
			// source fails the import.
			if (processName == null) {
				processName = ProcessDefinitionUtil.createStringFromFile(baseDir, "name.txt"); //$NON-NLS-1$
			}
			if (processName == null || processName.trim().length()==0) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionImportHelper.1"), //$NON-NLS-1$
						"name.txt")); //$NON-NLS-1$
			}


			// Same rule as the name: the argument wins over processId.txt, and blank fails.
			if (processId == null) {
				processId = ProcessDefinitionUtil.createStringFromFile(baseDir, "processId.txt"); //$NON-NLS-1$
			}
			if (processId == null || processId.trim().length()==0) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionImportHelper.2"), //$NON-NLS-1$
						"processId.txt")); //$NON-NLS-1$
			}

			// contentURL may stay null, while a missing summary becomes the empty string.
			String contentURL = ProcessDefinitionUtil.createStringFromFile(baseDir, "contentURL.txt"); //$NON-NLS-1$
			String summary = ProcessDefinitionUtil.createStringFromFile(baseDir, "summary.txt"); //$NON-NLS-1$
			if (summary == null) {
				summary = ""; //$NON-NLS-1$
			}
			
			IProcessDefinition processDefinition = null;
			// Check for overwrite by looking up the existing process id
			// We must work on a working copy for overwrites
			if (isOverwrite) {
				IProcessDefinition existingProcessDefinition = fProcessService.findProcessDefinition(processId, owningApplicationKey, null);
				if (existingProcessDefinition != null) {
					processDefinition = (IProcessDefinition) existingProcessDefinition.getWorkingCopy();
				}
			}
			if (processDefinition==null) {
				processDefinition = (IProcessDefinition)IProcessDefinition.ITEM_TYPE.createItem();
				processDefinition.setProcessId(processId);
			} 

			processDefinition.setName(processName);
			processDefinition.setProcessContentPath(contentURL);
			processDefinition.getDescription().setSummary(summary);
			processDefinition.setOwningApplicationKey(owningApplicationKey);
			
			// Create contents from the files and add to the process
			IContent content;
			
			// The sub-monitors here take 50, 100, 50 and 500 ticks, 700 of the 1000 the caller
			// begins with; the description file is optional and is skipped when absent.
			content = createTextContentFromFile(baseDir, "description.txt", new SubProgressMonitor(monitor, 50)); //$NON-NLS-1$
			if (content != null) {
				processDefinition.getDescription().setDetails(content);
			}
			
			String specificationFilename = "specification.txt"; //$NON-NLS-1$
			
			// The specification is required and is stored in the process data under the
			// compiled-XML key.
			content = createTextContentFromFile(baseDir, specificationFilename, new SubProgressMonitor(monitor, 100));
			if (content == null) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionImportHelper.3"), specificationFilename)); //$NON-NLS-1$
			}
			processDefinition.getProcessData().put("com.ibm.team.internal.process.40.compiled.xml", content); //$NON-NLS-1$
			
			String stateFilename = "state.txt"; //$NON-NLS-1$
			
			// The state file is also required, stored under its own process data key.
			content = createTextContentFromFile(baseDir, stateFilename, new SubProgressMonitor(monitor, 50));
			if (content == null) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionImportHelper.4"), stateFilename)); //$NON-NLS-1$
			}
			processDefinition.getProcessData().put("com.ibm.team.internal.process.state.xml", content); //$NON-NLS-1$
			
			// The definition goes first and attachments are appended after it, so the cast of
			// result[0] below relies on the saved items coming back in this order.
			List itemsToSave = new ArrayList();
			itemsToSave.add(processDefinition);
			
			// Add the attachments
			addAttachments(processDefinition, baseDir, itemsToSave, new SubProgressMonitor(monitor, 500));
			
			IProcessItem[] itemsArray = (IProcessItem[]) itemsToSave.toArray(new IProcessItem[itemsToSave.size()]);
			IItem[] clientItems = fProcessService.saveProcessDefinitionImport(itemsArray).getClientItems();
			IProcessItem[] result = new IProcessItem[clientItems.length];
			System.arraycopy(clientItems, 0, result, 0, clientItems.length);
			return (IProcessDefinition) result[0];
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Save a process definition, its participants, etc. into the server
	 * @param baseDir
	 * @param processId
	 * @param processName
	 * @param isOverwrite
	 * @param owningApplicationKey
	 * @return the process definition item
	 * @throws TeamRepositoryException
	 */
	public IProcessDefinition saveProcessDefinitionImportWithParticipants(final File baseDir, final String processId, final String processName, final boolean isOverwrite, final String owningApplicationKey) throws TeamRepositoryException {
		
		// create a progress monitor
		final IProgressMonitor monitor = new NullProgressMonitor();
		// The monitor is a NullProgressMonitor, so tick counts only shape the sub-monitors and
		// report nothing.
		monitor.beginTask("", 1000); //$NON-NLS-1$
		 // The map is shared by the transaction body and the catch block, so participants that
		 // imported before a failure can still be rolled back.
		 final Map<IProcessDefinitionImportParticipantService, Object> participantToResultMap = new HashMap<IProcessDefinitionImportParticipantService, Object>();
		 try {
			// Order matters: participants import first, the definition is saved next, and commits
			// come last because each needs the saved definition's item UUID.
			Object result = fProcessService.runInTransaction(new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					// save all participants
					ProcessDefinitionImportHelper.saveParticipants(baseDir, isOverwrite, participantToResultMap);
				
					// save process definition
					IProcessDefinition processDefinition = saveProcessDefinition(baseDir, processId, processName, isOverwrite, owningApplicationKey, monitor);
				
					// commit participants
					for (Map.Entry<IProcessDefinitionImportParticipantService, Object> entry : participantToResultMap
							.entrySet()) {
						final IProcessDefinitionImportParticipantService participantService = entry.getKey();
						final Object importResult = entry.getValue();

						// Each participant receives its own uncommitted import result together
						// with the UUID string of the saved definition.
						participantService.commit(importResult, processDefinition.getItemId().getUuidValue());

					}
					return processDefinition;
				}
			});
			return (IProcessDefinition)result;
		 }catch (Exception e) {
			 // undo writes to participants
			for (Map.Entry<IProcessDefinitionImportParticipantService, Object> entry : participantToResultMap
					.entrySet()) {
				final IProcessDefinitionImportParticipantService participantService = entry.getKey();
				final Object importResult = entry.getValue();
				// Each rollback runs in SafeRunner so a failing rollback is only logged and does
				// not stop the remaining participants from rolling back.
				SafeRunner.run(new ISafeRunnable() {
					public void run() throws Exception {
						participantService.rollback(importResult);	
					}

					public void handleException(Throwable exception) {
						InternalProcessCommon.log(exception);
					}
				});
			}
			// Runtime exceptions are logged here; the exception is then rethrown unchanged if it
			// is a TeamRepositoryException, and wrapped in one otherwise.
			if (e instanceof RuntimeException) {
				// log the exception for supportability
				InternalProcessCommon.log(e);
			}
			if (e instanceof TeamRepositoryException) {
				throw (TeamRepositoryException) e;
			} else {
				throw new TeamRepositoryException(e);
			}	
		 }
	}
	
	/**
	 * Returns null when the file is missing, which callers treat either as an absent optional file
	 * or as an error. Otherwise it decodes the file as UTF-8 in 512-char chunks and stores the
	 * whole text as text/plain content.
	 */
	public IContent createTextContentFromFile(File baseDir, String filename, IProgressMonitor monitor) throws TeamRepositoryException {
		File file = new File(baseDir, filename);
		if (!file.exists()) {
			return null;
		}
		InputStreamReader is = null;
		try {
			StringBuffer buf = new StringBuffer();
			is = new InputStreamReader(new FileInputStream(file), "UTF-8"); //$NON-NLS-1$
			char[] chars = new char[512];
			int numRead;
			numRead = is.read(chars);
			while (numRead != -1) {
				buf.append(chars, 0, numRead);
				numRead = is.read(chars);
			}
			return fContentService.storeText("text/plain", buf.toString(), null); //$NON-NLS-1$
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			// Close failures are ignored so they cannot replace the stored content or the original
			// exception.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
	/**
	 * Returns null for a missing file. Otherwise the file is read three times: once to count its
	 * bytes, once to compute its hash, and once as the stream handed to storeContent3 with that
	 * size and hash. For example, a 1300-byte file is read as 512 + 512 + 276 bytes, giving a size
	 * of 1300.
	 */
	public IContent createBinaryContentFromFile(File file, IProgressMonitor monitor) throws TeamRepositoryException, IOException {
		if (!file.exists()) {
			return null;
		}
		FileInputStream is = new FileInputStream(file);
		try {
			int size = 0;
			byte[] bytes = new byte[512];
			int numRead;
			numRead = is.read(bytes);
			while (numRead != -1) {
				size += numRead;
				numRead = is.read(bytes);
			}
			// The counting stream is closed before is is pointed at a fresh stream; the finally
			// block closes the stream passed to storeContent3.
			is.close();
			HashCode hashCode = HashCode.createHashCode(new FileInputStream(file));
			is = new FileInputStream(file);
			// There is no known type for the content of an attachment.
			return fContentService.storeContent3("application/unknown", null, LineDelimiter.LINE_DELIMITER_NONE,  //$NON-NLS-1$
						is, size, null, hashCode);
		} finally {
			is.close();
		}
	}

	/**
	 * Without a server description service, JTS mode is reported as off.
	 */
	public boolean isJTSModeEnabled() throws TeamRepositoryException {
		if (this.fServerDescriptionService != null) {
			return ApplicationVisibilityUtil.isJTSModeEnabled(this.fServerDescriptionService);
		} else {
			return false;
		}
	}

    /**
     * Builds a fresh registry on each call and runs each participant's uncommitted import in
     * SafeRunner. The one-element array carries the exception out of the anonymous handler. The
     * first failure stops the loop and is rethrown, unchanged if it is a TeamRepositoryException
     * and wrapped otherwise. The failing participant is never put in the map, because the put
     * follows the import, but the earlier ones are there for the caller's rollback.
     */
    private static void saveParticipants(final File baseDir, final boolean isOverwrite, final Map<IProcessDefinitionImportParticipantService, Object> participantServiceToImportedResultMap)
    throws TeamRepositoryException {
	    ProcessDefinitionImportParticipantRegistry registry = new ProcessDefinitionImportParticipantRegistry();
	    IProcessDefinitionImportParticipantService[] allParticipantServices;
	    try {
		    allParticipantServices = registry.getImportParticipants();
	    } catch (CoreException e) {
	    	throw new TeamRepositoryException(e);
	    } catch (TeamServiceRegistryException e) {
	    	throw new TeamRepositoryException(e);
	    }
	    final Throwable[] throwable = new Throwable[1];
	    for (final IProcessDefinitionImportParticipantService participant : allParticipantServices) {
	    	SafeRunner.run(new ISafeRunnable() {
	    		public void run() throws Exception {
	    			Object importedResult = participant.importParticipantUncommitted(baseDir, isOverwrite);
	    			participantServiceToImportedResultMap.put(participant, importedResult);
	    		}	
	    		public void handleException(Throwable exception) {
	    			throwable[0] = exception;
	    		}
	    	});
	    	if (throwable[0] != null) {
	    		// we ran into an error - throw an exception so caller knows
	    		Throwable iae = throwable[0];
	    		if (iae instanceof TeamRepositoryException) {
	    			throw (TeamRepositoryException)iae;
	    		} else {
	    			throw new TeamRepositoryException(iae);
	    		}
	    	}
	    }
    }
    
	// find all the files recursively and return them
	private static void findFiles(File baseDir, List foundFiles) {
		// Recurses depth-first into subdirectories and collects regular files only.
		File[] children = baseDir.listFiles();
		for (int i = 0; i < children.length; i++) {
			File child = children[i];
			if (child.isFile()) {
				foundFiles.add(child);
			} else if (child.isDirectory()) {
				findFiles(child, foundFiles);
			}
			
			// Other types of files we ignore
		}		
	}
	/**
	 * Clearing the attachments first makes an overwrite replace the old set instead of adding to
	 * it.
	 */
	private void addAttachments(IProcessDefinition processDefinition, File baseDir, List attachmentsToSave, IProgressMonitor monitor) throws TeamRepositoryException, IOException {
		// Remove pre-existing attachments (if any) - should only be in cases where we are overwriting an existing process definition
		processDefinition.setAttachments(new IProcessAttachment[0]);

		File attachmentsRoot = new File(baseDir, "attachments"); //$NON-NLS-1$
		// The attachments folder is optional, but once it exists attachments.txt becomes required.
		if (!attachmentsRoot.exists() || !attachmentsRoot.isDirectory()) {
			// The attachments folder is optional
			return;
		}
		
		String attachmentsProperty = "attachments.txt"; //$NON-NLS-1$
		String attachmentsPropertyContent = ProcessDefinitionUtil.createStringFromFile(baseDir, attachmentsProperty);
		if (attachmentsPropertyContent == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionImportHelper.5"), attachmentsProperty)); //$NON-NLS-1$
		}
		
		// Create a list of the paths from the attachmentsPropertyContent
		List attachmentPaths = new ArrayList();
		// Each line of attachments.txt is an attachment path, and its zero-based line number is
		// the index that attachment files are named by.
		BufferedReader lnnbr = new BufferedReader(new StringReader(attachmentsPropertyContent));
		String line;
		line = lnnbr.readLine();
		while (line != null) {
			attachmentPaths.add(line);
			line = lnnbr.readLine();
		}
		
		// Create a list of the files under the attachments directory
		List foundFiles = new ArrayList();
		findFiles(attachmentsRoot, foundFiles);
		
		// find the number of kilobytes of all the attachments
		int totalSize = 0;
		Iterator files = foundFiles.iterator();
		while (files.hasNext()) {
			File file = (File) files.next();
			int size = (int) Math.ceil(file.length()/1000.0);
			if ((Integer.MAX_VALUE - (totalSize + size)) > 0) {
				totalSize = totalSize + size;
			} else {
				totalSize = Integer.MAX_VALUE;
			}
		}
		monitor.beginTask("", totalSize);
		// For each file found, create a process attachment and add it to the process definition and content to the attachments dir
		files = foundFiles.iterator();
		while (files.hasNext()) {
			File file = (File) files.next();
			// Each attachment's sub-monitor gets the same rounded kilobyte count that went into
			// the total.
			int size = (int) Math.ceil(file.length()/1000.0);
			IProcessAttachment attachment = (IProcessAttachment)IProcessAttachment.ITEM_TYPE.createItem();
			IPath path = new Path(file.getName());
			int index;
			try {
				index = Integer.parseInt(path.removeFileExtension().toString());
			} catch (NumberFormatException nfe) {
				continue;
			}
			
			// An index past the last line, or one that points at an empty line, fails the whole
			// import instead of skipping the file.
			if (index >= attachmentPaths.size()) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionImportHelper.6"),  //$NON-NLS-1$
						attachmentsProperty, file.getName()));
			}
			
			String attachmentPath = (String)attachmentPaths.get(index);
			if (attachmentPath==null || attachmentPath.length()==0) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionImportHelper.7"),  //$NON-NLS-1$
						attachmentsProperty, file.getName()));
			}
			
			attachment.setPath(attachmentPath);

			IContent content = createBinaryContentFromFile(file, new SubProgressMonitor(monitor, size));
			attachment.setContent(content);
			processDefinition.addAttachment(attachment);
			// The attachment is linked to the definition in both directions and queued after the
			// definition so both are saved in the same call.
			attachment.setProcessContainer(processDefinition);
			attachmentsToSave.add(attachment);
		}
	}
}
