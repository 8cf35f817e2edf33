/*
 * Keeps a team area's list of read access context client ids. Adding checks for the id first,
 * removing drops it if present, and copying gives the item its own list.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.model.Item;

/** A team area; the context providers that use its read access context are its context clients. */
public class TeamArea extends ProcessArea implements ITeamArea {

	private List<String> fReadAccessContextClients = new ArrayList<String>();

	@Override
	protected void copyFrom(Item source) {
		super.copyFrom(source);
		// Puts a new list with the same ids in place, so later adds and removes change only this
		// item's list.
		fReadAccessContextClients = new ArrayList<String>(fReadAccessContextClients);
	}

	public boolean hasReadAccessContextClient(String client) {
		return fReadAccessContextClients.contains(client);
	}

	public void addReadAccessContextClient(String client) {
		// Checking first means adding the same id twice leaves only one entry.
		if (!hasReadAccessContextClient(client)) {
			fReadAccessContextClients.add(client);
		}
	}

	public void removeReadAccessContextClient(String client) {
		fReadAccessContextClients.remove(client);
	}

	@Override
	public int getProcessItemType() {
		return 2;
	}
}
