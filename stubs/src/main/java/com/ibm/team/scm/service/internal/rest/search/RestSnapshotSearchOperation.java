/*
 * Stand-in for the SCM server's RestSnapshotSearchOperation (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest.search;

import java.util.Locale;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.internal.BaselineSet;

/** Searches snapshots (baseline sets) by owning workspace. */
public class RestSnapshotSearchOperation extends GenericRestSearchOperation {

    public RestSnapshotSearchOperation(AbstractService service, Locale locale, IBaselineSetSearchCriteria criteria, int maxResults) {
        super(service, locale, criteria, maxResults);
    }

    protected IItemType itemType() {
        return BaselineSet.ITEM_TYPE;
    }

    protected boolean matches(IItem item) {
        BaselineSet s = (BaselineSet) item;
        return (criteria.getOwnerWorkspaceOptional() == null || criteria.getOwnerWorkspaceOptional().sameItemId(s.getOwner()))
                && criteria.nameMatches(s.getName());
    }
}
