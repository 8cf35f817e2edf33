package com.ibm.team.process.common;

import java.util.Map;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

/** A project or team area: members, administrators, role assignments and process data. */
public interface IProcessArea extends IProcessContainer, IProcessAreaHandle, INamed {

	IProjectAreaHandle getProjectArea();

	Map<String, IContent> getProcessData();

	IProcessAttachmentHandle[] getAttachments();

	String getProcessContentPath();

	void setProcessContentPath(String path);

	String getProcessName();

	String getProcessSummary();

	boolean isArchived();

	IContributorHandle[] getMembers();

	/**
	 * Asks without fetching the whole member array.
	 */
	boolean hasMember(IContributorHandle contributor);

	void addMember(IContributorHandle contributor);

	void removeMember(IContributorHandle contributor);

	void removeAllMembers();

	IContributorHandle[] getAdministrators();

	boolean hasAdministrator(IContributorHandle contributor);

	void addAdministrator(IContributorHandle contributor);

	void removeAdministrator(IContributorHandle contributor);

	/**
	 * Replaces all administrators at once, unlike add and remove.
	 */
	void setAdministrators(IContributorHandle[] administrators);

	/** The ids of the roles assigned to a member, in assignment order. */
	String[] getRoleAssignmentIds(IContributorHandle contributor);

	/**
	 * Replaces the member's roles with these; addRoleAssignments adds to those already assigned.
	 */
	void setRoleAssignments(IContributorHandle contributor, IRole[] roles);

	void addRoleAssignments(IContributorHandle contributor, IRole[] roles);

	/**
	 * Where the role assignments of the members are kept as key-value data.
	 */
	ITeamData getTeamData();

	/** The context id that grants read access as the type says (the members, or the whole sub-hierarchy). */
	UUID getContextId(IAccessGroup.ReadAccessContextType type);

	/**
	 * Sets the context id for one context type; the other type keeps its own.
	 */
	void setContextId(IAccessGroup.ReadAccessContextType type, UUID contextId);
}
