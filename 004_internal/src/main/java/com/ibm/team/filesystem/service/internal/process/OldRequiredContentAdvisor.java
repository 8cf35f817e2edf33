package com.ibm.team.filesystem.service.internal.process;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.util.StreamSearchUtil;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.process.DeliverOperationData;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The required content advisor. This advisor checks if a required text string exists within files matching a
 * particular name pattern.
 */
public class OldRequiredContentAdvisor extends AbstractService implements IOperationAdvisor {

	private static final String TAG_REQUIRED_TEXT= "requiredText"; //$NON-NLS-1$
	private static final String TAG_INSERT_TEXT= "insertText"; //$NON-NLS-1$
	private static final String ATTR_TEXT= "text"; //$NON-NLS-1$
	private static final String TAG_FILE_PATTERN= "filePattern"; //$NON-NLS-1$
	private static final String ATTR_PATTERN= "pattern"; //$NON-NLS-1$

	//
	//	Element and attribute names used in the data of the required content problem.
	//
	private static final String DATA_TAG_DATA= "data";
	/**
	 * These names are the attributes of the serialized problem data; readers of that data depend
	 * on them staying unchanged.
	 */
	public static final String DATA_ATTR_FILE_ITEMID= "fileItemId";
	public static final String DATA_ATTR_FILE_NAME= "fileName";
	public static final String DATA_ATTR_COMPONENT_ITEMID= "componentItemId";
	public static final String DATA_ATTR_WORKSPACE_ITEMID= "sourceWorkspaceId";
	public static final String DATA_TAG_FILE= "file";
	public static final String DATA_ATTR_REQUIRED_CONTENT= "requiredContent";
	public static final String DATA_ATTR_INSERT_TEXT= "insertText";

	/**
	 * Settings read from the advisor configuration. A null fComponents means every component is
	 * checked.
	 */
	private static class State {
		private String fFilePattern;
		private String fRequiredText;
		private String fInsertText;
		private List<String> fComponents;

	}

	/**
	 * Identifies one file that lacks the required content, together with the workspace and
	 * component it was delivered from.
	 */
	private static class FileDescriptor {

		private final IWorkspaceHandle workspace;
		private final IComponentHandle component;
		private final IFileItem file;

		FileDescriptor(IWorkspaceHandle workspace, IComponentHandle component, IFileItem file) {
			this.workspace= workspace;
			this.component= component;
			this.file= file;
		}
	}

	/**
	 * Operations other than Deliver are ignored and produce no info.
	 */
	public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
		// We only handle Deliver.
		if (!(operation.getOperationData() instanceof DeliverOperationData)) {
			return;
		}
		DeliverOperationData data= (DeliverOperationData)operation.getOperationData();
		State state= initialize(advisorConfiguration);
		try {
			addProblems(state, data, advisorConfiguration, collector, monitor);
		} catch (TeamRepositoryException e) {
			// A repository failure while checking becomes an exception info in the collector
			// instead of escaping run.
			collector.addInfo(collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.8"), e)); //$NON-NLS-1$
		}
	}

	/**
	 * A child element repeated in the configuration overwrites the earlier value; a missing one
	 * leaves the field null, which makes getProblem skip every file.
	 */
	private State initialize(IProcessConfigurationElement advisorConfiguration) {
		State state= new State();
		IProcessConfigurationElement[] children= advisorConfiguration.getChildren();
		for (int i= 0; i < children.length; i++) {
			IProcessConfigurationElement child= children[i];
			String elementName= child.getName();
			if (elementName.equals(TAG_FILE_PATTERN)) {
				state.fFilePattern= child.getAttribute(ATTR_PATTERN);
			} else if (elementName.equals(TAG_REQUIRED_TEXT)) {
				state.fRequiredText= child.getAttribute(ATTR_TEXT);
			} else if (elementName.equals(TAG_INSERT_TEXT)) {
				state.fInsertText= child.getAttribute(ATTR_TEXT);
			}
		}
		return state;
	}

