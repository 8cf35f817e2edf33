package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;

/** The users besides the members who may read a project area. */
public class ReadAccessList extends Auditable implements IReadAccessList {

	private IProjectAreaHandle fProjectArea;
	private List<IContributorHandle> fContributors = new ArrayList<IContributorHandle>();

	@Override
	protected void copyFrom(Item source) {
		fContributors = new ArrayList<IContributorHandle>(fContributors);
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public void setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
	}

	public IContributorHandle[] getContributors() {
		return fContributors.toArray(new IContributorHandle[fContributors.size()]);
	}

	public List<IContributorHandle> getInternalContributors() {
		return fContributors;
	}

	public void setContributors(IContributorHandle[] contributors) {
		fContributors = new ArrayList<IContributorHandle>(Arrays.asList(contributors));
	}
}
