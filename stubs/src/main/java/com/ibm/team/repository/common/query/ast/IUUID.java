/*
 * Stand-in for an input argument of a repository server query (host code that can't be had).
 */
package com.ibm.team.repository.common.query.ast;

public interface IUUID {
}
