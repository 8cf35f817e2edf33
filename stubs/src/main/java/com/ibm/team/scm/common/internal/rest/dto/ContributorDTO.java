/*
 * Stand-in for the SCM server's ContributorDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest.dto;

public class ContributorDTO {
}
