/*
 * Describes stored content: id, type, encoding, line delimiter and a length kept as a string
 * rather than a number.
 */
package com.ibm.team.process.internal.common.rest.representations.enterprise;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ContentRepresentation extends AbstractRepresentation {
	public String characterEncoding;
	public String contentId;
	public String contentLength;
	public String contentType;
	public String lineDelimiter;
}
