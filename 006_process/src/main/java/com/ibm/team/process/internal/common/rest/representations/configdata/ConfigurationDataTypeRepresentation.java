/*
 * One configuration data type: its id, its URL and a URL listing its instances.
 */
package com.ibm.team.process.internal.common.rest.representations.configdata;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ConfigurationDataTypeRepresentation extends AbstractRepresentation {
	public String id;
	public String instancesUrl;
	public String url;
}
