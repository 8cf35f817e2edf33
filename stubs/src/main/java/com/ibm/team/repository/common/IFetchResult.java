/*
 * Stand-in for the repository server's result of a permission-aware fetch (host code that can't be had).
 */
package com.ibm.team.repository.common;

import java.util.List;

public interface IFetchResult {

    List getRetrievedItems();

    List getNotFoundItems();

    List getPermissionDeniedItems();
}
