/*
 * Holds a configuration-data element as raw XML text, together with a flag telling whether it was
 * inherited from the process provider.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ConfigurationDataRepresentation extends AbstractRepresentation {
	public String configurationXml;
	public boolean isInheritedFromProcessProvider;
}
