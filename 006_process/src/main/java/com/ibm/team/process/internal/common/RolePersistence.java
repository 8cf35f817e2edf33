package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamData;
import com.ibm.team.repository.common.IContributorHandle;

/**
 * Stores a member's roles in a process area's team data: the role ids in assignment order, joined
 * by commas, under the member's item id.
 */
public class RolePersistence {

	private final IRole[] fRoles;

	/** @param roles the roles the stored ids are resolved against */
	public RolePersistence(IRole[] roles) {
		fRoles = roles;
	}

	public static String serialize(IRole[] roles) {
		List<String> ids = new ArrayList<String>();
		for (IRole role : roles) {
			ids.add(role.getId());
		}
		// Roles "a" and "b" give "a,b"; no roles give "", which parseIds reads back as no ids. An
		// id containing a comma would come back split.
		return join(ids);
	}

	static String join(List<String> ids) {
		return String.join(",", ids); //$NON-NLS-1$
	}

	static String[] parseIds(String data) {
		if (data == null || data.length() == 0) {
			return new String[0];
		}
		// split drops trailing empty strings, so "a," gives only "a".
		return data.split(","); //$NON-NLS-1$
	}

	/** The known roles the stored ids name, in stored order; unknown ids are skipped. */
	public IRole[] deserialize(String data) {
		List<IRole> result = new ArrayList<IRole>();
		for (String id : parseIds(data)) {
			for (IRole role : fRoles) {
				if (role.getId().equals(id)) {
					result.add(role);
					break;
				}
			}
		}
		return result.toArray(new IRole[result.size()]);
	}

	public static String getPersistentRoleData(ITeamData teamData, IContributorHandle contributor) {
		// Keyed by the contributor's item uuid value.
		return teamData.getValue(contributor.getItemId().getUuidValue());
	}

	public static void setPersistedRoleData(ITeamData teamData, IContributorHandle contributor, String data) {
		teamData.setValue(contributor.getItemId().getUuidValue(), data);
	}
}
