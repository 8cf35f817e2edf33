package com.ibm.team.process.service.history;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;

/**
 * A means to provide the Team Activity Manager application with differences before and after some point
 * in time. 
 *
 */
public interface IHistoryProvider {

	/**
	 * @return a list of types of history items supported by the provider
	 */
	Collection<String> supportedTypes();

	/**
	 * @param type a supported history item type
	 * @return a label for the given type
	 */
	String getLabel(String type);

	/**
	 * Gets the history items that are directly related to the specified
	 * process item and that can be used as input into {@link #getChangesToState(IHistoryItem, IHistoryItem)} as
	 * endpoints.
	 * @param item a process item
	 * @return a list of IHistoryItem to use for state endpoint comparisons
	 * @throws TeamRepositoryException if an unrecoverable error occurs
	 */
	Collection<IHistoryItem> getRelatedItems(IProcessItem item) throws TeamRepositoryException;

	/**
	 * Gets the changes that occured between the two specified history items.
	 * @param current first history item
	 * @param previous second history item
	 * @return a collection of HistoryDetail objects which describe the changes. Collection is unmodifiable.
	 * @throws TeamRepositoryException if an unrecoverable error occurs
	 */
	Collection<HistoryDetail> getChangesToState(IHistoryItem current, IHistoryItem previous) throws TeamRepositoryException;
	
	/**
	 * Like getChangesToState, but limited to the change named by changeName.
	 */
	HistoryDetail getSpecificChangeToState(IHistoryItem current, IHistoryItem previous, String changeName) throws TeamRepositoryException;

	/**
	 * @param itemId id of the entity
	 * @param stateId of the entity
	 * @return the state of the entity for the given stateId or null if the matching  state is no longer available
	 */
	IHistoryItem getItemState(String itemId, String stateId) throws TeamRepositoryException;
}
