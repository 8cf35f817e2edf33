/*
 * Pairs an iteration type item id with its last modified time, both as strings.
 */
package com.ibm.team.process.internal.common.rest.representations.enterprise;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class IterationTypeLastModifiedRepresentation extends AbstractRepresentation {
	public String itemId;
	public String lastModified;
}
