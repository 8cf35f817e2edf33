/*
 * Stand-in for the SCM server's IChangeSetSearchCriteria (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

public interface IChangeSetSearchCriteria {
}
