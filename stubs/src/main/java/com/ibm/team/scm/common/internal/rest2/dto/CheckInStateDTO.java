/*
 * Stand-in for the SCM server's CheckInStateDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest2.dto;

public class CheckInStateDTO {
}
