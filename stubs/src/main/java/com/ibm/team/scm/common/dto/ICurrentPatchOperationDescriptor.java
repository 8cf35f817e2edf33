/*
 * Stand-in for the SCM server's ICurrentPatchOperationDescriptor (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

public interface ICurrentPatchOperationDescriptor {
}
