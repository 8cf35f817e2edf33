/*
 * Starts a repository server from a JSON store file, finds the project area and asks an init
 * endpoint for a set of items to work on, then drives the file-system services both over HTTP and
 * by calling the registered services in the same process. The server, its base URL, the project
 * area and the init answer are static and shared by all tests, which run against one store.
 * In-process calls must run inside asAlice, which sets the thread's service context and clears it
 * afterwards. Most in-process tests first make their own workspace that takes the component from
 * the set-up workspace and commit their changes there.
 */
package com.ibm.team.filesystem.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IOslcScmService;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ContentChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.ExecutableBitChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.SharePoint;
import com.ibm.team.filesystem.service.internal.oslc.FsHelperProxy;
import com.ibm.team.filesystem.service.internal.oslc.OslcScmService;
import com.ibm.team.filesystem.service.internal.process.StreamComponentsPermissionAdvisor;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IParticipantDeclaration;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.util.AbstractProcess;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.process.service.ProcessServer;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.host.ServerLauncher;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;
import com.ibm.team.scm.common.process.DeliverOperationData;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.ScmService;
import com.ibm.team.scm.service.internal.patch.AbstractPatchParticipant;
import com.ibm.team.scm.service.internal.patch.ICurrentPatchContext;

/** The file-system component's jobs in the server stand-in, over HTTP and through its registered services, on items made in the SCM stand-in. */
public class FilesystemServerJobsTest {

    /**
     * Path prefix of the file-system REST services; the interface name and method follow it, as in
     * REST + "IFilesystemRestService2/changeSetPlus".
     */
    static final String REST = "service/com.ibm.team.filesystem.common.internal.rest.";

    /**
     * Roles given to the server at start and put into every service context this class creates.
     */
    static final Set<String> ROLES = new LinkedHashSet<String>(Arrays.asList("JazzUsers", "JazzAdmins"));

    static ServerLauncher server;
    static String base;
    /** The store's project area; the test set-up's component, workspace, stream, change set and file. */
    static String projectArea;
    /**
     * Answer of the init endpoint, read through id(key): keys such as workspaceItemId,
     * streamItemId, componentItemId, changeSetItemId, resourceItemId, resourceStateId and
     * snapshot2ItemId.
     */
    static JSONObject init;

    @BeforeAll
    public static void start() throws Exception {
        server = new ServerLauncher();
        // Port argument 0, user and roles go to the launcher; Paths.get on the resource URI needs
        // a file-system URI, so the store file must lie on disk rather than inside a jar.
        server.start(0, "alice", ROLES, Paths.get(FilesystemServerJobsTest.class.getResource("/filesystem-store.json").toURI()).toString());
        base = server.getRepositoryURL();
        // Each project area in the answer overwrites projectArea in turn, so with several the last
        // one listed is used.
        for (Object area : JSONArray.parse(new StringReader(http("GET", "service/com.ibm.team.process.internal.common.service.IProcessRestService/allProjectAreas", null, null)[1]))) {
            projectArea = (String) ((JSONObject) area).get("itemId");
        }
        // Init call with folder src, file a.txt and an empty owner id in that project area; json()
        // fails the whole class set-up unless it answers 200.
        init = json(http("GET", REST + "IFilesystemRestService2/internalInitTest?folderName=src&fileName=a.txt&fileOwnerId=&projectAreaItemId=" + projectArea, null, null));
    }

    @AfterAll
    public static void stop() throws Exception {
        // Stopped once after all tests, so every test shares the same server and store.
        server.stop();
    }

    /** Status and body of a call (path relative to the repository URL). */
    static String[] http(String method, String path, String contentType, String body) throws Exception {
        // A new HttpClient per call; a null body sends none, otherwise BodyPublishers.ofString
        // encodes the string as UTF-8.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The status is returned as text, so callers compare with strings such as "200" or "404";
        // error statuses raise nothing here.
        return new String[] { String.valueOf(response.statusCode()), response.body() };
    }

    static JSONObject json(String[] answer) throws Exception {
        // Fails with the body as the message unless the status is 200, then parses the body as a
        // JSON object.
        assertEquals("200", answer[0], answer[1]);
        return JSONObject.parse(new StringReader(answer[1]));
    }

    static String id(String key) {
        return (String) init.get(key);
    }

    /**
     * Lets asAlice run a body that throws checked exceptions and returns a value; tests that need
     * no value return null.
     */
    interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Sets the current thread's service context to the test user with ROLES and no HTTP request,
     * runs the work and clears the context in finally, so a failing test does not leave that user
     * on the thread.
     */
    static <T> T asAlice(Work<T> work) throws Exception {
        TeamServiceContext.setCurrent(new TeamServiceContext("alice", ROLES, null));
        try {
            return work.run();
        } finally {
            TeamServiceContext.setCurrent(null);
        }
    }

    /**
     * Fetches whatever implementation the service registry holds for the interface.
     */
    static <T> T service(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    /**
     * The SCM service cast to its implementation class; the cast fails if the registry holds
     * another class.
     */
    static ScmService scm() {
        return (ScmService) service(IScmService.class);
    }

    /**
     * Handles are built from the init answer's id with a null state id, naming the item but no
     * particular state.
     */
    static IWorkspaceHandle workspace(String key) {
        return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(id(key)), null);
    }

