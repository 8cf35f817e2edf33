/*
 * Holds process and component version details as two strings, without parsing them.
 */
package com.ibm.team.process.internal.common.rest.representations.enterprise;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProcessAboutRepresentation extends AbstractRepresentation {
	public String componentVersions;
	public String processVersion;
}
