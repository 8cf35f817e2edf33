/*
 * Stand-in for the SCM server's RestWorkspaceSearchOperation (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest.search;

import java.util.Locale;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

/** Searches workspaces and streams by kind, name and owner. */
public class RestWorkspaceSearchOperation extends GenericRestSearchOperation {

    public RestWorkspaceSearchOperation(AbstractService service, Locale locale, IWorkspaceSearchCriteria criteria, int maxResults) {
        super(service, locale, criteria, maxResults);
    }

    protected IItemType itemType() {
        return IWorkspace.ITEM_TYPE;
    }

    protected boolean matches(IItem item) {
        IWorkspace ws = (IWorkspace) item;
        int kind = ws.isStream() ? 1 : 2;
        return (criteria.getKind() & kind) != 0 && criteria.nameMatches(ws.getName());
    }
}
