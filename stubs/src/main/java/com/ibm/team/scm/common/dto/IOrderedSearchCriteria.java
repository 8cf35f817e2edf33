/*
 * Stand-in for the SCM server's IOrderedSearchCriteria (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

/** Search criteria whose results come newest first, or oldest first. */
public interface IOrderedSearchCriteria {

    boolean isOldestFirst();

    void setOldestFirst(boolean oldestFirst);
}
