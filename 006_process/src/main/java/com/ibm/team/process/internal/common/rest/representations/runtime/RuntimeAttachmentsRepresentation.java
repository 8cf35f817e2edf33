/*
 * Lists attachments as an array in which each attachment is identified by nothing but its item id
 * string.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RuntimeAttachmentsRepresentation extends AbstractRepresentation {
	public RuntimeAttachmentsRepresentation.Attachment[] attachments;

	public static class Attachment {
		public String itemId;
	}
}
