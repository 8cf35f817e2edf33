package com.ibm.team.process.service.history;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Date;

/**
 * A recorded state of a history entity; HistoryDetail.setChangedState copies its item id and state
 * id.
 */
public interface IHistoryItem {
	/**
	 * The state object that describes the state of the entity.  This can be left
	 * null if immediate state information is not necessary
	 * @return The state object of the entity.
	 */
	Object getState();

	/**
	 * @return the modified  date of the item
	 */
	Date getModified();

	/**
	 * @return the modifiedBy of the item
	 */
	IContributorHandle getModifiedBy();

	/**
	 * @return the id of the item
	 */
	String getItemId();

	/**
	 * @return the id for the state of the item at the modified date and time
	 */
	String getStateId();

	/**
	 * If this a date-based history item, it should be able to
	 * get its previous item (the previous state) from this method.
	 * @return a previous version handle to use when getting changes
	 * @throws <code>TeamRepositoryException</code> if an error occurs finding
	 * a previous handle
	 */
	IHistoryItem getPredecessor() throws TeamRepositoryException;

}
