/*
 * Tells where a configuration was read from: the source area's item UUID and whether it is a team
 * area, the role, the content key and UUID, and the final flag.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ConfigurationSourceRepresentation extends AbstractRepresentation {
	public String contentKey;
	public String contentUuid;
	public boolean isFinal;
	public boolean isTeamArea;
	public String roleId;
	public String sourceAreaItemUuid;
}
