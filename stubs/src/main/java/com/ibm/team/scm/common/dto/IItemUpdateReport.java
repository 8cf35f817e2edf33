/*
 * Stand-in for the SCM server's IItemUpdateReport (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IVersionableHandle;

/** One item changed by an update: its state before and after (null when added or deleted). */
public interface IItemUpdateReport {

    IVersionableHandle item();

    IVersionableHandle getPreviousState();

    IVersionableHandle getNewCurrentState();
}
