/*
 * Stand-in for the SCM server's AbstractPatchParticipant (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.patch;

public class AbstractPatchParticipant {
}
