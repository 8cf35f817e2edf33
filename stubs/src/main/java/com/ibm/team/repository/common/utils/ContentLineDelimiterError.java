/*
 * Stand-in for the repository server's ContentLineDelimiterError (host code that can't be had).
 */
package com.ibm.team.repository.common.utils;

public class ContentLineDelimiterError extends RuntimeException {
}
