/*
 * Stand-in for the SCM server's RestComponentSearchOperation (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest.search;

import java.util.Locale;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;

/** Searches components by name. */
public class RestComponentSearchOperation extends GenericRestSearchOperation {

    public RestComponentSearchOperation(AbstractService service, Locale locale, IComponentSearchCriteria criteria, int maxResults) {
        super(service, locale, criteria, maxResults);
    }

    protected IItemType itemType() {
        return IComponent.ITEM_TYPE;
    }

    protected boolean matches(IItem item) {
        return criteria.nameMatches(((IComponent) item).getName());
    }
}
