/*
 * Stand-in for the SCM server's IBaselineSetSearchCriteria (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import java.util.Date;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.SearchCriteria;

/** Criteria of a snapshot search. */
public interface IBaselineSetSearchCriteria extends IOrderedSearchCriteria {

    Factory FACTORY = new Factory();

    class Factory {
        public IBaselineSetSearchCriteria newInstance() {
            return new SearchCriteria();
        }
    }

    void setOwnerWorkspaceOptional(IWorkspaceHandle workspace);

    /** The process area (a handle of the process layer) the snapshots belong to. */
    void setProcessArea(IAuditableHandle processArea);

    void setExactName(String name);

    void setPartialName(String name);

    void setPartialNameIgnoreCase(String name);

    void setModifiedAfterOptional(Date date);

    void setModifiedBeforeOptional(Date date);
}
