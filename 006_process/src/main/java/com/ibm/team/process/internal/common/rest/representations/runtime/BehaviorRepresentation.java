/*
 * Describes the behavior configured for an operation: the source it was read from, whether it is
 * final, and its preconditions and follow-up actions. Each precondition or follow-up action
 * carries its id, name, description, optional flag and raw configuration XML text. Preconditions
 * also carry an overrulable flag, which follow-up actions lack.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class BehaviorRepresentation extends AbstractRepresentation {
	public ConfigurationSourceRepresentation behaviorSource;
	public BehaviorRepresentation.FollowupActionRepresentation[] followupActions;
	public boolean isFinal;
	public BehaviorRepresentation.PreconditionRepresentation[] preconditions;

	public static class FollowupActionRepresentation {
		public String configurationXML;
		public String description;
		public String id;
		public String name;
		public boolean optional;
	}

	public static class PreconditionRepresentation {
		public String configurationXML;
		public String description;
		public String id;
		public String name;
		public boolean optional;
		public boolean overrulable;
	}
}
