/*
 * Stand-in for the repository server's query API (host code that can't be had).
 */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemHandle;

import java.util.List;

public interface IItemQueryPage extends IQueryPage {

    List getItemHandles();

    IItemHandle[] handlesAsArray();
}
