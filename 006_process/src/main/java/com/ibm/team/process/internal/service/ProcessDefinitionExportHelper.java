/*
 * Builds a zip archive of a process template from either a project area or a process definition.
 * Both public export methods lead to one private method. It writes the name, optional metadata,
 * the compiled specification, the process state, the attachments, a component-version XML and a
 * fixed version marker as files under a "template" directory inside a fresh temporary folder.
 * Registered export participants then add their own files to that same directory before it is
 * zipped, and the temporary folder is deleted whether or not zipping succeeds. Content moves
 * between the repository content service and disk through readContent and writeFileFromContent.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.service.IProcessDefinitionExportParticipantService;
import com.ibm.team.process.internal.common.util.ProcessAttachmentFilePathComparator;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessDefinitionExportHelper implements ProcessDefinitionServerExportUtil.IDefinitionExportHelper {
	/**
	 * Name of the one directory that gets zipped; participants receive this directory as their
	 * exportDir.
	 */
	public static final String ARCHIVE_ROOT_DIRECTORY = "template";
	private static final String SPECIFICATION_FILENAME = "specification.txt";

	/**
	 * The three services are looked up once in the constructor; fServiceContext is kept for the
	 * fronting-application lookup in computeComponentModelContent.
	 */
	private IContentService fContentService;
	private IServerDescriptionService fServerDescriptionService;
	private IRepositoryItemService fRepoService;
	private IServiceContext fServiceContext;

	/**
	 * Binds one export source, a template id or a project area, to whichever participant service
	 * was set last. setParticipantService must be called before exportParticipant, and one
	 * instance is reused for every registered participant in turn.
	 */
	private static abstract class AbstractTemplateExportParticipant {

		protected IProcessDefinitionExportParticipantService participantService;

		public void setParticipantService(IProcessDefinitionExportParticipantService participantService) {
			this.participantService = participantService;
		}

		public abstract void exportParticipant(File exportDir) throws TeamRepositoryException;
	}

	/**
	 * Hands participants a template id; the definition overload passes the definition's item UUID
	 * string here.
	 */
	private static class TemplateExportParticipant extends AbstractTemplateExportParticipant {
		private String templateId;

		public TemplateExportParticipant(String templateId) {
			super();
			this.templateId = templateId;
		}

		@Override
		public void exportParticipant(File exportDir) throws TeamRepositoryException {
			this.participantService.exportParticipant(exportDir, templateId);
		}

	}

	/**
	 * Hands participants the project area object itself rather than an id.
	 */
	private static class ProjectAreaTemplateExportParticipant extends AbstractTemplateExportParticipant {

		private IProjectArea projectArea;

		public ProjectAreaTemplateExportParticipant(IProjectArea projectArea) {
			super();
			this.projectArea = projectArea;
		}

		@Override
		public void exportParticipant(File exportDir) throws TeamRepositoryException {
			this.participantService.exportParticipant(exportDir, projectArea);

		}
	}

	public ProcessDefinitionExportHelper(IServiceContext serviceContext) {
		this.fContentService = (IContentService) serviceContext.getPeerService(IContentService.class);
		this.fServerDescriptionService = (IServerDescriptionService) serviceContext
				.getPeerService(IServerDescriptionService.class);
		this.fRepoService = (IRepositoryItemService) serviceContext.getPeerService(IRepositoryItemService.class);
		this.fServiceContext = serviceContext;
	}

	@Override
	public File exportProcessDefinitionToArchive(IProjectArea projectArea, String name, String processId,
			String summary) throws TeamRepositoryException, IOException {
		// For a project area, name, process id and summary come from the caller, while the content
		// path and owning application key come from the area.
		return exportProcessDefinitionToArchive(projectArea, name, processId, summary,
				projectArea.getProcessContentPath(), projectArea.getOwningApplicationKey(),
				new ProjectAreaTemplateExportParticipant(projectArea));
	}

	@Override
	public File exportProcessDefinitionToArchive(IProcessDefinition definition)
			throws TeamRepositoryException, IOException {
		// For a definition every value comes from the definition, and getDescription() is
		// dereferenced directly, so it must not return null here.
		return exportProcessDefinitionToArchive(definition,definition.getName(), definition.getProcessId(), definition.getDescription().getSummary(),
				definition.getProcessContentPath(), definition.getOwningApplicationKey(), new TemplateExportParticipant(
						definition.getItemId().getUuidValue()));
	}

	private File exportProcessDefinitionToArchive(IProcessContainer processContainer, String name, String processId,
			String summary, String contentPath, String owningApplicationKey,
			AbstractTemplateExportParticipant participant) throws TeamRepositoryException, IOException {

		// The working folder and the final zip both sit in the content service's temporary
		// directory, and each gets a freshly generated UUID in its name so separate exports do not
		// share paths.
		File tempContentDir = new File(fContentService.getTemporaryDirectoryPath());
		File tempExportDir = ProcessDefinitionUtil.createFile(tempContentDir,
				"com.ibm.team.process.export-" + EcoreUtil.generateUUID(), true); //$NON-NLS-1$
		// createFile was asked for a directory; these two checks turn a missing or non-directory
		// result into a TeamRepositoryException before anything is written.
		if (tempExportDir.exists() == false) {
			throw new TeamRepositoryException(NLS.bind(
					com.ibm.team.process.internal.service.web.Messages
							.getClientString("ProcessDefinitionExportHelper.1"), tempExportDir.toString())); //$NON-NLS-1$
		}
		if (tempExportDir.isDirectory() == false) {
			throw new TeamRepositoryException(NLS.bind(
					com.ibm.team.process.internal.service.web.Messages
							.getClientString("ProcessDefinitionExportHelper.2"), tempExportDir.toString())); //$NON-NLS-1$
		}
		File baseDir = ProcessDefinitionUtil.createFile(tempExportDir, ARCHIVE_ROOT_DIRECTORY, true);
		IProcessAttachmentHandle[] attachmentHandles = processContainer.getAttachments();
		IContent description = processContainer.getDescription().getDetails();

		// name.txt is always written, but the next three files are skipped for null or empty
		// values, so an empty value produces no file at all.
		ProcessDefinitionUtil.writeStringToFile(baseDir, "name.txt", name); //$NON-NLS-1$
		if (contentPath != null && contentPath.length() > 0) {
			ProcessDefinitionUtil.writeStringToFile(baseDir, "contentURL.txt", contentPath); //$NON-NLS-1$
		}
		if (processId != null && processId.length() > 0) {
			ProcessDefinitionUtil.writeStringToFile(baseDir, "processId.txt", processId); //$NON-NLS-1$
		}
		if (summary != null && summary.length() > 0) {
			ProcessDefinitionUtil.writeStringToFile(baseDir, "summary.txt", summary); //$NON-NLS-1$
		}
		if (description != null) {
			writeFileFromContent(baseDir, "description.txt", description); //$NON-NLS-1$
		}

		Map processData = processContainer.getProcessData();
		// Only the compiled specification stored under this process data key is exported; if it is
		// absent, specification.txt is not written.
		IContent spec = (IContent) processData
				.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
		if (spec != null) {
			writeFileFromContent(baseDir, SPECIFICATION_FILENAME, spec);
		}
		// For a project area the state is generated from the area's current data; for a definition
		// it is read from stored process data. Any other container type leaves state null, so no
		// state.txt is written.
		IContent state = null;
		if (processContainer instanceof IProjectArea) {
			state = GenerateProcessStateFromProjectAreaUtil.getProcessStateContent(
					(IProjectArea) processContainer, fRepoService,fContentService);
		} else if (processContainer instanceof IProcessDefinition) {
			state = (IContent) processData.get("com.ibm.team.internal.process.state.xml"); //$NON-NLS-1$
		}
		if (state != null)
			writeFileFromContent(baseDir, "state.txt", state); //$NON-NLS-1$

		if (attachmentHandles.length > 0) {
			StringBuffer buffer = new StringBuffer();
			File attachmentDir = ProcessDefinitionUtil.createFile(baseDir, "attachments", true); //$NON-NLS-1$
			List handles = Arrays.asList(attachmentHandles);
			// The fetch is permission aware, so only items the fetch actually returns are
			// exported.
			IFetchResult fetchResult = fRepoService.fetchItemsPermissionAware(
					(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
			// Sorting by file path makes the numbering below the same on every run; the TreeSet
			// also keeps only one of any attachments the comparator treats as equal.
			TreeSet<IProcessAttachment> attachments = new TreeSet<IProcessAttachment>(
					new ProcessAttachmentFilePathComparator());
			attachments.addAll(fetchResult.getRetrievedItems());
			// Each attachment file is named by its position plus the original extension, and line
			// N of attachments.txt holds the original path of file N. For example, if
			// "forms/a.xml" sorts third, it is written as "2.xml" and its path goes on the third
			// line.
			int i = 0;
			for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
				IProcessAttachment attachment = (IProcessAttachment) iterator.next();
				IPath path = new Path(attachment.getPath());
				buffer.append(path.toString()).append(System.getProperty("line.separator")); //$NON-NLS-1$
				IContent content = attachment.getContent();

				StringBuffer fileName = new StringBuffer(Integer.toString(i++));
				String extension = path.getFileExtension();
				if (extension != null) {
					fileName.append('.').append(extension);
				}
				writeFileFromContent(attachmentDir, fileName.toString(), content);
			}
			// attachments.txt is only written when there are attachments; participants run later
			// may create it or append to it.
			ProcessDefinitionUtil.writeStringToFile(baseDir, "attachments.txt", buffer.toString()); //$NON-NLS-1$
		}
		
		// components.txt records provider versions, and version.txt marks the archive layout as
		// "2".
		ProcessDefinitionUtil.writeStringToFile(baseDir, "components.txt", //$NON-NLS-1$
		computeComponentModelContent(owningApplicationKey));
		ProcessDefinitionUtil.writeStringToFile(baseDir, "version.txt", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Participants run after every core file exists, so they can read and extend
		// attachments.txt and the attachments directory.
		exportParticipants(baseDir, participant);

		// The zip is created outside the working folder, so the finally block can delete the whole
		// folder, even when zipping fails, without touching the returned archive.
		try {
			File archive = ProcessDefinitionUtil.createFile(tempContentDir, "com.ibm.team.process.export-" + EcoreUtil.generateUUID() //$NON-NLS-1$
					+ ".zip", false); //$NON-NLS-1$
			return ProcessDefinitionUtil.createZip(baseDir, archive);
		} finally {
			if (tempExportDir.exists()) {
				ProcessDefinitionUtil.delete(tempExportDir);
			}
		}

	}

	/**
	 * Runs every registered participant through SafeRunner, so one failure does not stop the rest.
	 * The first failure is kept in the one-element array, wrapped if it is not a
	 * TeamRepositoryException, and rethrown after all participants have run; later failures are
	 * dropped.
	 */
	private void exportParticipants(final File exportDir, final AbstractTemplateExportParticipant participant)
			throws TeamRepositoryException {
		final TeamRepositoryException[] tre = new TeamRepositoryException[1];
		// A new registry is created for each export, so its participants are read through the
		// registry's start() on every call.
		ProcessDefinitionExportParticipantRegistry registry = new ProcessDefinitionExportParticipantRegistry();

		IProcessDefinitionExportParticipantService[] participants;
		try {
			participants = registry.getExportParticipants();
		} catch (CoreException e) {
			throw new TeamRepositoryException(e);
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}

		for (final IProcessDefinitionExportParticipantService participantService : participants) {
			SafeRunner.run(new ISafeRunnable() {
				public void run() throws Exception {
					participant.setParticipantService(participantService);
					participant.exportParticipant(exportDir);
				}

				public void handleException(Throwable e) {
					if (tre[0] == null) {
						if (e instanceof TeamRepositoryException == false) {
							tre[0] = new TeamRepositoryException(e);
						} else {
							tre[0] = (TeamRepositoryException) e;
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
	 * Returns null for a missing file. Otherwise it reads the file once to count its length,
	 * hashes it through a second stream, and stores it from a third stream with that length and
	 * hash; the finally closes the last opened stream.
	 */
	public IContent createBinaryContentFromFile(File file) throws TeamRepositoryException, IOException {
		if (!file.exists()) {
			return null;
		}

		FileInputStream stream = new FileInputStream(file);
		try {
			int read = -1;
			int length = 0;
			byte[] buf = new byte[512];
			read = stream.read(buf);
			while (read != -1) {
				length += read;
				read = stream.read(buf);
			}
			stream.close();
			HashCode hashCode = HashCode.createHashCode(new FileInputStream(file));
			stream = new FileInputStream(file);
			return fContentService.storeContent3("application/unknown", null, LineDelimiter.LINE_DELIMITER_NONE, //$NON-NLS-1$
					stream, length, null, hashCode);
		} finally {
			stream.close();
		}
	}

	/**
	 * Builds a components XML document with one component element, holding uri and version
	 * attributes, for each registered process data provider. When the owning application resolves
	 * to a fronting application, it appends one more element built from the returned identifier
	 * and version. The result is serialized to a string.
	 */
	private String computeComponentModelContent(String owningApplicationKey) throws IOException {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// Disables external general entities and turns on secure processing; if either
				// feature cannot be set, the method stops with a RuntimeException instead of
				// building with default settings.
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				docBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.newDocument();

			Element root = document.createElement("components");
			document.appendChild(root);

			Map<String, String> versionMap = ProcessDataProvidersRegistry.INSTANCE.getAllProcessDataProvidersVersions();
			for (Map.Entry<String, String> entry : versionMap.entrySet()) {
				Element e = document.createElement("component");
				e.setAttribute("uri", entry.getKey());
				e.setAttribute("version", entry.getValue());
				root.appendChild(e);
			}

			try {
				Map versionAndIdentifier = ProcessDefinitionServerImportAndExportUtil
						.getFrontingAppIdentifierAndProcessVersion(owningApplicationKey, this.fServiceContext);
				if (versionAndIdentifier != null) {
					String identifier = (String) versionAndIdentifier.get("identifier");
					String version = (String) versionAndIdentifier.get("version");
					Element e = document.createElement("component");
					e.setAttribute("uri", identifier);
					e.setAttribute("version", version);
					root.appendChild(e);
				}
			} catch (TeamRepositoryException e1) {
				// The lookup's TeamRepositoryException is wrapped so the method keeps its
				// IOException-only signature.
				throw new IOException(e1);
			}

			return AbstractModel.serializeDocument(document);
		} catch (TransformerException e) {
			throw new IOException(e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public boolean isJTSModeEnabled() throws TeamRepositoryException {
		return ApplicationVisibilityUtil.isJTSModeEnabled(this.fServerDescriptionService);
	}

	/**
	 * Copies the entire content into memory as one byte array; the monitor argument is not used.
	 */
	public byte[] readContent(IContent content, IProgressMonitor monitor) throws TeamRepositoryException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		this.fContentService.retrieveContent(content, stream);
		return stream.toByteArray();
	}

	/**
	 * Creates a plain file, not a directory, under exportDir and writes the content bytes; the
	 * stream is closed in finally even if the write fails.
	 */
	private void writeFileFromContent(File exportDir, String fileName, IContent content) throws IOException,
			TeamRepositoryException {
		byte[] byteArray = readContent(content, null);
		File file = ProcessDefinitionUtil.createFile(exportDir, fileName, false);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(byteArray);
		} finally {
			out.close();
		}
	}
}
