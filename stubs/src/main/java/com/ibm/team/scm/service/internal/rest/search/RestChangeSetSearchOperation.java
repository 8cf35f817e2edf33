/*
 * Stand-in for the SCM server's RestChangeSetSearchOperation (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest.search;

import java.util.Locale;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;

/** Searches change sets by comment, component, author, item and change kind. */
public class RestChangeSetSearchOperation extends GenericRestSearchOperation {

    public RestChangeSetSearchOperation(AbstractService service, Locale locale, IChangeSetSearchCriteria criteria, int maxResults) {
        super(service, locale, criteria, maxResults);
    }

    protected IItemType itemType() {
        return IChangeSet.ITEM_TYPE;
    }

    protected boolean matches(IItem item) {
        IChangeSet cs = (IChangeSet) item;
        if (criteria.getExactName() != null && !criteria.getExactName().equals(cs.getComment())) {
            return false;
        }
        if (criteria.getComponent() != null && !criteria.getComponent().sameItemId(cs.getComponent())) {
            return false;
        }
        if (criteria.getAuthor() != null && !criteria.getAuthor().sameItemId(cs.getModifiedBy())) {
            return false;
        }
        boolean kindFound = criteria.getChangeType() == -1;
        boolean itemFound = criteria.getItem() == null;
        for (IChange change : cs.changes()) {
            kindFound |= (change.kind() & criteria.getChangeType()) != 0;
            itemFound |= criteria.getItem() != null && criteria.getItem().sameItemId(change.item());
        }
        return kindFound && itemFound;
    }
}
