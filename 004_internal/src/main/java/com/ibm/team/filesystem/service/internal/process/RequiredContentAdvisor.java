/*
 * Checks SCM change-history modification deltas for required text in matching files. For each
 * affected component that passes the optional name filter, every file whose new state's name
 * matches the configured regex has its content streamed and searched for the required text. Files
 * lacking it are gathered per component, and each such component gets one problem report. run gets
 * a fresh State from initialize, uses checkContent and contentContains for each file, and passes
 * failures to recordErrors. recordErrors builds an XML payload, embedding the description produced
 * by computeUnifiedDescription, so no mutable state is shared between calls.
 */
package com.ibm.team.filesystem.service.internal.process;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.process.serialization.RequiredContentAdvisorData;
import com.ibm.team.filesystem.common.internal.util.StreamSearchUtil;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.process.AdvisorDataMarshaller;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.common.process.IChangeHistoryModificationDelta;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("restriction")
public class RequiredContentAdvisor extends AbstractService implements IOperationAdvisor {

    /**
     * These are the element and attribute names that initialize reads from the advisor
     * configuration. Both requiredText and insertText take their value from the same "text"
     * attribute, and each child of the components element gives one component name through "name".
     */
    private static final String TAG_REQUIRED_TEXT = "requiredText"; //$NON-NLS-1$
    private static final String TAG_INSERT_TEXT = "insertText"; //$NON-NLS-1$
    private static final String TAG_COMPONENTS = "components"; //$NON-NLS-1$
    private static final String ATTR_TEXT = "text"; //$NON-NLS-1$
    private static final String TAG_FILE_PATTERN = "filePattern"; //$NON-NLS-1$
    private static final String ATTR_PATTERN = "pattern"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$

    /**
     * Holds the configuration parsed for a single run, and a field stays null when its element is
     * absent. A null fComponents means no filter, so every affected component is checked. An empty
     * list, from a components element with no children, matches no component, so nothing is
     * checked.
     */
    private static class State {
        private String fFilePattern;
        private String fRequiredText;
        private String fInsertText;
        private List<String> fComponents;
    }

    /**
     * Advises only on operations whose data is an IScmDeltaSource. The whole check is skipped when
     * either the file pattern or the required text is not configured, because both are needed to
     * decide whether a file fails.
     */
    @Override
    public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration,
            IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
        Object operationData = operation.getOperationData();
        if (! (operationData instanceof IScmDeltaSource)) {
            return;
        }
        State state = initialize(advisorConfiguration);
        if (state.fFilePattern == null || state.fRequiredText == null) {
            return;
        }
        IScmDeltaSource src = (IScmDeltaSource) operationData;
        IScmItemService scmItemService = getService(IScmItemService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IServerSideVersionedContentService contentService = getService(IServerSideVersionedContentService.class);
        for (IChangeHistoryModificationDelta delta : src.getDeltas(IChangeHistoryModificationDelta.class)) {
            IUpdateReport report = delta.getUpdateReport();
            // Fetches complete component items for all affected components in one call, so that
            // each component's name can be compared with the configured filter.
            IItem[] components = itemService.fetchItems((IItemHandle[]) report.getAffectedComponents().toArray(new IComponentHandle[report.getAffectedComponents().size()]), IRepositoryItemService.COMPLETE);
            for (IItem cItem : components) {
                IComponent comp = (IComponent)cItem;
                if (state.fComponents == null || state.fComponents.contains(comp.getName())) {
                    // A new list is made for each component, so that every component with failing
                    // files produces its own problem, carrying only that component's files.
                    List<RequiredContentAdvisorData.RequiredContentAdvisorDataFile> badFiles = new LinkedList<RequiredContentAdvisorData.RequiredContentAdvisorDataFile>();
                    for (IItemUpdateReport itemUpdate : delta.getUpdateReport().getUpdatesForComponent(comp)) {
                        checkContent(state, itemUpdate, scmItemService, contentService, badFiles);
                    }
                    // A problem is recorded only when at least one matching file lacks the text,
                    // and the data copies the insert text, required text, repository root id,
                    // history source and component used by recordErrors.
                    if (!badFiles.isEmpty()) {
                        RequiredContentAdvisorData data = new RequiredContentAdvisorData();
                        data.insertText = state.fInsertText;
                        data.requiredText = state.fRequiredText;
                        data.repoRoot = itemService.getRepositoryRoot().getItemId();
                        data.ctx = delta.getHistorySource();
                        data.comp = comp;
                        data.files = badFiles;
                        recordErrors(state, collector, data);
                    }
                }
            }
        }
    }

