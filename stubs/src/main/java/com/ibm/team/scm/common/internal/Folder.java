/*
 * Stand-in for the SCM server's Folder (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.scm.common.IFolder;

public class Folder extends Versionable implements IFolder {
}
