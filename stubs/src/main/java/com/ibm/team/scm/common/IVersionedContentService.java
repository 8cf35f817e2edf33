/*
 * Stand-in for the SCM server's IVersionedContentService (host code that can't be had).
 */
package com.ibm.team.scm.common;

public interface IVersionedContentService {
}
