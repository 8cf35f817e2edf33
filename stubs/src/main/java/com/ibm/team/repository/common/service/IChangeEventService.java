/*
 * Stand-in for the repository server's change event service (host code that can't be had).
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Timestamp;
import java.util.List;

public interface IChangeEventService {

    void save(IChangeEvent event) throws TeamRepositoryException;

    /**
     * The events of the given categories (all when null) that match each non-null criterion,
     * newest first (oldest first when ascending), at most maxResults of them.
     */
    List findByQuery(List<String> categories, IItemHandle item, IContributorHandle author, IAuditableHandle processArea,
            boolean ascending, Timestamp until, Timestamp since, int maxResults) throws TeamRepositoryException;
}
