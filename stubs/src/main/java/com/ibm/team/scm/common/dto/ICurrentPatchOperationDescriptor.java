/*
 * Stand-in for the SCM server's ICurrentPatchOperationDescriptor (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

/** One operation a client asks for on one change detail of a patch: its kind (1 accept, 2 resolve, 3 unresolve, 4 accept unresolved, 5 undo) and flags (1 force, 2 best effort). */
public interface ICurrentPatchOperationDescriptor {

    int getChangeDetailId();

    int getKind();

    int getFlags();
}