	private void addProblems(State state, DeliverOperationData data, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {

		IWorkspace sourceWorkspace= data.getSourceWorkspace();
		IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
		IScmService scmService= (IScmService)getService(IScmService.class);
		IServerSideVersionedContentService contentService= (IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class);

		List<IChangeSetHandle> changeSetHandles= data.getChangeSetHandles();
		IItemServiceIterator changeSetIterator= ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, changeSetHandles.toArray(new IItemHandle[changeSetHandles.size()]), IRepositoryItemService.COMPLETE);

		// The change-set work takes 950 ticks of the parent monitor and is divided into 1000 units
		// per change set; with 3 change sets the task has 3000 units.
		IProgressMonitor changeSetMonitor= new SubProgressMonitor(monitor, 950);
		changeSetMonitor.beginTask(Messages.getString("OldRequiredContentAdvisor.9"), changeSetHandles.size() * 1000); //$NON-NLS-1$
		while (changeSetIterator.hasNext()) {
			IChangeSet changeSet= (IChangeSet)changeSetIterator.next();
			// A change set that cannot be fetched is reported on its own and the remaining change
			// sets are still checked.
			if (changeSet == null) {
				collector.addInfo(collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.10"), //$NON-NLS-1$
						new TeamRepositoryException(Messages.getString("OldRequiredContentAdvisor.11")))); //$NON-NLS-1$
				continue;
			}
			IComponentHandle componentHandle= changeSet.getComponent();
			// The component is fetched only to compare its name with fComponents; if it resolves
			// to null the component restriction is not applied.
			IComponent component= (IComponent)itemService.fetchItem(componentHandle, null);

            // We skip the rest of the processing if...
            // .. there is a component restriction
            // .. and we were able to resolve component
            // .. and resolved component isn't on the list of restricted components
            if ( component != null && (state.fComponents != null && !state.fComponents.contains(component.getName())) ) {
                continue;
            }
			// Collect files that are missing required content before calling setProblemData. We pass this
			// list to setProblemData.
			List<FileDescriptor> filesMissingContent= new LinkedList<FileDescriptor>();

			for (IChange change : changeSet.changes()) {
				// Only additions and modifications are checked
				if (change.kind() == 1 || (change.kind() & 2) == 2) {
					IVersionableHandle versionableHandle= change.afterState();
					// The after state is fetched because the content to check is the version being
					// delivered.
					IVersionable versionable= (IVersionable)scmService.fetchState(versionableHandle, null, null);
					if (versionable instanceof IFileItem) {
						IFileItem file= (IFileItem)versionable;
						// Files missing the required content are added to filesMissingContent; a problem is
						// only returned if the content could not be checked.
						IReportInfo problem= getProblem(state, sourceWorkspace, componentHandle, file, contentService, collector, filesMissingContent);
						if (problem == null) {
							continue;
						}
						Exception dataException= null;
						
						// Only an IAdvisorInfo can carry problem data.
						if (problem instanceof IAdvisorInfo) {
							try {
								// The problem here is the exception info for a file that could not
								// be read; its data lists every file found missing content so far
								// in this change set, not only this file.
								setProblemData(state, (IAdvisorInfo)problem, itemService, filesMissingContent, sourceWorkspace, componentHandle, file);
							} catch (ParserConfigurationException e) {
								dataException= e;
							} catch (TransformerException e) {
								dataException= e;
							} catch (IOException e) {
								dataException= e;
							} catch (TeamRepositoryException e) {
								dataException= e;
							}
						}
						
						// The problem is added before any data error is reported, so a failure to
						// build the data never hides the original problem.
						collector.addInfo(problem);
						// If there was an exception in setting the data then log this but continue to work.
						if (dataException != null) {
							IReportInfo exceptionInfo= collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.12"), dataException);
							exceptionInfo.setSeverity(2);
							collector.addInfo(exceptionInfo);
						}					
					}
				}
			}
			// Log a single problem for a component which identifies the list of files in the workspace which are missing their content
			if (filesMissingContent.size() > 0) {
				// The cast to IAdvisorInfo in the setProblemData call below relies on
				// createProblemInfo returning one.
				IReportInfo problem= collector.createProblemInfo(Messages.getString("OldRequiredContentAdvisor.14"), //$NON-NLS-1$
																 Messages.getString("OldRequiredContentAdvisor.14"), //$NON-NLS-1$
																 "com.ibm.team.process.internal.definitions.requiredContentProblem"); //$NON-NLS-1$
				
				Exception unexpected= null;
				try {
					// The list is non-empty here because of the size check, so get(0) cannot fail;
					// its first file supplies the root element attributes.
					setProblemData(state, (IAdvisorInfo)problem, itemService, filesMissingContent, sourceWorkspace, componentHandle, filesMissingContent.get(0).file);
				} catch (ParserConfigurationException e) {
					unexpected= e;
				} catch (TransformerException e) {
					unexpected= e;
				} catch (IOException e) {
					unexpected= e;
				} catch (TeamRepositoryException e) {
					unexpected= e;
				}
				
				collector.addInfo(problem);
				if (unexpected != null) {
					IReportInfo exceptionInfo= collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.12"), unexpected);
					exceptionInfo.setSeverity(2);
					collector.addInfo(exceptionInfo);
				}
			}
		}

	}

	/**
	 * Add the given file to filesMissingContent if it matches the file pattern and lacks the required text.
	 * Return an exception info if the content could not be checked, otherwise null.
	 */
	protected IReportInfo getProblem(State state, IWorkspaceHandle sourceWorkspace, IComponentHandle component, IFileItem file, IServerSideVersionedContentService contentService, IAdvisorInfoCollector collector, List<FileDescriptor> filesMissingContent) {
		// If the required text or filePattern are not set then fail silently...
		// This is not a fatal error...the client simply needs to check the configuration
		// of this process advisor
		if (state.fRequiredText != null && state.fFilePattern != null) {
			// If the filename matches the pattern then do additional checks
			if (file.getName().matches(state.fFilePattern)) {
				try {
					// If we cannot find the required text then record the file
					if (!contentContains(state, file, contentService)) {
						filesMissingContent.add(new FileDescriptor(sourceWorkspace, component, file));
					}
				} catch (IOException e) {
					return collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.13"), e); //$NON-NLS-1$
				} catch (TeamRepositoryException e) {
					return collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.13"), e); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

	private boolean contentContains(final State state, final IFileItem file, IServerSideVersionedContentService contentService) throws TeamRepositoryException, IOException {
		// Fetch the file's content and check if it has the required text
		// We assume file content is text, encoded according to the information in file.
		final Charset charset= getCharsetFor(file);
		final IOException[] exception= new IOException[1];
		final boolean[] contains= new boolean[1];
		// The receiver cannot throw IOException, so it is parked in exception[0] and rethrown
		// after the fetch; the one-element arrays exist only to carry results out of the anonymous
		// class.
		contentService.fetchContentWithReceiverTrusted(file, file.getContent().getHash(),
            new IServerSideVersionedContentService.IVersionedContentReceiver() {
                public void receiveContent(long length, InputStream in) throws TeamRepositoryException {
                    try {
                        // The reported length bounds the search of the stream.
                        contains[0]= StreamSearchUtil.streamContains(new InputStreamReader(in, charset), length, state.fRequiredText, null);
                    } catch (IOException e) {
                        exception[0]= e;
                    }
                }
        });
		// Check for internal exception raised when receiving content.
		if (exception[0] != null) {
			throw exception[0];
		}
		return contains[0];
	}

	/**
	 * Returns the platform default charset when the file has no encoding, or when its name is
	 * illegal or unsupported, so the content is always read with some charset rather than failing.
	 */
	private Charset getCharsetFor(IFileItem file) {
		String encoding= file.getContent().getCharacterEncoding();
		if (encoding != null) {
			try {
				return Charset.forName(encoding);
			} catch (IllegalCharsetNameException e) {
			} catch (UnsupportedCharsetException e) {
			}
		}
		return Charset.defaultCharset();
	}

	/**
	 * Set the data of problem as serialized XML describing the workspace, component and file, the configured
	 * required and insert text, and the files missing the required content.
	 */
	protected void setProblemData(State state, IAdvisorInfo problem, IRepositoryItemService itemService, List<FileDescriptor> filesMissingContent, IWorkspaceHandle sourceWorkspace, IComponentHandle componentHandle, IFileItem file) throws ParserConfigurationException, TransformerException, IOException, DOMException, TeamRepositoryException {
		Document doc= DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root= doc.createElement(DATA_TAG_DATA);
		// Root attributes that identify a single file are written only when workspace, component
		// and file are all known; the file list below is written either way.
		if (sourceWorkspace != null && componentHandle != null && file != null) {
			root.setAttribute("repositoryRoot", itemService.getRepositoryRoot().getItemId().getUuidValue());
			root.setAttribute(DATA_ATTR_WORKSPACE_ITEMID, sourceWorkspace.getItemId().getUuidValue());
			root.setAttribute(DATA_ATTR_COMPONENT_ITEMID, componentHandle.getItemId().getUuidValue());
			root.setAttribute(DATA_ATTR_FILE_ITEMID, file.getItemId().getUuidValue());
			root.setAttribute(DATA_ATTR_FILE_NAME, file.getName());
		}
		doc.appendChild(root);
		// Subclasses can override appendToProblemData to add their own content; the problem object
		// is passed to it as custom.
		appendToProblemData(state, filesMissingContent, root, problem.getProblemObject(), doc);
		// The serialized XML string is what gets stored as the problem data.
		String data= AbstractModel.serializeDocument(doc);
		problem.setData(data);
	}
      
	protected void appendToProblemData(State state, List<FileDescriptor> filesMissingContent, Element dataElement, Object custom, Document doc) {
		dataElement.setAttribute(DATA_ATTR_REQUIRED_CONTENT, state.fRequiredText);
		dataElement.setAttribute(DATA_ATTR_INSERT_TEXT, state.fInsertText);
		for (FileDescriptor fileDescriptor : filesMissingContent) {
			// Each missing file becomes one child element carrying its own workspace, component,
			// item id and name.
			Element fileElement= doc.createElement(DATA_TAG_FILE);
			fileElement.setAttribute(DATA_ATTR_WORKSPACE_ITEMID, fileDescriptor.workspace.getItemId().getUuidValue());
			fileElement.setAttribute(DATA_ATTR_COMPONENT_ITEMID, fileDescriptor.component.getItemId().getUuidValue());
			fileElement.setAttribute(DATA_ATTR_FILE_ITEMID, fileDescriptor.file.getItemId().getUuidValue());
			fileElement.setAttribute(DATA_ATTR_FILE_NAME, fileDescriptor.file.getName());
			dataElement.appendChild(fileElement);
		}
	}
}
