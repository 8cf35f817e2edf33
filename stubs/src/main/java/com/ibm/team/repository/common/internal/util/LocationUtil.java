/*
 * Stand-in for the repository server's LocationUtil (host code that can't be had).
 */
package com.ibm.team.repository.common.internal.util;

public class LocationUtil {
}
