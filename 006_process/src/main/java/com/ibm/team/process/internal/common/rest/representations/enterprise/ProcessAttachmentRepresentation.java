/*
 * One process attachment: path, item id, summary, a last modified string and its content as a
 * ContentRepresentation.
 */
package com.ibm.team.process.internal.common.rest.representations.enterprise;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProcessAttachmentRepresentation extends AbstractRepresentation {
	public ContentRepresentation content;
	public String descriptionSummary;
	public String itemId;
	public String lastModified;
	public String path;
}
