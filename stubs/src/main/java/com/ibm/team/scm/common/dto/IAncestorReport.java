/*
 * Stand-in for the SCM server's IAncestorReport (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import java.util.List;

/** The path of an item from its component's root folder: one name-item pair per step, root first. */
public interface IAncestorReport {

    List<INameItemPair> getNameItemPairs();
}
