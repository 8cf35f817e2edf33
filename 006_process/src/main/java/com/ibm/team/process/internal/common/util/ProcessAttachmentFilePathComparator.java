/*
 * Sorts attachments by comparing their path strings lexically, so "a/x.txt" comes before "b.txt".
 */
package com.ibm.team.process.internal.common.util;

import java.util.Comparator;

import com.ibm.team.process.common.IProcessAttachment;

/** Orders attachments by path. */
public class ProcessAttachmentFilePathComparator implements Comparator<IProcessAttachment> {

	public int compare(IProcessAttachment a1, IProcessAttachment a2) {
		return a1.getPath().compareTo(a2.getPath());
	}
}
