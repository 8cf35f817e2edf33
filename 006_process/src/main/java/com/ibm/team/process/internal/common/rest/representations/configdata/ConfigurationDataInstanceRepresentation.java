/*
 * One configuration data instance: its URL, type id and context string, and a final flag that
 * defaults to false.
 */
package com.ibm.team.process.internal.common.rest.representations.configdata;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ConfigurationDataInstanceRepresentation extends AbstractRepresentation {
	public boolean configurationDataInstanceIsFinal;
	public String configurationDataInstanceUrl;
	public String configurationDataTypeId;
	public String context;
}
