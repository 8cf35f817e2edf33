/*
 * Stand-in for the SCM server's IScmQueryService (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import java.util.List;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;

/** Queries over SCM items. */
public interface IScmQueryService {

    /** Every item of the type that the SCM server keeps. */
    List<IItemHandle> findItems(IItemType type) throws TeamRepositoryException;

    IAuditableHandle[] findComponentOwners(IComponentHandle[] components, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;
}
