/*
 * Stand-in for the SCM server's IBaselineSearchCriteria (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import java.util.Date;
import java.util.List;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.SearchCriteria;

/** Criteria of a baseline search. */
public interface IBaselineSearchCriteria extends IOrderedSearchCriteria {

    Factory FACTORY = new Factory();

    class Factory {
        public IBaselineSearchCriteria newInstance() {
            return new SearchCriteria();
        }
    }

    void setComponentRequired(IComponentHandle component);

    List<IContributorHandle> getFilterByCreatorOptional();

    void setExactName(String name);

    void setPartialName(String name);

    void setPartialNameIgnoreCase(String name);

    void setModifiedAfterOptional(Date date);

    void setModifiedBeforeOptional(Date date);
}
