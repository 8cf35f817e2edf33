/*
 * Holds the data shared by project and team areas: members, administrators, team data records,
 * process data by key, attachments, a process description, a unique name and two read access
 * context ids. Role assignments live in the team data, one record per member keyed by the member's
 * item id string, read and written through getTeamData. Member and administrator checks compare by
 * item id, and removing a member also drops its role record.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamData;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

/**
 * Base of project and team areas: members, administrators, the roles of each member (kept in the
 * team data under the member's item id) and the process data.
 */
public abstract class ProcessArea extends ProcessItem implements IProcessArea {

	private IProjectAreaHandle fProjectArea;
	private boolean fArchived;
	private List<IContributorHandle> fMembers = new ArrayList<IContributorHandle>();
	private List<IContributorHandle> fAdministrators = new ArrayList<IContributorHandle>();
	private List<TeamDataRecord> fTeamDataRecords = new ArrayList<TeamDataRecord>();
	private Map<String, IContent> fProcessData = new HashMap<String, IContent>();
	private List<IProcessAttachmentHandle> fAttachments = new ArrayList<IProcessAttachmentHandle>();
	private ProcessDescription fProcessDescription = new ProcessDescription();
	private String fUniqueName;
	private UUID fMembersContextId;
	private UUID fSubHierarchyContextId;

	@Override
	protected void copyFrom(Item source) {
		// Gives this object new collection instances, plus copies of each team data record and of
		// the process description, so later edits here stay with this object.
		super.copyFrom(source);
		fMembers = new ArrayList<IContributorHandle>(fMembers);
		fAdministrators = new ArrayList<IContributorHandle>(fAdministrators);
		List<TeamDataRecord> records = new ArrayList<TeamDataRecord>();
		for (TeamDataRecord record : fTeamDataRecords) {
			// Records are copied one by one because a new list alone would share the records, and
			// setValue2 changes records in place.
			records.add((TeamDataRecord) record.copy());
		}
		fTeamDataRecords = records;
		fProcessData = new HashMap<String, IContent>(fProcessData);
		fAttachments = new ArrayList<IProcessAttachmentHandle>(fAttachments);
		fProcessDescription = (ProcessDescription) fProcessDescription.copy();
	}

	/** The name under which the repository keeps the area unique. */
	public String getUniqueName() {
		return fUniqueName;
	}

	public void setUniqueName(String name) {
		fUniqueName = name;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public void setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
	}

	public boolean isArchived() {
		return fArchived;
	}

	public void setArchived(boolean archived) {
		fArchived = archived;
	}

	public Map<String, IContent> getProcessData() {
		// Returns the live map, so a caller's changes go straight into the area.
		return fProcessData;
	}

	public IProcessAttachmentHandle[] getAttachments() {
		return fAttachments.toArray(new IProcessAttachmentHandle[fAttachments.size()]);
	}

	public void addAttachment(IProcessAttachmentHandle attachment) {
		// Unlike members, attachments get no duplicate check, so the same one can be listed twice.
		fAttachments.add(attachment);
	}

	public void removeAttachment(IProcessAttachmentHandle attachment) {
		// Removes every entry with the attachment's item id, not only the first.
		for (Iterator<IProcessAttachmentHandle> it = fAttachments.iterator(); it.hasNext();) {
			if (it.next().sameItemId(attachment)) {
				it.remove();
			}
		}
	}

	public ProcessDescription getInternalProcessDescription() {
		return fProcessDescription;
	}

	public String getProcessContentPath() {
		// The process name, summary and content path are kept in the process description, not in
		// fields of this class.
		return fProcessDescription.getProcessContentPath();
	}

	public void setProcessContentPath(String path) {
		fProcessDescription.setProcessContentPath(path);
	}

	public String getProcessName() {
		return fProcessDescription.getName();
	}

	public void setProcessName(String name) {
		fProcessDescription.setName(name);
	}

	public String getProcessSummary() {
		return fProcessDescription.getDescSummary();
	}

	public void setProcessSummary(String summary) {
		fProcessDescription.setDescSummary(summary);
	}

	public IContributorHandle[] getMembers() {
		return fMembers.toArray(new IContributorHandle[fMembers.size()]);
	}

	public boolean hasMember(IContributorHandle contributor) {
		return indexOf(fMembers, contributor) >= 0;
	}

	public void addMember(IContributorHandle contributor) {
		if (!hasMember(contributor)) {
			fMembers.add(contributor);
		}
	}

