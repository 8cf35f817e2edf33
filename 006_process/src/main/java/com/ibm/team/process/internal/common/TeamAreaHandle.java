/*
 * A team area handle type with no members beyond those it inherits.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.ITeamAreaHandle;

public class TeamAreaHandle extends ProcessItemHandle implements ITeamAreaHandle {
}
