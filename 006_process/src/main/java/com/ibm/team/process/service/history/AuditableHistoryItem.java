/*
 * Wraps one stored state of an auditable item as an IHistoryItem, exposing its modification time,
 * modifier, item id and state id. getPredecessor steps back one state at a time through the
 * repository item service passed in.
 */
package com.ibm.team.process.service.history;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Date;

public class AuditableHistoryItem  implements IHistoryItem {

	private IAuditable fState;
	private AuditableHistoryItem fPredecessor;
	private IRepositoryItemService fItemService;

	public AuditableHistoryItem(IAuditable itemState, IRepositoryItemService itemService) {
		fState = itemState;
		fItemService = itemService;
		fPredecessor = null;
	}
	
	public IAuditable getState() {
		return fState;
	}

	public Date getModified() {
		return fState.modified();
	}

	public IContributorHandle getModifiedBy() {
		return fState.getModifiedBy();
	}

	public String getItemId() {
		return fState.getItemId().getUuidValue();
	}

	public String getStateId() {
		return fState.getStateId().getUuidValue();
	}
	
	/**
	 * Fetches the predecessor state at most once and caches it. When the state has no predecessor,
	 * it returns null and repeats the handle check on each call.
	 */
	public IHistoryItem getPredecessor() throws TeamRepositoryException {
		if (fPredecessor == null) {
			IAuditableHandle previousHandle = fState.getPredecessorState();
			if (previousHandle != null) {
				fPredecessor = new AuditableHistoryItem(getItemService().fetchState(fState.getPredecessorState(), null), getItemService());
			}
		}
		return fPredecessor;
	}

	protected IRepositoryItemService getItemService() {
		return fItemService;
	}

}