	/** Removing a member drops its role assignments too. */
	public void removeMember(IContributorHandle contributor) {
		int index = indexOf(fMembers, contributor);
		if (index >= 0) {
			fMembers.remove(index);
		}
		// Runs even when the contributor was not a member, so a role record for it is still
		// removed.
		TeamDataRecord record = findRecord(contributor.getItemId().getUuidValue());
		if (record != null) {
			fTeamDataRecords.remove(record);
		}
	}

	public void removeAllMembers() {
		fMembers.clear();
		// Clears every team data record, not only role records of listed members.
		fTeamDataRecords.clear();
	}

	public IContributorHandle[] getAdministrators() {
		return fAdministrators.toArray(new IContributorHandle[fAdministrators.size()]);
	}

	public boolean hasAdministrator(IContributorHandle contributor) {
		return indexOf(fAdministrators, contributor) >= 0;
	}

	public void addAdministrator(IContributorHandle contributor) {
		if (!hasAdministrator(contributor)) {
			fAdministrators.add(contributor);
		}
	}

	public void removeAdministrator(IContributorHandle contributor) {
		int index = indexOf(fAdministrators, contributor);
		if (index >= 0) {
			fAdministrators.remove(index);
		}
	}

	public void setAdministrators(IContributorHandle[] administrators) {
		// Rebuilds the list through addAdministrator, so item-id duplicates in the array are kept
		// once. Example: [a, b, a2] where a2 names the same item as a gives [a, b].
		fAdministrators.clear();
		for (IContributorHandle administrator : administrators) {
			addAdministrator(administrator);
		}
	}

	public String[] getRoleAssignmentIds(IContributorHandle contributor) {
		String data = getTeamData().getValue(contributor.getItemId().getUuidValue());
		return RolePersistence.parseIds(data);
	}

	public void setRoleAssignments(IContributorHandle contributor, IRole[] roles) {
		// Replaces the member's whole stored value; addRoleAssignments keeps the existing ids
		// instead.
		getTeamData().setValue(contributor.getItemId().getUuidValue(), RolePersistence.serialize(roles));
	}

	/** Adds the roles not yet assigned after the assigned ones. */
	public void addRoleAssignments(IContributorHandle contributor, IRole[] roles) {
		// Works on role ids. Example: assigned [dev], roles [dev, lead] stores [dev, lead];
		// existing order stays and new ids follow in argument order.
		List<String> ids = new ArrayList<String>(java.util.Arrays.asList(getRoleAssignmentIds(contributor)));
		for (IRole role : roles) {
			if (!ids.contains(role.getId())) {
				ids.add(role.getId());
			}
		}
		getTeamData().setValue(contributor.getItemId().getUuidValue(), RolePersistence.join(ids));
	}

	public UUID getContextId(IAccessGroup.ReadAccessContextType type) {
		// Any type other than SUB_HIERARCHY, null included, reads the members context id.
		return type == IAccessGroup.ReadAccessContextType.SUB_HIERARCHY ? fSubHierarchyContextId : fMembersContextId;
	}

	/**
	 * Mirrors getContextId: SUB_HIERARCHY sets its own id, and every other type sets the members
	 * id.
	 */
	public void setContextId(IAccessGroup.ReadAccessContextType type, UUID contextId) {
		if (type == IAccessGroup.ReadAccessContextType.SUB_HIERARCHY) {
			fSubHierarchyContextId = contextId;
		} else {
			fMembersContextId = contextId;
		}
	}

	public List<TeamDataRecord> getTeamDataRecords() {
		// Returns the live list that getTeamData, removeMember and removeAllMembers work on.
		return fTeamDataRecords;
	}

	public ITeamData getTeamData() {
		// Each call returns a new view over the same record list, so a value set through one view
		// is seen by every other.
		return new ITeamData() {
			public String getValue(String key) {
				TeamDataRecord record = findRecord(key);
				return record == null ? null : record.getValue2();
			}

			public void setValue(String key, String value) {
				TeamDataRecord record = findRecord(key);
				if (record != null) {
					record.setValue2(value);
				} else {
					// An unknown key appends a new record and a known key updates its record in
					// place, so a key written only this way has one record.
					fTeamDataRecords.add(new TeamDataRecord(key, value));
				}
			}
		};
	}

	private TeamDataRecord findRecord(String key) {
		for (TeamDataRecord record : fTeamDataRecords) {
			if (record.getKey().equals(key)) {
				return record;
			}
		}
		return null;
	}

	private static int indexOf(List<IContributorHandle> list, IContributorHandle contributor) {
		for (int i = 0; i < list.size(); i++) {
			// Matches by item id, not object identity, so different handle objects for one
			// contributor count as the same person.
			if (list.get(i).sameItemId(contributor)) {
				return i;
			}
		}
		return -1;
	}
}
