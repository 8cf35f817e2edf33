/*
 * Registers the repository, transaction, contributor, SCM, file content and filesystem services.
 * It then has the REST service set up a test file src/a.txt and uses the ids it returns. Blame for
 * the file in its workspace and component must list just the change set that created it, and
 * omitting the component id must raise IllegalArgumentException. The content status of the file's
 * state must be present.
 */
package com.ibm.team.filesystem.service.internal.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService2;
import com.ibm.team.filesystem.common.internal.rest.IFilesystemRichClientRestService;
import com.ibm.team.filesystem.common.internal.rich.rest.dto.ContentStatusDTO;
import com.ibm.team.filesystem.service.internal.FileContentService;
import com.ibm.team.filesystem.service.internal.FilesystemService;
import com.ibm.team.filesystem.service.internal.IServerSideFileContentService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.ContributorService;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.TransactionService;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.rest2.dto.InitTestDTO;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IScmFsService;
import com.ibm.team.scm.service.internal.ScmService;

/** The web client's REST calls as the server makes them: a test set-up, blame, and the status of stored contents. */
class FilesystemRestServiceTest {

    @Test
    void setUpBlameAndContentStatus() throws Exception {
        RepositoryItemService store = new RepositoryItemService();
        TeamServiceRegistry.INSTANCE.register(IRepositoryItemService.class, store);
        // The transaction and contributor services are built over the same item store that is
        // registered above.
        TeamServiceRegistry.INSTANCE.register(ITransactionService.class, new TransactionService(store));
        TeamServiceRegistry.INSTANCE.register(IContributorService.class, new ContributorService(store, null));
        ScmService scm = new ScmService();
        for (Class<?> c : new Class<?>[] { IScmService.class, IScmItemService.class, IScmFsService.class, IScmQueryService.class,
                IServerSideVersionedContentService.class }) {
            TeamServiceRegistry.INSTANCE.register(c, scm);
        }
        TeamServiceRegistry.INSTANCE.register(IServerSideFileContentService.class, new FileContentService());
        TeamServiceRegistry.INSTANCE.register(IFilesystemService.class, new FilesystemService());

        // The owner id is empty. The returned resource path joins the folder and file names with a
        // slash.
        IFilesystemRestService2.ParmsInitTest init = new IFilesystemRestService2.ParmsInitTest();
        init.projectAreaItemId = "_AAAAAAAAAAAAAAAAAAAAAA";
        init.folderName = "src";
        init.fileName = "a.txt";
        init.fileOwnerId = "";
        InitTestDTO made = new FilesystemRestService2().getInternalInitTest(init);
        assertEquals("src/a.txt", made.getResourcePath());

        IFilesystemRestService2.ParmsGetBlame blame = new IFilesystemRestService2.ParmsGetBlame();
        blame.fileItemId = made.getResourceItemId();
        blame.workspaceItemId = made.getWorkspaceItemId();
        blame.componentItemId = made.getComponentItemId();
        // The set-up created the file in one change set, so blame returns that id alone.
        assertArrayEquals(new String[] { made.getChangeSetItemId() }, new FilesystemRestService2().getBlame(blame));
        // Reuses the same parameters with only the component id removed, which blame must reject.
        blame.componentItemId = null;
        assertThrows(IllegalArgumentException.class, () -> new FilesystemRestService2().getBlame(blame));

        // Takes parallel arrays, pairing the file item id at each index with a state id at the
        // same index. The answer is read at index 0 for the one pair given.
        IFilesystemRichClientRestService.ParmsContentStatus status = new IFilesystemRichClientRestService.ParmsContentStatus();
        status.fileItemId = new String[] { made.getResourceItemId() };
        status.fileItemStateId = new String[] { made.getResourceStateId() };
        ContentStatusDTO[] present = new FilesystemRichClientRestService().getContentStatus(status);
        assertEquals("present", present[0].getStatus());
    }
}
