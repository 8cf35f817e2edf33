/*
 * Stand-in for the SCM server's CompactRenderer (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.oslc.compactrenderer;

public class CompactRenderer {
}
