/*
 * Stand-in for the SCM server's INameItemPair (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IVersionableHandle;

/** One step of a path: a name and the item under it. */
public interface INameItemPair {

    String getName();
    IVersionableHandle getItem();
}