    static IComponentHandle component() {
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(id("componentItemId")), null);
    }

    static IFileItemHandle fileA() {
        return (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(id("resourceItemId")), null);
    }

    /** The item's state in the workspace's configuration of the component. */
    static IVersionable current(IWorkspaceHandle ws, IComponentHandle component, IVersionableHandle item) throws Exception {
        // Reads one item through the configuration of that workspace and component and returns the
        // single result at index 0.
        return scm().retrieveItemsFromConfig(new ConfigurationHandle(ws, component), new IVersionableHandle[] { item }, null, null)[0];
    }

    /** A working copy of the file with the text as its stored content. */
    static IFileItem withText(IFileItem file, String text) throws Exception {
        // Hash and size come from the UTF-8 bytes, and those same bytes are stored under that hash
        // before the content is attached, so a later commit points at content the repository
        // holds; "base" gives 4 bytes.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        FileContent content = new FileContent();
        content.setHash(ContentHash.valueOf(new ByteArrayInputStream(bytes)));
        content.setSize(bytes.length);
        content.setCharacterEncoding("UTF-8");
        scm().storeContent(content.getHash(), bytes.length, new ByteArrayInputStream(bytes));
        file.setContent(content);
        return file;
    }

    /**
     * A new, uncommitted file item under the parent, typed text/plain, with its content already
     * stored.
     */
    static IFileItem newFile(IFolder parent, String name, String text) throws Exception {
        IFileItem file = (IFileItem) IFileItem.ITEM_TYPE.createItem();
        file.setName(name);
        file.setParent(parent);
        file.setContentType("text/plain");
        return withText(file, text);
    }

    /** A new change set of the workspace holding the items, committed. */
    static IChangeSetHandle commit(IWorkspaceHandle ws, IComponentHandle component, IVersionable... items) throws Exception {
        // Creates a change set with comment "c" in the workspace's component, adds each item to
        // save and commits them in one batch; with no items the change set is made but nothing is
        // saved.
        IChangeSetHandle cs = (IChangeSetHandle) scm().createChangeSet(ws, component, "c", true, null, null, null).getItem();
        ICommitParameter commit = ICommitParameter.FACTORY.create(cs);
        for (IVersionable item : items) {
            commit.addItemToSave(item);
        }
        scm().batchCommit(ws, new ICommitParameter[] { commit }, null, null, null);
        return cs;
    }

    static IFolder root(IWorkspaceHandle ws, IComponentHandle component) throws Exception {
        // The component's root folder as seen in that workspace's configuration.
        return scm().configurationRootFolder(ServiceConfigurationProvider.FACTORY.create(ws, component), null, null, null);
    }

    /** A new workspace of alice holding the component, flowing to the given workspace or stream. */
    static IWorkspace workspaceFrom(IWorkspaceHandle source, IComponentHandle component) throws Exception {
        // A random UUID in the name keeps the workspaces of different tests apart on the shared
        // server.
        IWorkspace ws = scm().createWorkspace(null, "w" + UUID.generate(), "", null, null, null, null, null, null).getWorkspace();
        // The component is added as taken from the source, so the new workspace sees the source's
        // files; the tests read a.txt from it straight away.
        scm().updateComponents(ws, source, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(component, source, false) }, false, null,
                null, null);
        return ws;
    }

    /**
     * Names of the updates in order; the root folder appears as the empty string.
     */
    static List<String> names(List<FileAreaUpdate> updates) {
        List<String> names = new ArrayList<String>();
        for (FileAreaUpdate update : updates) {
            names.add(update.getName());
        }
        return names;
    }

    /** The item id of the change set's change of an item of that type (the test set-up's change set: folder src). */
    static String changed(String changeSetPath, String itemType) throws Exception {
        // Reads the change set through changeSetPlus and returns the first change whose itemType
        // ends with the suffix, such as "Folder" or "FileItem"; null when none matches.
        JSONObject plus = json(http("GET", REST + "IFilesystemRestService2/changeSetPlus?changeSetPath=" + changeSetPath, null, null));
        for (Object change : (JSONArray) ((JSONObject) plus.get("changeSetDTO")).get("changes")) {
            if (((String) ((JSONObject) change).get("itemType")).endsWith(itemType)) {
                return (String) ((JSONObject) change).get("itemId");
            }
        }
        return null;
    }

    /** Uploads the text as a file's content (UTF-8, stored with LF delimiters); its hash. */
    static String upload(String text) throws Exception {
        // Three form parts: the line-delimiter code, the encoding and the file bytes, the last
        // followed by the CRLF that belongs to the closing boundary B. Example: "up\r\nloaded\r\n"
        // is sent as 12 bytes and read back later as "up\nloaded\n", 10 bytes.
        String form = "--B\r\nContent-Disposition: form-data; name=\"file-line-delimiter\"\r\n\r\n2\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"file-encoding\"\r\n\r\nUTF-8\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--B--\r\n";
        String[] answer = http("POST", "filesystem-content/x", "multipart/form-data; boundary=B", form);
        assertEquals("200", answer[0], answer[1]);
        // The answer is HTML-escaped; the regex keeps the text between contentHash:&quot; and the
        // next &quot;, with (?s) letting .* cross lines. If the pattern is absent, replaceAll
        // leaves the whole body unchanged.
        return answer[1].replaceAll("(?s).*contentHash:&quot;([^&]+)&quot;.*", "$1");
    }

    /** Commits a new file with that uploaded content to the stream's component in folder src; the change set's id. */
    static String commitToStream(String name, String hash, long length) throws Exception {
        // Folder src is the one Folder change of the set-up change set, so its item id serves as
        // the parent of the new file.
        String src = changed(id("workspaceItemId") + "/" + id("changeSetItemId"), "Folder");
        // Form post of a single new file; the versionable id, owner and state ids, delimiter
        // values, timestamp and executable flag are passed as given. The caller's length is the
        // stored size: 10 for "up\nloaded\n", 5 for "kept\n".
        String[] answer = http("POST", REST + "IFilesystemRestService2/createChangeSetForStream", "application/x-www-form-urlencoded",
                "streamId=" + id("streamItemId") + "&componentId=" + id("componentItemId") + "&changeSetComment=add&instruction=UPDATE"
                        + "&versionableItemId=_xf9MgJcPEd6rDbE8csAykA&versionableItemType=FileItem&versionableNamespace=com.ibm.team.filesystem&parentId=" + src
                        + "&nameInParent=" + name + "&contentHashId=" + hash + "&contentType=text/plain&encoding=UTF-8&delimiter=2&delimiterCount=2&contentLength="
                        + length + "&timestamp=0&isExecutable=false&previousOwnerItemId=Null_JuvZIKbREd6Hkq-ObO81hQ&previousOwnerStateId=Null_JuvZIKbREd6Hkq-ObO81hQ");
        assertEquals("200", answer[0], answer[1]);
        // The answer is the new change set's id as a JSON string, so stripping the quotes leaves
        // the bare id.
        return answer[1].replace("\"", "");
    }

    /**
     * The same hash the stored content gets for this text, so tests compare a file's content hash
     * against it.
     */
    static ContentHash hash(String text) throws Exception {
        return ContentHash.valueOf(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Delivers the change set from the workspace to the stream through the process's operation advice; the advice's errors, none when it ran. */
    static List<String> deliver(IProjectArea area, IWorkspace source, IWorkspace target, IChangeSetHandle changeSet) throws Exception {
        // The delivery data names source, target and the fully fetched change set for the advisors
        // to read.
        DeliverOperationData delivery = new DeliverOperationData();
        delivery.setSourceWorkspace(source);
        delivery.setDestWorkspace(target);
        delivery.addChangeSet((IChangeSet) service(IRepositoryItemService.class).fetchItem(changeSet, IRepositoryItemService.COMPLETE));
        // run performs the delivery itself once advice lets the operation proceed; its report is
        // null.
        AdvisableOperation operation = new AdvisableOperation("com.ibm.team.scm.server.deliver", delivery, area) {
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                scm().deliverCombined(source, null, target, new IBaselineHandle[0], new IChangeSetHandle[] { changeSet }, null, null, null, null);
                return null;
            }
        };
        // The project area's process supplies the behavior configuration and advisor declarations
        // for the operation id.
        IServerProcess process = service(IProcessServerService.class).getServerProcess(area);
        // The advice that the process configures for the operation needs the operation's licence, which none grants.
        assertThrows(LicenseNotGrantedException.class, () -> process.adviseAndExecute(operation));
        // Behind the licence check: the configured advisors advise it, and it runs when none objects.
        List<String> errors = new ArrayList<String>();
        // Calls the advice manager directly in advise-and-run mode with that configuration, those
        // advisor declarations and an empty participant list, so only the advisors stand before
        // run().
        try {
            ((OperationAdviceManager) ProcessServer.getOperationAdviceManager()).advise(operation, OperationAdviceManager.MODE_ADVISE_AND_RUN,
                    Collections.<String> emptyList(), ((AbstractProcess) process).getBehaviorConfiguration(area, null, operation.getOperationIdentifier(), null),
                    process.getAdvisorDeclarations(area, operation.getOperationIdentifier()), new IParticipantDeclaration[0], null, null);
        } catch (TeamOperationCanceledException e) {
            // Each report entry becomes "identifier data", with data added as null when the entry
            // is not an IAdvisorInfo, e.g. "<id> null".
            for (IReportInfo info : e.getReport().getInfos()) {
                errors.add(info.getIdentifier() + " " + (info instanceof IAdvisorInfo ? ((IAdvisorInfo) info).getData() : null));
            }
        }
        // Empty when no advisor objected and run() performed the delivery.
        return errors;
    }

    @Test
    public void theWorkspaceTreeLoadsAtEachDepthAndIncrementally() throws Exception {
        IFilesystemService fs = service(IFilesystemService.class);
        asAlice(() -> {
            // Works in its own workspace, so the rename below leaves a.txt unchanged in the set-up
            // workspace that other tests read.
            IWorkspace ws = workspaceFrom(workspace("workspaceItemId"), component());
            IFolder root = root(ws, component());
            // Depth 0 lists only the root, depth 1 adds its direct children, and -1 reads the
            // whole tree; three variants of the tree call are each given the same root.
            List<String> none = names(fs.getFileTreeByVersionable(ws, component(), new IVersionableHandle[] { root }, 0, false, null, null)
                    .getFileAreaUpdates());
            List<String> one = names(fs.getFileTreeByVersionable3(ws, component(), new IVersionableHandle[] { root }, 1, false, null, null)
                    .getFileAreaUpdates());
            List<String> all = names(fs.getFileTreeByVersionable4(ws, component(), new IVersionableHandle[] { root }, -1, true, null, null)
                    .getFileAreaUpdates());
            assertEquals(List.of(""), none);
            assertEquals(List.of("", "src"), one);
            // The whole tree holds six entries, among them a.txt; on failure the message shows the
            // full list.
            assertEquals(6, all.size(), all.toString());
            assertTrue(all.contains("a.txt"), all.toString());

            // The rename is made on a working copy of the workspace's current state, and
            // batchCommit's update report becomes the delta handed to the incremental load.
            IFileItem edit = (IFileItem) current(ws, component(), fileA()).getWorkingCopy();
            edit.setName("a2.txt");
            IChangeSetHandle cs = (IChangeSetHandle) scm().createChangeSet(ws, component(), "rename", true, null, null, null).getItem();
            ICommitParameter commit = ICommitParameter.FACTORY.create(cs);
            commit.addItemToSave(edit);
            IUpdateReport delta = scm().batchCommit(ws, new ICommitParameter[] { commit }, null, null, null).getReport();
            // A client that sends no share points is refused.
            assertThrows(TeamRepositoryException.class, () -> fs.incrementalFileLoadStream(ws, delta, new IComponentHandle[0], null, true, 1, null, null));
            // With an empty share-point array the load runs; its only update is the renamed file,
            // carrying the content hash it had before the rename.
            List<FileAreaUpdate> loaded = fs.incrementalFileLoadStream(ws, delta, new IComponentHandle[0], new SharePoint[0], true,
                    FilesystemServiceInternal.UPDATE_CHANGES, null, null).getUpdates();
            assertEquals(List.of("a2.txt"), names(loaded));
            assertEquals(edit.getContent().getHash(), loaded.get(0).getOptionalContent().getHash());
            return null;
        });
    }

    @Test
    public void contentIsUploadedAndDownloadedByPathAndById() throws Exception {
        // Sent with CRLF endings, read back with LF, so the length passed on is 10.
        String hash = upload("up\r\nloaded\r\n");
        String cs = commitToStream("up.txt", hash, 10);
        // The new file's id is found among the FileItem changes of the change set, read in the
        // stream.
        String file = changed(id("streamItemId") + "/" + cs, "FileItem");
        // Download path is filesystem-content/<stream>/<component>, with the file chosen by path
        // or by itemId.
        String stream = "filesystem-content/" + id("streamItemId") + "/" + id("componentItemId");

        assertEquals("up\nloaded\n", http("GET", stream + "?path=src/up.txt", null, null)[1]);
        assertEquals("up\nloaded\n", http("GET", stream + "?itemId=" + file, null, null)[1]);
        // An unknown path gives 404, and a request naming neither path nor itemId gives 400.
        assertEquals("404", http("GET", stream + "?path=src/none.txt", null, null)[0]);
        assertEquals("400", http("GET", stream, null, null)[0]);

        // A file set up with bob as its reader is not alice's to download.
        JSONObject bobs = json(http("GET", REST + "IFilesystemRestService2/internalInitTest?folderName=src&fileName=b.txt&fileOwnerId=bob&projectAreaItemId=" + projectArea,
                null, null));
        // A second init in the same project area, this time with an owner id; the current user is
        // then refused with 403 both by path and by id.
        String bobsStream = "filesystem-content/" + bobs.get("streamItemId") + "/" + bobs.get("componentItemId");
        assertEquals("403", http("GET", bobsStream + "?path=src/b.txt", null, null)[0]);
        assertEquals("403", http("GET", bobsStream + "?itemId=" + bobs.get("resourceItemId"), null, null)[0]);
        // Item and state ids with '-' in place of stream and component are refused as a bad
        // request rather than forbidden.
        assertEquals("400", http("GET", "filesystem-content/-/-?itemId=" + bobs.get("resourceItemId") + "&stateId=" + bobs.get("resourceStateId"), null, null)[0]);
    }

    @Test
    public void changeSetsAreReadTheirDeliveryToTheStreamOfTheProcessStopsAtTheLicenceAndTheirCheckInsAreListed() throws Exception {
        // The set-up change set holds five changes; read with the workspace in its path, a change
        // reports a.txt's full after path /src/a.txt.
        JSONObject made = json(http("GET", REST + "IFilesystemRestService/changeSet?workspaceItemId=" + id("workspaceItemId") + "&changeSetItemId=" + id("changeSetItemId"), null, null));
        assertEquals(5, ((JSONArray) made.get("changes")).size());
        JSONObject plus = json(http("GET", REST + "IFilesystemRestService2/changeSetPlus?changeSetPath=" + id("workspaceItemId") + "/" + id("changeSetItemId"), null, null));
        assertTrue(plus.toString().contains("\"afterPath\":\"/src/a.txt\""), plus.toString());

        // A fresh workspace commits new text into a.txt; that change set is then offered to the
        // stream over HTTP.
        IChangeSetHandle edited = asAlice(() -> {
            IWorkspace ws = workspaceFrom(workspace("workspaceItemId"), component());
            return commit(ws, component(), withText((IFileItem) current(ws, component(), fileA()).getWorkingCopy(), "delivered"));
        });
        String cs = edited.getItemId().getUuidValue();
        String deliver = "streamId=" + id("streamItemId") + "&changeSetIds=" + cs;
        // Nonsense stream and change set ids are not accepted.
        assertNotEquals("200", http("POST", REST + "IFilesystemRestService2/deliver", "application/x-www-form-urlencoded", "streamId=nonsense&changeSetIds=x")[0]);
        // The stream is of the store's project area, whose process configures advisors on the deliver operation: their licence is refused.
        String[] refused = http("POST", REST + "IFilesystemRestService2/deliver", "application/x-www-form-urlencoded", deliver);
        // The refusal reaches the client as status 500 with the exception's class name in the
        // body, and the stream's a.txt keeps its earlier text.
        assertEquals("500", refused[0]);
        assertTrue(refused[1].contains(LicenseNotGrantedException.class.getName()), refused[1]);
        assertEquals("Hello World", http("GET", "filesystem-content/" + id("streamItemId") + "/" + id("componentItemId") + "?path=src/a.txt", null, null)[1]);

        // Without a context the change has no path: its diff is headed by the file's name.
        JSONObject change = (JSONObject) ((JSONArray) ((JSONObject) json(http("GET", REST + "IFilesystemRestService2/changeSetPlus?changeSetPath=" + cs, null, null))
                .get("changeSetDTO")).get("changes")).get(0);
        // The diff of the content change starts with unified headers that name the file on both
        // sides.
        assertTrue(((String) change.get("diff")).startsWith("--- a.txt\n+++ a.txt\n"), String.valueOf(change));
        // Exactly one check-in is listed for a.txt in that change set, and its state is the
        // change's after state.
        String[] history = http("GET", REST + "IFilesystemRestService2/changeSetCheckinHistory?changeSetItemId=" + cs + "&versionableItemId=" + id("resourceItemId"),
                null, null);
        JSONArray checkIns = JSONArray.parse(new StringReader(history[1]));
        assertEquals(1, checkIns.size(), history[1]);
        JSONObject state = (JSONObject) ((JSONObject) ((JSONObject) checkIns.get(0)).get("checkInState")).get("state");
        assertEquals(change.get("afterStateId"), state.get("stateId"), history[1]);
    }

    @Test
    public void blameNamesTheChangeSetByBaselineAndByWorkspaceInEachService() throws Exception {
        // The same blame query to three REST services must return the set-up change set's id as a
        // one-element JSON array; with only the file id the call fails.
        String query = "/blame?fileItemId=" + id("resourceItemId") + "&fileStateId=" + id("resourceStateId") + "&workspaceItemId=" + id("workspaceItemId")
                + "&componentItemId=" + id("componentItemId");
        for (String service : new String[] { "IFilesystemRestService", "IFilesystemRestService2", "IFilesystemRichClientRestService" }) {
            assertEquals("[\"" + id("changeSetItemId") + "\"]", http("GET", REST + service + query, null, null)[1]);
        }
        assertNotEquals("200", http("GET", REST + "IFilesystemRestService/blame?fileItemId=" + id("resourceItemId"), null, null)[0]);

        // In-process blame against the first baseline of snapshot2 instead of a workspace, for the
        // file's set-up state.
        IChangeSetHandle[] blame = asAlice(() -> {
            BaselineSet snapshot = (BaselineSet) service(IRepositoryItemService.class)
                    .fetchItem(BaselineSet.ITEM_TYPE.createItemHandle(UUID.valueOf(id("snapshot2ItemId")), null), IRepositoryItemService.COMPLETE);
            IFileItemHandle state = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(id("resourceItemId")), UUID.valueOf(id("resourceStateId")));
            return service(IFilesystemService.class).getBlame(snapshot.getBaselines().get(0), state, null, null, null);
        });
        assertEquals(1, blame.length);
        assertEquals(id("changeSetItemId"), blame[0].getItemId().getUuidValue());
    }

    @Test
    public void incomingChangesThatClashAreInterpretedMarkedAsMergedOrAccepted() throws Exception {
        IFilesystemService fs = service(IFilesystemService.class);
        asAlice(() -> {
            // Both files start as "base" in mine, other copies mine, then mine changes both to
            // "theirs" and other changes both to "ours"; delivering mine's change set into other
            // leaves a content conflict on each file.
            IWorkspace mine = workspaceFrom(workspace("workspaceItemId"), component());
            IFolder root = root(mine, component());
            IFileItem kept = newFile(root, "kept.txt", "base");
            IFileItem taken = newFile(root, "taken.txt", "base");
            commit(mine, component(), kept, taken);
            IWorkspace other = workspaceFrom(mine, component());
            IChangeSetHandle incoming = commit(mine, component(), withText((IFileItem) current(mine, component(), kept).getWorkingCopy(), "theirs"),
                    withText((IFileItem) current(mine, component(), taken).getWorkingCopy(), "theirs"));
            commit(other, component(), withText((IFileItem) current(other, component(), kept).getWorkingCopy(), "ours"),
                    withText((IFileItem) current(other, component(), taken).getWorkingCopy(), "ours"));
            scm().deliverCombined(null, null, other, new IBaselineHandle[0], new IChangeSetHandle[] { incoming }, null, null, null, null);

            // Only the raw report of kept is passed in, so interpretation yields exactly one
            // conflict; a null entry in the array is refused.
            List<IItemConflictReport> raw = new ArrayList<IItemConflictReport>();
            for (IItemUpdateReport r : scm().getConflictReport(other, null, null).getUpdatesForComponent(component())) {
                if (r.item().sameItemId(kept)) {
                    raw.add((IItemConflictReport) r);
                }
            }
            ILogicalConflictReport interpreted = fs.interpretConflicts(other, raw.toArray(new IItemConflictReport[0]), null, null);
            assertEquals(1, interpreted.conflicts().size());
            assertTrue(interpreted.conflicts().get(0).item().sameItemId(kept));
            assertThrows(TeamRepositoryException.class, () -> fs.interpretConflicts(other, new IItemConflictReport[] { null }, null, null));

            // Marking kept as merged removes it from the report and keeps other's "ours";
            // accepting taken with no explicit resolutions takes the incoming "theirs", as the
            // final hashes show.
            fs.markAsMerged(other, new ILogicalChange[] { interpreted.conflicts().get(0) }, null, null);
            ILogicalConflictReport left = fs.conflictReport(other, null, null);
            assertEquals(1, left.conflicts().size());
            assertTrue(left.conflicts().get(0).item().sameItemId(taken));
            fs.applyAccepted(other, new ILogicalChange[] { left.conflicts().get(0) }, new ConflictResolution[0], null, null);

            assertEquals(0, fs.conflictReport(other, null, null).conflicts().size());
            assertEquals(hash("ours"), ((IFileItem) current(other, component(), kept)).getContent().getHash());
            assertEquals(hash("theirs"), ((IFileItem) current(other, component(), taken)).getContent().getHash());
            return null;
        });
    }

    @Test
    public void changesAreInterpretedUndoneFoundOverlappingComparedAndSummarized() throws Exception {
        IFilesystemService fs = service(IFilesystemService.class);
        asAlice(() -> {
            IWorkspaceHandle ws = workspace("workspaceItemId");
            IChangeSetHandle made = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(id("changeSetItemId")), null);
            // The set-up change set read in its workspace gives five changes, each reporting
            // change type 1.
            IChangeSetSummary summary = fs.interpretChanges(ws, new IChangeSetHandle[] { made }, null, null)[0];
            assertEquals(5, summary.changes().size());
            for (IChangeSummary change : summary.changes()) {
                assertTrue(change.isChangeType(1), String.valueOf(change));
            }

            // Undoing local changes to a.txt reports an update for a.txt alone; a null handle is
            // refused.
            List<FileAreaUpdate> undone = fs.localChangeUndo(ws, component(), new IVersionableHandle[] { fileA() }, null, null).getUpdates();
            assertEquals(List.of("a.txt"), names(undone));
            assertThrows(TeamRepositoryException.class, () -> fs.localChangeUndo(ws, component(), new IVersionableHandle[] { null }, null, null));

            // Asks which change sets touch a.txt in the set-up workspace's component; only the
            // set-up change set does.
            OverlapRequest request = new OverlapRequest();
            request.setWorkspace(ws);
            request.setComponent(component());
            request.getItems().add(fileA());
            List<IChangeSetHandle> overlapping = fs.detectOverlap(new OverlapRequest[] { request }, null, null)[0].getChangeSets();
            assertEquals(1, overlapping.size());
            assertTrue(overlapping.get(0).sameItemId(made));

            // A workspace one change set ahead of its source: compared with it, that change set is
            // outgoing and nothing is incoming.
            IWorkspace ahead = workspaceFrom(ws, component());
            IChangeSetHandle outgoing = commit(ahead, component(), newFile(root(ahead, component()), "ahead.txt", "ahead"));
            IWorkspaceCompareReport compared = fs.compareWorkspaces(ahead, ws, null, new IComponentHandle[0], 0, null);
            assertEquals(1, compared.outgoingChangeSets().size());
            assertTrue(compared.outgoingChangeSets().get(0).sameItemId(outgoing));
            assertEquals(0, compared.incomingChangeSets().size());

            // The ahead workspace holds exactly one component, the set-up one.
            IComponentStateSummary[] states = fs.getComponentStateSummaries(ahead, null);
            assertEquals(1, states.length);
            assertTrue(states[0].getComponent().sameItemId(component()));
            return null;
        });
    }

    @Test
    public void contentStatusTellsPresentDeletedAndNotFound() throws Exception {
        // Three files committed to the stream: one with stored content, one whose content is
        // deleted afterwards, and one whose hash was never uploaded; the lengths are the UTF-8
        // sizes 5, 8 and 12.
        String kept = commitToStream("kept.txt", upload("kept\n"), 5);
        String deleted = upload("deleted\n");
        String gone = commitToStream("deleted.txt", deleted, 8);
        String missing = commitToStream("missing.txt", hash("never stored").toString(), 12);
        asAlice(() -> {
            // Removes the uploaded bytes behind the second file's hash, while its file item still
            // points at them.
            service(IServerSideVersionedContentService.class).deleteContent(ContentHash.valueOf(deleted), true);
            return null;
        });
        StringBuilder query = new StringBuilder();
        // Each change set's only change gives a file id and after-state id; the pairs become
        // repeated fileItemId/fileItemStateId parameters, and substring(1) later drops the leading
        // '&'.
        for (String cs : new String[] { kept, gone, missing }) {
            JSONObject change = (JSONObject) ((JSONArray) json(http("GET", REST + "IFilesystemRestService/changeSet?changeSetItemId=" + cs + "&workspaceItemId="
                    + id("streamItemId"), null, null)).get("changes")).get(0);
            query.append("&fileItemId=").append(change.get("itemId")).append("&fileItemStateId=").append(change.get("afterStateId"));
        }
        String[] answer = http("GET", REST + "IFilesystemRichClientRestService/contentStatus?" + query.substring(1), null, null);
        List<Object> statuses = new ArrayList<Object>();
        for (Object status : JSONArray.parse(new StringReader(answer[1]))) {
            statuses.add(((JSONObject) status).get("status"));
        }
        // Statuses come back in request order; a request with an empty state id is refused.
        assertEquals(List.of("present", "deleted", "not_found"), statuses, answer[1]);
        assertNotEquals("200", http("GET", REST + "IFilesystemRichClientRestService/contentStatus?fileItemId=" + id("resourceItemId") + "&fileItemStateId=", null, null)[0]);
    }

    @Test
    public void oslcCatalogAndQueriesAreRefusedByTheLicenceAndBehindItAQueryFindsTheComponent() throws Exception {
        // The catalog GET and a REPORT query on components both end with 500 and the licence
        // message for general read access.
        for (String[] call : new String[][] { { "GET", "oslc-scm/catalog" }, { "REPORT", "oslc-scm/component" } }) {
            String[] answer = http(call[0], call[1], "application/json", call[0].equals("REPORT") ? "{}" : null);
            assertEquals("500", answer[0]);
            assertTrue(answer[1].contains("No licence grants com.ibm.team.scm.readaccess.general"), answer[1]);
        }

        // Behind the licence check: the component collection queried by exact name.
        String name = "oslc" + UUID.generate().getUuidValue();
        asAlice(() -> scm().createComponent(name, null, null, null));
        OslcScmService oslc = (OslcScmService) service(IOslcScmService.class);
        String query = PropertyName.DC_NAME.getName() + "=" + name + "&" + PropertyName.JAZZ_SCM_NAME_KIND.getName() + "="
                + PropertyValue.JAZZ_SCM_NAME_KIND_VALUE_EXACT.getName();
        URI uri = URI.create(base);
        // The proxy request answers only the listed getter names; any other method returns null,
        // which would throw if its return type were primitive.
        Map<String, Object> asked = Map.of("getQueryString", query, "getScheme", "http", "getServerName", uri.getHost(), "getServerPort", uri.getPort(),
                "getContextPath", ServerLauncher.CONTEXT_PATH, "getLocales", Collections.enumeration(List.of(Locale.ENGLISH)));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> asked.get(method.getName()));
        // Reflection reaches the private pathHelper field, the non-public FsHelperProxy
        // constructor and performReportQuery, so the query runs without the licence check in front
        // of it.
        Field pathHelper = OslcScmService.class.getDeclaredField("pathHelper");
        pathHelper.setAccessible(true);
        Constructor<FsHelperProxy> helper = FsHelperProxy.class.getDeclaredConstructor(AbstractService.class, ScmRestService2PathHelper.class, Long.class,
                org.apache.commons.logging.Log.class);
        helper.setAccessible(true);
        Method report = OslcScmService.class.getDeclaredMethod("performReportQuery", OslcScmService.CollectionKind.class, HttpServletRequest.class,
                PropertyRequest.class, IScmRestService2.ProxyPropertyHelper.class, HttpServletResponse.class);
        report.setAccessible(true);
        // The property spec asks only for the name, and uses a different JSONObject class from the
        // one imported.
        com.ibm.team.repository.common.json.JSONObject spec = new com.ibm.team.repository.common.json.JSONObject();
        JSONArray properties = new JSONArray();
        properties.add(PropertyName.DC_NAME.getName());
        spec.put("properties", properties);
        // This context carries the proxy request and is set and cleared around the call in the
        // same way asAlice does.
        TeamServiceContext.setCurrent(new TeamServiceContext("alice", ROLES, request));
        PropertyResult found;
        try {
            found = (PropertyResult) report.invoke(oslc, OslcScmService.CollectionKind.COMPONENT, request, new PropertyRequest(spec),
                    helper.newInstance(oslc, pathHelper.get(oslc), null, oslc.getLog()), null);
        } finally {
            TeamServiceContext.setCurrent(null);
        }
        assertTrue(found.toJSON().toString().contains(name), found.toJSON().toString());
    }

    @Test
    public void eachAdvisorRefusesADeliveryThatBreaksItsRuleAndPassesOneThatKeepsIt() throws Exception {
        asAlice(() -> {
            // The fully fetched project area, used as the area of each advised delivery.
            IProjectArea area = (IProjectArea) service(IRepositoryItemService.class)
                    .fetchItem(IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectArea), null), IRepositoryItemService.COMPLETE);
            // core is owned by another user and docs by the current user; both go into stream Main
            // and workspace dev.
            IComponent core = scm().createComponent("core", service(IContributorService.class).fetchContributorByUserId("bob"), null, null);
            IComponent docs = scm().createComponent("docs", TeamServiceContext.getCurrent().getContributor(), null, null);
            // A stream of no area: the SCM server delivers into it without advice, as the operations below run it.
            IWorkspace main = scm().createStream(null, "Main", "", null, null).getWorkspace();
            IWorkspace dev = scm().createWorkspace(null, "dev", "", null, null, null, null, null, null).getWorkspace();
            for (IWorkspace ws : new IWorkspace[] { main, dev }) {
                scm().updateComponents(ws, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(core, false),
                        IComponentOpDescriptor.FACTORY.addComponent(docs, false) }, false, null, null, null);
            }
            IFolder docsRoot = root(dev, docs);

            List<String> noCopyright = deliver(area, dev, main, commit(dev, docs, newFile(docsRoot, "A.java", "class A {}")));
            List<String> noLicence = deliver(area, dev, main, commit(dev, docs, newFile(docsRoot, "readme.txt", "Read me")));
            List<String> notOwner = deliver(area, dev, main, commit(dev, core, newFile(root(dev, core), "notes.md", "notes")));
            assertEquals(1, noCopyright.size(), noCopyright.toString());
            assertTrue(noCopyright.get(0).contains("fileName=\"A.java\""), noCopyright.toString());
            assertEquals(1, noLicence.size(), noLicence.toString());
            assertTrue(noLicence.get(0).contains("fileName=\"readme.txt\""), noLicence.toString());
            assertEquals(List.of(StreamComponentsPermissionAdvisor.ID_COMPONENT_PERMISSIONS_PROBLEM + " null"), notOwner);
            assertEquals(List.of(""), names(service(IFilesystemService.class)
                    .getFileTreeByVersionable(main, docs, new IVersionableHandle[] { root(main, docs) }, 1, false, null, null).getFileAreaUpdates()));

            List<String> kept = deliver(area, dev, main, commit(dev, docs, newFile(docsRoot, "B.java", "// Copyright\nclass B {}"),
                    newFile(docsRoot, "licence.txt", "Licence: none")));
            assertEquals(List.of(), kept);
            assertEquals(List.of("", "B.java", "licence.txt"), names(service(IFilesystemService.class)
                    .getFileTreeByVersionable(main, docs, new IVersionableHandle[] { root(main, docs) }, 1, false, null, null).getFileAreaUpdates()));
            return null;
        });
    }

    @Test
    public void thePatchParticipantAppliesAndUndoesTheDetailsOfAFileChange() throws Exception {
        // Looked up under the abstract participant type and cast to the file-system
        // implementation.
        FilesystemPatchParticipantService participant = (FilesystemPatchParticipantService) service(AbstractPatchParticipant.class);
        asAlice(() -> {
            IWorkspace ws = workspaceFrom(workspace("workspaceItemId"), component());
            // run.sh is committed with "echo one", then a second change set sets "echo two" and
            // the executable bit; that change set's single change is the one patched.
            IFileItem file = newFile(root(ws, component()), "run.sh", "echo one");
            commit(ws, component(), file);
            IFileItem edit = withText((IFileItem) current(ws, component(), file).getWorkingCopy(), "echo two");
            edit.setExecutable(true);
            IChangeSet cs = (IChangeSet) service(IRepositoryItemService.class).fetchItem(commit(ws, component(), edit), IRepositoryItemService.COMPLETE);
            IChange change = cs.changes().get(0);
            IFileItem before = (IFileItem) scm().fetchState(change.beforeState(), null);
            IFileItem after = (IFileItem) scm().fetchState(change.afterState(), null);
            // patched starts as a copy of the before state and is what the context returns as
            // working copy and latest state, so applying details changes it in place.
            IFileItem patched = (IFileItem) before.getWorkingCopy();
            ICurrentPatchContext context = new ICurrentPatchContext() {
                public IVersionable getBeforeState(IVersionableHandle item) {
                    return before;
                }

                public IVersionable getAfterState(IVersionableHandle item) {
                    return after;
                }

                public IVersionable getConfigurationState(IVersionableHandle item) {
                    return before;
                }

                public IVersionable getLatestState(IVersionableHandle item) {
                    return patched;
                }

                public IVersionable getWorkingCopy(IVersionableHandle item) {
                    return patched;
                }

                public String getLabelFor(IVersionableHandle item) {
                    return "run.sh";
                }

                public void reportError(String message) {
                    throw new AssertionError(message);
                }
            };
            List<IChangeDetail> details = participant.createChangeDetails(change, context);
            // Details are exposed under their list indices, so a descriptor's change-detail id is
            // an index into details.
            IVersionableChange versionableChange = new IVersionableChange() {
                public IVersionableHandle getVersionable() {
                    return change.item();
                }

                public List<IChangeDetail> getChanges() {
                    return details;
                }

                public IChangeDetail getChangeDetail(int id) {
                    return details.get(id);
                }
            };
            // Kind 1 for every detail applies the whole change; the loop also records the index of
            // the executable-bit detail, staying -1 if there is none.
            List<ICurrentPatchOperationDescriptor> apply = new ArrayList<ICurrentPatchOperationDescriptor>();
            int executableBit = -1;
            for (int i = 0; i < details.size(); i++) {
                apply.add(operation(i, 1));
                executableBit = details.get(i) instanceof ExecutableBitChangeDetail ? i : executableBit;
            }

            participant.applyChangeDetailOperations(versionableChange, apply, context);
            assertEquals(hash("echo two"), patched.getContent().getHash());
            assertTrue(patched.isExecutable());

            // Undoing only the executable-bit detail clears the bit and leaves the content at
            // "echo two"; undoing the content detail next restores "echo one".
            participant.applyChangeDetailOperations(versionableChange, List.of(operation(executableBit, 5)), context);
            assertFalse(patched.isExecutable());
            assertEquals(hash("echo two"), patched.getContent().getHash());
            participant.applyChangeDetailOperations(versionableChange, List.of(operation(details.indexOf(contentDetail(details)), 5)), context);
            assertEquals(hash("echo one"), patched.getContent().getHash());
            // A request of an unknown kind only recomputes the detail.
            participant.applyChangeDetailOperations(versionableChange, List.of(operation(executableBit, 9)), context);
            // After kind 9 the bit stays cleared, as the undo left it.
            assertFalse(patched.isExecutable());
            return null;
        });
    }

    /**
     * First content detail in the list, or null, for which indexOf would give -1.
     */
    static IChangeDetail contentDetail(List<IChangeDetail> details) {
        for (IChangeDetail detail : details) {
            if (detail instanceof ContentChangeDetail) {
                return detail;
            }
        }
        return null;
    }

    /** A client's request to apply (kind 1) or undo (kind 5) the change detail with that id. */
    static ICurrentPatchOperationDescriptor operation(int detail, int kind) {
        // Descriptor with fixed values; its flags are always 0.
        return new ICurrentPatchOperationDescriptor() {
            public int getChangeDetailId() {
                return detail;
            }

            public int getKind() {
                return kind;
            }

            public int getFlags() {
                return 0;
            }
        };
    }
}
