/*
 * Stand-in for the SCM server's IComponentSearchCriteria (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import java.util.Date;
import java.util.List;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto.SearchCriteria;

/** Criteria of a component search. */
public interface IComponentSearchCriteria extends IOrderedSearchCriteria {

    Factory FACTORY = new Factory();

    class Factory {
        public IComponentSearchCriteria newInstance() {
            return new SearchCriteria();
        }
    }

    List<IAuditableHandle> getFilterByOwnerOptional();

    void setExactName(String name);

    void setPartialName(String name);

    void setPartialNameIgnoreCase(String name);

    void setModifiedAfterOptional(Date date);

    void setModifiedBeforeOptional(Date date);
}
