/*
 * Tests FilesystemService by calling it against a ScmService that setUp registers in
 * TeamServiceRegistry under each of the five SCM service interfaces. Each test builds history with
 * three helpers: withContent stores the bytes and attaches a FileContent, commit saves the item in
 * a new change set, and current reads the item's latest state back from the workspace
 * configuration. The tests then check three things: per-line blame, the subtree returned by a
 * load-tree query, and a conflict that a clashing delivery raises and that accepting the change
 * clears.
 */
package com.ibm.team.filesystem.service.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.TransactionService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IScmFsService;
import com.ibm.team.scm.service.internal.ScmService;

/** The facade's calls as the server joins them: FilesystemService, its internal service and operations, over the SCM stand-in. */
class FilesystemServiceTest {

    /**
     * Shared fixture rebuilt by setUp before each test; the conflict test reassigns ws, so the
     * commit and current helpers then act on the other workspace.
     */
    private ScmService scm;
    private IFilesystemService fs;
    private IWorkspace ws;
    private IComponent component;
    private IFolder root;

    @BeforeEach
    void setUp() throws Exception {
        // The transaction service is built over this same store instance, so repository items and
        // transactions refer to one set of data.
        RepositoryItemService store = new RepositoryItemService();
        TeamServiceRegistry.INSTANCE.register(IRepositoryItemService.class, store);
        TeamServiceRegistry.INSTANCE.register(ITransactionService.class, new TransactionService(store));
        scm = new ScmService();
        // One ScmService object answers all five interfaces, so whichever one the facade looks up,
        // it reaches the same components, workspaces and content.
        for (Class<?> c : new Class<?>[] { IScmService.class, IScmItemService.class, IScmFsService.class, IScmQueryService.class,
                IServerSideVersionedContentService.class }) {
            TeamServiceRegistry.INSTANCE.register(c, scm);
        }
        fs = new FilesystemService();
        component = scm.createComponent("comp", null, null, null);
        ws = scm.createWorkspace(null, "ws", "", null, null, null, null, null, null).getWorkspace();
        // Adds the component to the workspace so that the workspace and component configuration
        // read next has a root folder to return.
        scm.updateComponents(ws, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(component, false) }, false, null, null,
                null);
        root = scm.configurationRootFolder(ServiceConfigurationProvider.FACTORY.create(ws, component), null, null, null);
    }

    /**
     * Commits a single item in a new change set on whatever ws and component currently hold, and
     * returns that change set's handle so tests can compare it with blame results or deliver it.
     */
    private IChangeSetHandle commit(IVersionable item) throws TeamRepositoryException {
        IChangeSetHandle cs = (IChangeSetHandle) scm.createChangeSet(ws, component, "c", true, null, null, null).getItem();
        ICommitParameter p = ICommitParameter.FACTORY.create(cs);
        p.addItemToSave(item);
        scm.batchCommit(ws, new ICommitParameter[] { p }, null, null, null);
        return cs;
    }

    /**
     * Stores the UTF-8 bytes under their content hash before the file points at them, so reads of
     * that hash find data; the recorded size is the byte count, e.g. "one\nthree\n" gives 10.
     */
    private IFileItem withContent(IFileItem file, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ContentHash hash = ContentHash.valueOf(new ByteArrayInputStream(bytes));
        scm.storeContent(hash, bytes.length, new ByteArrayInputStream(bytes));
        FileContent c = new FileContent();
        c.setHash(hash);
        c.setSize(bytes.length);
        c.setCharacterEncoding("UTF-8");
        file.setContent(c);
        return file;
    }

    /**
     * Returns the item's state as it now stands in ws; tests call getWorkingCopy on this result so
     * edits start from the latest committed state, not the stale local object.
     */
    private IFileItem current(IFileItem file) throws TeamRepositoryException {
        return (IFileItem) scm.retrieveItemsFromConfig(new ConfigurationHandle(ws, component), new IVersionableHandle[] { file }, null, null)[0];
    }

    @Test
    void blameNamesTheChangeSetThatLastChangedEachLine() throws Exception {
        IFileItem file = (IFileItem) IFileItem.ITEM_TYPE.createItem();
        file.setName("a.txt");
        file.setParent(root);
        // First commit holds lines one and three; the second inserts two between them, so one and
        // three stay with first and only two belongs to second.
        IChangeSetHandle first = commit(withContent(file, "one\nthree\n"));
        IFileItem edit = (IFileItem) current(file).getWorkingCopy();
        IChangeSetHandle second = commit(withContent(edit, "one\ntwo\nthree\n"));
        // Blame is asked for the newest state, the one left by the second commit.
        IFileItemHandle state = (IFileItemHandle) current(file).getStateHandle();

        IChangeSetHandle[] blame = fs.getBlameWS(ws, component, state, null, null, null);

        assertArrayEquals(new IChangeSetHandle[] { first, second, first }, blame);
    }

    @Test
    void fileTreeLoadsTheSubtreeAndRefusesDepthsBeyondOne() throws Exception {
        IFolder src = (IFolder) IFolder.ITEM_TYPE.createItem();
        src.setName("src");
        src.setParent(root);
        commit(src);
        IFileItem file = (IFileItem) IFileItem.ITEM_TYPE.createItem();
        file.setName("a.txt");
        file.setParent(src);
        commit(withContent(file, "x"));

        // Depth -1 loads the whole subtree below root, and the result includes root itself under
        // the empty name, along with src and a.txt.
        LoadTree tree = fs.getFileTreeByVersionable2(ws, component, new IVersionableHandle[] { root }, -1, true, null, null);

        Set<String> names = new HashSet<>();
        for (FileAreaUpdate u : tree.getFileAreaUpdates()) {
            names.add(u.getName());
            if (u.getName().equals("a.txt")) {
                // The file's update carries its content, whose hash must equal the committed
                // state's hash.
                assertEquals(current(file).getContent().getHash(), u.getOptionalContent().getHash());
            }
        }
        assertEquals(Set.of("", "src", "a.txt"), names);
        // A depth of 2 must be rejected with TeamRepositoryException.
        assertThrows(TeamRepositoryException.class, () -> fs.getFileTreeByVersionable2(ws, component, new IVersionableHandle[] { root }, 2, false, null, null));
    }

    @Test
    void aDeliveredChangeThatClashesIsReportedAsAConflictAndResolvedByAcceptingIt() throws Exception {
        IFileItem file = (IFileItem) IFileItem.ITEM_TYPE.createItem();
        file.setName("a.txt");
        file.setParent(root);
        commit(withContent(file, "base"));
        IWorkspace mine = ws;
        // Passing mine when adding the component to other gives other the same base state, so
        // current(file) works in both workspaces.
        IWorkspace other = scm.createWorkspace(null, "other", "", null, null, null, null, null, null).getWorkspace();
        scm.updateComponents(other, mine, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(component, false) }, false, null,
                null, null);
        // ws is still mine here, so "theirs" is committed in mine; after ws is switched, "ours" is
        // committed in other against the same base.
        IChangeSetHandle incoming = commit(withContent((IFileItem) current(file).getWorkingCopy(), "theirs"));
        ws = other;
        commit(withContent((IFileItem) current(file).getWorkingCopy(), "ours"));
        // Delivering the incoming change set into other, which has already changed the same file,
        // is what raises the conflict.
        scm.deliverCombined(null, null, other, new IBaselineHandle[0], new IChangeSetHandle[] { incoming }, null, null, null, null);

        ILogicalConflictReport report = fs.conflictReport(other, null, null);

        assertEquals(1, report.conflicts().size());
        ILogicalConflict conflict = report.conflicts().get(0);
        assertTrue(conflict.item().sameItemId(file));
        // Type 4 is the change type ChangeUtils gives a content modification, which fits two
        // competing edits of the file's content.
        assertTrue(conflict.isChangeType(4));

        // Accepting the conflict with no explicit resolutions takes the incoming side; afterwards
        // the report is empty and the file holds the hash of "theirs".
        ConflictResolutionReport resolved = fs.applyAccepted2(other, new ILogicalChange[] { conflict }, new ConflictResolution2[0], null, null);

        assertEquals(1, resolved.getResolutions().size());
        assertEquals(0, fs.conflictReport(other, null, null).conflicts().size());
        IFileItem now = current(file);
        assertEquals(ContentHash.valueOf(new ByteArrayInputStream("theirs".getBytes(StandardCharsets.UTF_8))), now.getContent().getHash());
    }
}
