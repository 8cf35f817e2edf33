/*
 * Adds nothing to FileAreaUpdateReport; it only gives the same updates and sync times a distinct
 * type.
 */
package com.ibm.team.filesystem.common.internal.dto;

public class FileAreaUpdateReport2 extends FileAreaUpdateReport {
}
