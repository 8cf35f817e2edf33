/*
 * Stand-in for the SCM server's ChangeSetDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest.dto;

public class ChangeSetDTO {
}
