package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.Item;

/** A team area; items whose read access follows its members register as its context clients. */
public class TeamArea extends ProcessArea implements ITeamArea {

	private List<IItemHandle> fReadAccessContextClients = new ArrayList<IItemHandle>();

	@Override
	protected void copyFrom(Item source) {
		super.copyFrom(source);
		fReadAccessContextClients = new ArrayList<IItemHandle>(fReadAccessContextClients);
	}

	public boolean hasReadAccessContextClient(IItemHandle client) {
		for (IItemHandle handle : fReadAccessContextClients) {
			if (handle.sameItemId(client)) {
				return true;
			}
		}
		return false;
	}

	public void addReadAccessContextClient(IItemHandle client) {
		if (!hasReadAccessContextClient(client)) {
			fReadAccessContextClients.add(client);
		}
	}

	public void removeReadAccessContextClient(IItemHandle client) {
		fReadAccessContextClients.removeIf(handle -> handle.sameItemId(client));
	}
}