    /**
     * Walks the direct children of the advisor element and ignores unrecognised names. If a tag
     * appears twice, the later element overwrites the value from the earlier one, and a second
     * components element replaces the earlier list rather than extending it.
     */
    protected State initialize(IProcessConfigurationElement advisorConfiguration) {
        State state = new State();
        IProcessConfigurationElement[] children = advisorConfiguration.getChildren();
        for (int i = 0; i < children.length; i++) {
            IProcessConfigurationElement child = children[i];
            String elementName = child.getName();
            if (elementName.equals(TAG_FILE_PATTERN)) {
                state.fFilePattern =  child.getAttribute(ATTR_PATTERN);
            } else if (elementName.equals(TAG_REQUIRED_TEXT)) {
                state.fRequiredText = child.getAttribute(ATTR_TEXT);
            } else if (elementName.equals(TAG_INSERT_TEXT)) {
                state.fInsertText = child.getAttribute(ATTR_TEXT);
            } else if (elementName.equals(TAG_COMPONENTS)) {
                IProcessConfigurationElement[] components = child.getChildren();
                state.fComponents = new ArrayList<String>(components.length);
                for (IProcessConfigurationElement component : components) {
                    state.fComponents.add(component.getAttribute(ATTR_NAME));
                }
            }
        }
        return state;
    }

