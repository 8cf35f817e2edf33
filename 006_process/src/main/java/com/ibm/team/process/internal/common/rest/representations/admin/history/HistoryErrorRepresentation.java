/*
 * An error in a history response, as exception and message strings.
 */
package com.ibm.team.process.internal.common.rest.representations.admin.history;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class HistoryErrorRepresentation extends AbstractRepresentation {
	public String exception;
	public String message;
}
