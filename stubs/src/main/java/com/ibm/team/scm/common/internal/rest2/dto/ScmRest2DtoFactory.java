/*
 * Stand-in for the SCM server's ScmRest2DtoFactory (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest2.dto;

public class ScmRest2DtoFactory {
}
