/*
 * Stand-in for the SCM server's IUpdateReport (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import java.util.List;
import com.ibm.team.scm.common.IComponentHandle;

/** The items an operation changed in a workspace, by component. */
public interface IUpdateReport {

    List<IComponentHandle> getAffectedComponents();

    List<IItemUpdateReport> getUpdatesForComponent(IComponentHandle component);
}
