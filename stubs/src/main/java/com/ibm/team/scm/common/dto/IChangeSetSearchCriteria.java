/*
 * Stand-in for the SCM server's IChangeSetSearchCriteria (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import java.util.Date;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.SearchCriteria;

/** Criteria of a change-set search. */
public interface IChangeSetSearchCriteria extends IOrderedSearchCriteria {

    Factory FACTORY = new Factory();

    class Factory {
        public IChangeSetSearchCriteria newInstance() {
            return new SearchCriteria();
        }
    }

    void setName(String comment);

    void setAuthor(IContributorHandle author);

    /** The change kinds (IChange bits) a change set must hold one of; -1 any. */
    void setChangeType(int changeType);

    void setComponent(IComponentHandle component);

    void setContext(IWorkspaceHandle workspace);

    void setItem(IVersionableHandle item);

    void setModifiedAfter(Date date);

    void setModifiedBefore(Date date);

    void setSuspendedBy(IContributorHandle contributor);
}