    /**
     * The problem info is created first but added to the collector only as the last step. If
     * building the DOM, marshalling or serializing fails, an exception info with severity 2 is
     * added and the method returns, so no problem is reported for that component.
     */
    private void recordErrors(State state, IAdvisorInfoCollector collector, RequiredContentAdvisorData data) {
        IAdvisorInfo problem = collector.createProblemInfo(
                Messages.getString("RequiredContentAdvisor.10"), //$NON-NLS-1$
                Messages.getString("RequiredContentAdvisor.11"), //$NON-NLS-1$
                "com.ibm.team.process.internal.definitions.requiredContentProblem"); ///$NON-NLS-1$
       
        Document doc = null;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            IReportInfo exceptionInfo = collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.12"), e); //$NON-NLS-1$
            exceptionInfo.setSeverity(2);
            collector.addInfo(exceptionInfo);
            return;
        }
        Element root = doc.createElement("data");  //$NON-NLS-1$
        root.setAttribute("repositoryRoot", data.repoRoot.getUuidValue());  //$NON-NLS-1$
        IContextHandle ctx = data.ctx;
        // The context id is written under a baseline or a workspace attribute name according to
        // the handle type. Any other non-null context type, or a null context, leaves both
        // attributes unset.
        if (ctx != null) {
            if (ctx instanceof IBaselineHandle) {
                root.setAttribute("sourceBaselineId", ctx.getItemId().getUuidValue()); //$NON-NLS-1$
            } else if (ctx instanceof IWorkspaceHandle) {
                root.setAttribute("sourceWorkspaceId", ctx.getItemId().getUuidValue()); //$NON-NLS-1$
            }
        }
        root.setAttribute("componentItemId", data.comp.getItemId().getUuidValue()); //$NON-NLS-1$
        root.setAttribute("insertText", state.fInsertText);  //$NON-NLS-1$
        root.setAttribute("requiredContent", state.fRequiredText); //$NON-NLS-1$
        doc.appendChild(root);
        // Adds one file element per failing file, with its item id and the name captured when it
        // was checked.
        for (RequiredContentAdvisorData.RequiredContentAdvisorDataFile badFile : data.files) {
            Element fileElement = doc.createElement("file"); //$NON-NLS-1$
            fileElement.setAttribute("fileItemId", badFile.handle.getItemId().getUuidValue()); //$NON-NLS-1$
            fileElement.setAttribute("fileName", badFile.name); //$NON-NLS-1$
            root.appendChild(fileElement);
        }
        try {
            // The unified description is built before marshalling, and the marshalled advisor data
            // goes under a child element named "future". If the description could not be built,
            // computeUnifiedDescription returns error text, and that text is marshalled in its
            // place.
            String desc = computeUnifiedDescription(collector, data);
            Element container = doc.createElement("future");  //$NON-NLS-1$
            root.appendChild(container);
            AdvisorDataMarshaller.marshallInto(new AdvisorDataMarshaller.AdvisorData(desc, data), doc, container, data.repoRoot);
        } catch (AdvisorDataMarshaller.MarshallerException e) {
            IReportInfo exceptionInfo = collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.12"), e); //$NON-NLS-1$
            exceptionInfo.setSeverity(2);
            collector.addInfo(exceptionInfo);
            return;
        }
        try {
            // The serialized whole document becomes the problem's data, so every element above
            // must already be attached at this point.
            problem.setData(AbstractModel.serializeDocument(doc));
        } catch (TransformerException e) {
            IReportInfo exceptionInfo = collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.12"), e); //$NON-NLS-1$
            exceptionInfo.setSeverity(2);
            collector.addInfo(exceptionInfo);
            return;
        } catch (IOException e) {
            IReportInfo exceptionInfo = collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.12"), e); //$NON-NLS-1$
            exceptionInfo.setSeverity(2);
            collector.addInfo(exceptionInfo);
            return;
        }
        collector.addInfo(problem);
    }

    /**
     * Builds a description document made of a paragraph followed by a bullet list of
     * versionable-link items, one per failing file. If the document cannot be created, it adds an
     * exception info with severity 4 for the cause and returns the cause's text. If serialization
     * fails, it adds severity 2 and returns the exception's text, so its caller always receives
     * some string.
     */
    private String computeUnifiedDescription(IAdvisorInfoCollector collector, RequiredContentAdvisorData data) {
        Document doc = null;
        try {
            doc = UnifiedProcessDescriptionUtil.createXmlDoc();
        } catch (TeamRepositoryException e) {
            IReportInfo exceptionInfo = collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.12"), e.getCause()); //$NON-NLS-1$
            exceptionInfo.setSeverity(4);
            collector.addInfo(exceptionInfo);
            return e.getCause().toString();
        }
        Element root = doc.createElement("description"); //$NON-NLS-1$
        Element message = doc.createElement("paragraph"); //$NON-NLS-1$
        // The wording follows the file count, so two files give "files are missing" and a single
        // file gives "file is missing".
        if (data.files.size() > 1) {
            message.setTextContent("The following files are missing required content: "); //$NON-NLS-1$
        } else {
            message.setTextContent("The following file is missing required content: "); //$NON-NLS-1$
        }
        root.appendChild(message);
        Element list = doc.createElement("list"); //$NON-NLS-1$
        list.setAttribute("type", "bullets"); //$NON-NLS-1$//$NON-NLS-2$
        for (RequiredContentAdvisorData.RequiredContentAdvisorDataFile badFile : data.files) {
            Element badness = doc.createElement("versionable-link"); //$NON-NLS-1$
            badness.setTextContent(badFile.name);
            badness.setAttribute("repository", data.repoRoot.getUuidValue()); //$NON-NLS-1$
            badness.setAttribute("uuid", badFile.handle.getItemId().getUuidValue()); //$NON-NLS-1$
            // The state id points the link at the exact version that was checked, not only the
            // file item.
            badness.setAttribute("state", badFile.handle.getStateId().getUuidValue());//$NON-NLS-1$
            badness.setAttribute("type", "file"); //$NON-NLS-1$//$NON-NLS-2$
            IContextHandle ctx = data.ctx;
            // context-uuid is set for any non-null context, but context-type only for a baseline
            // or a workspace. Other context types therefore get a uuid with no type.
            if (ctx != null) {
                if (ctx instanceof IBaselineHandle) {
                    badness.setAttribute("context-type", "baseline"); //$NON-NLS-1$//$NON-NLS-2$
                } else if (ctx instanceof IWorkspaceHandle) {
                    badness.setAttribute("context-type", "workspace"); //$NON-NLS-1$//$NON-NLS-2$
                }
                badness.setAttribute("context-uuid", ctx.getItemId().getUuidValue()); //$NON-NLS-1$
            }
            badness.setAttribute("component-uuid", data.comp.getItemId().getUuidValue()); //$NON-NLS-1$
            Element li = doc.createElement("item"); //$NON-NLS-1$
            li.appendChild(badness);
            list.appendChild(li);
        }
        root.appendChild(list);
        doc.appendChild(root);
        try {
            return UnifiedProcessDescriptionUtil.serializeDoc(doc);
        } catch (TeamRepositoryException e) {
            IReportInfo exceptionInfo = collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.12"), e); //$NON-NLS-1$
            exceptionInfo.setSeverity(2);
            collector.addInfo(exceptionInfo);
            return e.toString();
        }
    }

    /**
     * Only new states that are file handles are checked, so other versionable kinds are skipped.
     * String.matches must match the whole name, so a pattern like ".*\.java" accepts "Foo.java"
     * but a bare "java" does not. An IOException from reading content is wrapped in a
     * TeamRepositoryException.
     */
    private void checkContent(State state, IItemUpdateReport itemUpdate, IScmItemService service,  IServerSideVersionedContentService contentService, List<RequiredContentAdvisorData.RequiredContentAdvisorDataFile> badFiles)
            throws TeamRepositoryException {
        if (itemUpdate.getNewCurrentState() instanceof IFileItemHandle) {
            final IFileItem fileItem = (IFileItem) service.fetchState(itemUpdate.getNewCurrentState(), null);
            if (fileItem.getName().matches(state.fFilePattern)) {
                try {
                    if (!contentContains(state, fileItem, contentService)) {
                        badFiles.add(new RequiredContentAdvisorData.RequiredContentAdvisorDataFile(fileItem.getName(), fileItem));
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }

    /**
     * Content arrives through a callback whose receiveContent declares only
     * TeamRepositoryException. The result and any IOException are therefore passed out through
     * one-element arrays and rethrown after the fetch returns.
     */
    private boolean contentContains(final State state, final IFileItem file, IServerSideVersionedContentService contentService)
            throws TeamRepositoryException, IOException {
        final Charset charset = this.getCharsetFor(file);
        final IOException[] exception = new IOException[1];
        final boolean[] contains = new boolean[1];
        
        contentService.fetchContentWithReceiverTrusted(file, file.getContent().getHash(), new IServerSideVersionedContentService.IVersionedContentReceiver() {

            @Override
            public void receiveContent(long length, InputStream in) throws TeamRepositoryException {
                try {
                    // The stream is decoded with the charset chosen from the file's recorded
                    // encoding, and the content length is passed to the search along with the
                    // required text.
                    contains[0] = StreamSearchUtil.streamContains(new InputStreamReader(in, charset), length, state.fRequiredText, null);
                } catch (IOException e) {
                    exception[0] = e;
                }
            }
        });
        // Rethrow any I/O failure captured inside the receiver.
        if (exception[0] != null) {
            throw exception[0];
        }
        // If the receiver is never called, contains[0] keeps its default false, and the file is
        // then reported as missing the text.
        return contains[0];

    }

    /**
     * Uses the file's recorded character encoding when it names a legal charset supported by the
     * runtime. A missing, malformed or unsupported name falls back to the JVM default charset
     * rather than failing the check.
     */
    private Charset getCharsetFor(IFileItem file) {
        String encoding = file.getContent().getCharacterEncoding();
        if (encoding != null) {
            try {
                return Charset.forName(encoding);
            } catch (IllegalCharsetNameException e) {
            } catch (UnsupportedCharsetException e) { }
        }
        return Charset.defaultCharset();
    }

}
