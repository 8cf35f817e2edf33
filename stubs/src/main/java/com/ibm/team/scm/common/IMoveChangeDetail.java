/*
 * Stand-in for the SCM server's IMoveChangeDetail (host code that can't be had).
 */
package com.ibm.team.scm.common;

/** The move or rename part of a versionable's change. */
public interface IMoveChangeDetail extends IChangeDetail {

    String getBeforeName();

    String getAfterName();
}
