/*
 * Stand-in for the SCM server's RestBaselineSearchOperation (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest.search;

import java.util.Locale;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;

/** Searches the baselines of a component by name. */
public class RestBaselineSearchOperation extends GenericRestSearchOperation {

    public RestBaselineSearchOperation(AbstractService service, Locale locale, IBaselineSearchCriteria criteria, int maxResults) {
        super(service, locale, criteria, maxResults);
    }

    protected IItemType itemType() {
        return IBaseline.ITEM_TYPE;
    }

    protected boolean matches(IItem item) {
        IBaseline b = (IBaseline) item;
        return (criteria.getComponentRequired() == null || criteria.getComponentRequired().sameItemId(b.getComponent()))
                && criteria.nameMatches(b.getName());
    }
}
