/*
 * Stand-in for the SCM server's InitTestDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest2.dto;

public class InitTestDTO {
}
