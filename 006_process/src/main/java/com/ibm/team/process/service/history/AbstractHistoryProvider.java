/*
 * Turns two states of an item into HistoryDetail records for a history view. getItemState fetches
 * one stored state of a project area and wraps it. The compare helpers take a current and a
 * previous value and return null when nothing changed; addDetail drops those nulls when collecting
 * results. Lists are compared through an IItemInformation connector, whose item id decides
 * equality and whose label is shown. The Difference records built by the unordered or ordered list
 * matchers are then rendered as added/removed items or as a reorder listing.
 */
package com.ibm.team.process.service.history;

import com.ibm.team.foundation.common.textdifferencer.TextDifferencer;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.service.history.ItemHistory;
import com.ibm.team.process.service.history.HistoryDetail.Format;
import com.ibm.team.process.service.history.HistoryDetail.ItemAddedOrRemoved;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractHistoryProvider extends AbstractService implements IHistoryProvider {

	protected IRepositoryItemService getItemService() {
		return getService(IRepositoryItemService.class);
	}

	protected IContentService getContentService() {
		return getService(IContentService.class);
	}

	/**
	 * Fetches the current project area first, only to learn its item type and id. It then builds a
	 * state handle from those plus processItemStateId and fetches that exact state. An
	 * IllegalArgumentException raised on the way, for example while parsing either id string, is
	 * rethrown wrapped in a TeamRepositoryException.
	 */
	public IHistoryItem getItemState(String projectAreaId, String processItemStateId) throws TeamRepositoryException {
		try {
			IRepositoryItemService itemService = getItemService();
			
			IItemHandle projectAreaItemHandle = IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId), null);
			IAuditable projectArea = (IAuditable) itemService.fetchItem(projectAreaItemHandle, null);
			IAuditableHandle projectAreaStateHandle = (IAuditableHandle) projectArea.getItemType().createItemHandle(projectArea.getItemId(), UUID.valueOf(processItemStateId));
			IAuditable auditable = itemService.fetchState(projectAreaStateHandle, null);
			return new AuditableHistoryItem(auditable, itemService);
		} catch (IllegalArgumentException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * The cast is unchecked, so the type the caller assigns to decides T; a mismatch surfaces as a
	 * ClassCastException at the caller, not here.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getItem(IHistoryItem state) {
		if (state == null) {
			return null;
		}
		return (T) state.getState();
	}

	/**
	 * Both id and label come from toString, so two items count as equal in areEqual whenever their
	 * toString values match.
	 */
	public static class GenericItemInformation<T> implements IItemInformation<T> {
		public String getItemId(T connector) {
			return connector.toString();
		}
		public String getItemLabel(T item) {
			return item.toString();
		}
		public String getScopeLabel() {
			return null;
		}
		public Format getDataFormat() {
			return Format.DEFAULT;
		}		
	}

	/**
	 * Connector used by every list and reference comparison: getItemId alone decides equality,
	 * getItemLabel gives display text, and the scope label and format are copied into the details
	 * built.
	 */
	public interface IItemInformation<T> {
		public String getItemId(T item);
		public String getItemLabel(T item);
		public String getScopeLabel();
		public Format getDataFormat();
	}

	/**
	 * Compare helpers return null for "no change", so only real details reach the collection.
	 */
	protected void addDetail(HistoryDetail optionalDetail, Collection<HistoryDetail> historyDetails) {
		if (optionalDetail != null) {
			historyDetails.add(optionalDetail);			
		}
	}
	
	/**
	 * Null and whitespace-only text both count as absent, and CRLF is turned into LF before
	 * comparing. So "a\r\nb" against "a\nb" and "  " against null give null. Only the emptiness
	 * test trims, so "a " against "a" is still a change. The detail stores previous before
	 * current.
	 */
	protected HistoryDetail compareStringsAsUpdate(String current, String previous, String key, String title, String scope, Format format) {
		current = (current == null) ? null : (current.trim().length() == 0) ? null : current.replace("\r\n", "\n");
		previous = (previous == null) ? null : (previous.trim().length() == 0) ? null : previous.replace("\r\n", "\n");
		
		if ((current == null && previous == null) || (current != null && current.equals(previous))) {
			return null;
		}
		
		return new HistoryDetail(key, getLabel(key), title, previous, current, scope, format);
	}

	/**
	 * The shorter overloads fill title and scope with null and format with DEFAULT.
	 */
	protected HistoryDetail compareStringsAsUpdate(String current, String previous, String key, String scope, Format format) {
		return compareStringsAsUpdate(current, previous, key, null, scope, format);
	}

	protected HistoryDetail compareStringsAsUpdate(String current, String previous, String key, String scope) {
		return compareStringsAsUpdate(current, previous, key, scope, Format.DEFAULT);
	}

	protected HistoryDetail compareStringsAsUpdate(String current, String previous, String key, Format format) {
		return compareStringsAsUpdate(current, previous, key, null, format);
	}

	protected HistoryDetail compareStringsAsUpdate(String current, String previous, String key) {
		return compareStringsAsUpdate(current, previous, key, null, Format.DEFAULT);
	}

	/**
	 * Equality is by connector id, so a re-fetched copy of the same item is no change; a label is
	 * only looked up for a non-null side.
	 */
	protected <T> HistoryDetail compareReferencesAsUpdate(T current, T previous, String key, IItemInformation<T> connector) {
		if (areEqual(current, previous, connector)) {
			return null;
		}
		String currentLabel = current == null ? null : connector.getItemLabel(current);
		String previousLabel = previous == null ? null : connector.getItemLabel(previous);

		return new HistoryDetail(key, getLabel(key), previousLabel, currentLabel, connector.getScopeLabel(), connector.getDataFormat());
	}
	
	/**
	 * Null becomes "", and unlike the update variant, whitespace-only text is kept as a value. The
	 * equality test runs on the raw text, and CRLF is normalized only for the text handed to the
	 * differencer.
	 */
	protected HistoryDetail compareStringsAsDifference(String current, String previous, String key, String title, String scope) {
		current = (current == null) ? "" : current;
		previous = (previous == null) ? "" : previous;

		if (current.equals(previous)) {
			return null;
		}

		current = current.replace("\r\n", "\n");
		previous = previous.replace("\r\n", "\n");

		return new HistoryDetail(key, getLabel(key), title, TextDifferencer.diff(previous, current, null), scope);		
	}
	
	protected HistoryDetail compareStringsAsDifference(String current, String previous, String key, String scope) {
		return compareStringsAsDifference(current, previous, key, null, scope);		
	}

	protected HistoryDetail compareStringsAsDifference(String current, String previous, String key) {
		return compareStringsAsDifference(current, previous, key, null);		
	}

	/**
	 * No change when both are null or both have the same content id. With deferred set and the
	 * larger raw length above DEFERRED_CONTENT_LENGTH, no bytes are read. For example, lengths 300
	 * and 800 give 800 > 500, so a deferred detail is returned. Otherwise both texts are loaded
	 * and diffed; mainItem only names the item in warnings.
	 */
	protected HistoryDetail compareIContents(IContent current, IContent previous, String key, String scope, IProcessItemHandle mainItem, boolean deferred) {
		if ((current == null && previous == null) || (current != null && previous != null && current.getContentId().equals(previous.getContentId()))) {
			return null;
		}
		
		long currentLength = (current == null) ? 0 : current.getRawLength();
		long previousLength = (previous == null) ? 0 : previous.getRawLength();

		if (deferred && Math.max(currentLength, previousLength) > DEFERRED_CONTENT_LENGTH ) {
			return compareIContentsDeferred(current, previous, key);
		}
		
		String currentText = ""; //$NON-NLS-1$
		if (current != null) {
			currentText = createStringFromContent(current, mainItem);
		}
		String previousText = ""; //$NON-NLS-1$
		if (previous != null) {
			previousText = createStringFromContent(previous, mainItem);
		}

		// createStringFromContent returns null when a load fails, and a missing side stays "". So
		// an unreadable side yields a fixed message detail, while a missing side is diffed against
		// empty text.
		if (currentText != null && previousText != null) {
			return compareStringsAsDifference(currentText, previousText, key, scope);
		} else {
			return new HistoryDetail(key, getLabel(key), Messages.getClientString("AbstractHistoryProvider.4"), scope); //$NON-NLS-1$
		}
	}

	protected HistoryDetail compareIContents(IContent current, IContent previous, String key, String scope, IProcessItemHandle mainItem) {
		return compareIContents(current, previous, key, scope, mainItem, false);
	}

	protected HistoryDetail compareIContents(IContent current, IContent previous, String key, IProcessItemHandle mainItem) {
		return compareIContents(current, previous, key, null, mainItem, false);
	}

	/**
	 * Same unchanged test as compareIContents, but the detail carries only the deferred flag and
	 * no text, so content is never read here.
	 */
	protected HistoryDetail compareIContentsDeferred(IContent current, IContent previous, String key) {
		if ((current == null && previous == null) || (current != null && previous != null && current.getContentId().equals(previous.getContentId()))) {
			return null;
		}
		
		return new HistoryDetail(key, getLabel(key), true);
	}
	
	/**
	 * arraysAreEqual compares by position, but the follow-up match ignores order. So [A,B] against
	 * [B,A] passes the first check, finds only matched pairs, and changesToListAsAddRemove returns
	 * null.
	 */
	protected <T> HistoryDetail compareUnorderedArrays(T[] current, T[] previous, String key, IItemInformation<T> connector) {
		if (arraysAreEqual(current, previous, connector)) {
			return null;
		}
		
		List<T> currentList = (current == null) ? new ArrayList<T>() : Arrays.asList(current);
		List<T> previousList = (previous == null) ? new ArrayList<T>() : Arrays.asList(previous);
		
		Collection<Difference<T>> diffs = findChangesToUnorderedList(currentList, previousList, connector);
		return changesToListAsAddRemove(diffs, connector, key);
	}

	/**
	 * Contributors are told apart by UUID and labelled by name; mainItem is used only to name the
	 * item in a warning when a contributor cannot be fetched.
	 */
	protected HistoryDetail compareUsers(IContributorHandle[] current, IContributorHandle[] previous, String key, final IProcessItemHandle mainItem) {
		return compareUnorderedArrays(current, previous, key, new AuditableItemInformation<IContributor>() {

			@SuppressWarnings("unchecked")
			@Override
			protected String getFetchedItemLabel(IContributor item) {
				return item.getName();
			}

			@Override
			protected IProcessItemHandle getMainItem() throws TeamRepositoryException  {
				return mainItem;
			}
			
		});
	}

	/**
	 * Add/remove and reorder details are merged into one detail built from key and label. This
	 * method does not test that detail for emptiness, unlike changesToListAsAddRemove.
	 */
	protected <T> HistoryDetail compareOrderedArrays(T[] current, T[] previous, String key, IItemInformation<T> connector) {
		if (arraysAreEqual(current, previous, connector)) {
			return null;
		}
		
		List<T> currentList = (current == null) ? new ArrayList<T>() : Arrays.asList(current);
		List<T> previousList = (previous == null) ? new ArrayList<T>() : Arrays.asList(previous);
		
		List<Difference<T>> diffs = findChangesToOrderedList(currentList, previousList, connector);
		HistoryDetail historyDetail = new HistoryDetail(key, getLabel(key));
		historyDetail.merge( changesToListAsAddRemove(diffs, connector, key) );
		historyDetail.merge( changesToListAsReorder(diffs, connector, key) );
		return historyDetail;
	}

	/**
	 * Dates are formatted as RFC 3339 text and then run through the string update rules with the
	 * DATE format. Two dates are therefore equal exactly when their formatted strings match.
	 */
	protected HistoryDetail compareDates(java.util.Date current, java.util.Date previous, String key, String scope) {
		String currentString = null;
		if (current != null) {
			currentString = DateUtil.formatTimeRFC3339(current);
		}
		String previousString = null;
		if (previous != null) {
			previousString = DateUtil.formatTimeRFC3339(previous);
		}
		return compareStringsAsUpdate(currentString, previousString, key, scope, Format.DATE);		
	}
	
	protected HistoryDetail compareDates(java.util.Date current, java.util.Date previous, String key) {
		return compareDates(current, previous, key, null);		
	}

	/**
	 * Boolean.toString gives "true" or "false", while null stays absent, so null against FALSE
	 * counts as a change.
	 */
	protected HistoryDetail compareBooleans (Boolean current, Boolean previous, String key, String title, String scope) {
		String currentString = current == null ? null : current.toString();
		String previousString = previous == null ? null : previous.toString();
		return compareStringsAsUpdate(currentString, previousString, key, title, scope, Format.BOOLEAN );
	}

	protected HistoryDetail compareBooleans (Boolean current, Boolean previous, String key, String scope) {
		return compareBooleans(current, previous, key, null, scope);		
	}

	protected HistoryDetail compareBooleans (Boolean current, Boolean previous, String key) {
		return compareBooleans(current, previous, key, null);		
	}

	/**
	 * The whole content is read into memory, decoded with the content's own character encoding and
	 * CRLF-normalized. On an unsupported encoding or a repository failure, a warning naming the
	 * main item is logged and null is returned, which callers treat as unreadable.
	 */
	protected String createStringFromContent(IContent content, IProcessItemHandle mainItemHandle) {
		try {
			if (content == null) {
				return null;
			}
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			getContentService().retrieveContent(content, stream);
			String string = new String(stream.toByteArray(), content.getCharacterEncoding());
			return string.replace("\r\n", "\n");
		} catch (UnsupportedEncodingException e) {
			String mainItemName = getMainItemName(mainItemHandle);
			fgLog.warn(NLS.bind(Messages.getServerString("AbstractHistoryProvider.3"), mainItemName), e);  //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			String mainItemName = getMainItemName(mainItemHandle);
			fgLog.warn(NLS.bind(Messages.getServerString("AbstractHistoryProvider.3"), mainItemName), e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Starts from a default message string and replaces it with the process item's name when the
	 * fetch works; a failed fetch keeps the default, since the name only feeds log text.
	 */
	private String getMainItemName(IProcessItemHandle mainItemHandle) {
		String mainItemName = Messages.getServerString("AbstractHistoryProvider.5"); //$NON-NLS-1$
		try {
			if (mainItemHandle != null) {
				IProcessItem mainItem = (IProcessItem) getItemService().fetchItem(mainItemHandle, IRepositoryItemService.COMPLETE);
				mainItemName = mainItem.getName();
			}
		} catch (TeamRepositoryException e) {
			// safe to ignore, it is only for display
		}
		return mainItemName;
	}
	
	/**
	 * Null and empty arrays are equal to each other. Otherwise elements are compared by position
	 * and id, so [A,B] against [B,A] is false.
	 */
	protected <T> boolean arraysAreEqual(T[] array1, T[] array2, IItemInformation<T> connector) {
		if ((array1 == null || array1.length == 0) && (array2 == null || array2.length == 0)) {
			return true;
		}
		if (array1 == null || array2 == null) {
			return false;
		}
		if (array1.length != array2.length) {
			return false;
		}
		for (int i = 0; i < array1.length; i++) {
			if (!areEqual(array1[i], array2[i], connector)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Both sides set with both flags false means a matched pair. Inserted with previous null means
	 * added, and deleted with current null means removed. Inserted or deleted with both sides set
	 * means a moved item, paired up by addDifference.
	 */
	public static class Difference<T> {
		public boolean inserted;
		public boolean deleted;
		public T current;
		public T previous;
		
		public Difference(T current, T previous, boolean inserted, boolean deleted) {
			this.current = current;
			this.previous = previous;
			this.inserted = inserted;
			this.deleted = deleted;
		}
	}
	
	/**
	 * The first pass over current records matched pairs and insertions. The second pass over
	 * previous records only deletions, since its matches are already in the result. Each item
	 * stops at its first equal id, so [A,A] against [A] gives two matched entries and no addition.
	 */
	protected <T> Collection<Difference<T>> findChangesToUnorderedList(List<T> currentList, List<T> previousList, IItemInformation<T> connector) {
		List<Difference<T>> result = new ArrayList<Difference<T>>(); 
		compareTwoLists(currentList, previousList, connector, result, true, false);
		compareTwoLists(previousList, currentList, connector, result, false, true);			
		return result;
	}

	/**
	 * list1isNewer decides which slot of the Difference gets item1, so the same loop serves both
	 * directions.
	 */
	private <T> void compareTwoLists(List<T> list1, List<T> list2, IItemInformation<T> connector, List<Difference<T>> result, boolean list1isNewer, boolean onlyAddChanges) {
		for (T item1 : list1) {
			boolean inOtherList = false;
			for (T item2 : list2) {
				if (areEqual(item1, item2, connector)) {
					inOtherList = true;
					if (!onlyAddChanges) {
						// they are the same, add a blank difference
						result.add(new Difference<T>(list1isNewer ? item1 : item2, list1isNewer ? item2 : item1, false, false ));
					}
					break;
				}
			}
			if (!inOtherList) {
				result.add(new Difference<T>(
						list1isNewer ? item1 : null, list1isNewer ? null : item1, 
						list1isNewer, !list1isNewer ));
			}
		}		
	}

	/**
	 * Walks both lists with two cursors and advances both while the items match. On a mismatch it
	 * looks ahead with a growing offset, first for an item offset ahead in current that matches
	 * one of previous's next offset+1 items, then the reverse. Skipped items become insertions or
	 * deletions. Example: current [A,C,B] and previous [A,B,C]. A matches; at offset 1, B in
	 * current matches previous[1], so C is inserted. B then matches, and the leftover C in
	 * previous is deleted. addDifference pairs the two C entries, marking C as moved.
	 */
	protected <T> List<Difference<T>> findChangesToOrderedList(List<T> currentList, List<T> previousList, IItemInformation<T> connector) {
		List<Difference<T>> result = new ArrayList<Difference<T>>();
		Map<String, Difference<T>> matchMap = new HashMap<String, Difference<T>>(); //match by itemId
			
		int currentIndex = 0;
		int prevIndex = 0;
		boolean matching = true;
		while (matching && currentIndex < currentList.size() && prevIndex < previousList.size()) {
			// check for match at same location
			if (areEqual(currentList.get(currentIndex), previousList.get(prevIndex), connector)) {
				result.add(new Difference<T>(currentList.get(currentIndex), previousList.get(prevIndex), false, false ));
				currentIndex++;
				prevIndex++;
				continue;
			}
		
			// check for match a couple down
			int offset = 1;
			boolean searching = true;
			while (searching) {
				// search current list
				if (currentIndex+offset < currentList.size()) {
					T currentPoster = currentList.get(currentIndex+offset);
					for (int i = 0; searching && i <= offset; i++) {
						if (prevIndex + i < previousList.size()) {
							if (areEqual(currentPoster, previousList.get(prevIndex+i), connector)) {
								for (int k = 0; k < offset; k++) {
									// Items skipped on the current side before the match are
									// recorded as inserted, those on the previous side as deleted;
									// the cursors then land on the matching pair.
									addDifference(currentList.get(currentIndex+k), true, result, matchMap, connector);
								}
								for (int k = 0; k < i; k++) {
									addDifference(previousList.get(prevIndex+k), false, result, matchMap, connector);
								}
								currentIndex += offset;
								prevIndex += i;
								searching = false;
							}
						}
					}
				}
				// search previous list
				if (searching && prevIndex + offset < previousList.size()) {
					T prevPoster = previousList.get(prevIndex+offset);
					for (int i = 0; searching && i <= offset; i++) {
						if (currentIndex + i < currentList.size()) {
							if (areEqual(prevPoster , currentList.get(currentIndex + i), connector)) {
								for (int k = 0; k < i; k++) {
									addDifference(currentList.get(currentIndex+k), true, result, matchMap, connector);
								}
								for (int k = 0; k < offset; k++) {
									addDifference(previousList.get(prevIndex+k), false, result, matchMap, connector);
								}
								currentIndex += i;
								prevIndex += offset;
								searching = false;
							}
						}
					}
				}
				if (searching) {
					offset++;
					// Once the offset runs past the end of both lists, no match remains ahead, so
					// matching stops and the tail loops below take every remaining item.
					if (currentIndex+offset >= currentList.size() && prevIndex+offset >= previousList.size()) {
						searching = false;
						matching = false;
					}
				}
			}
		}

		// anything left in current lists is considered new 
		for(;currentIndex<currentList.size();currentIndex++) {
			addDifference(currentList.get(currentIndex), true, result, matchMap, connector);
		}
		// anything left in prev lists is considered deleted
		for(;prevIndex<previousList.size();prevIndex++) {
			addDifference(previousList.get(prevIndex), false, result, matchMap, connector);
		}
		
		return result;
	}
	
	/**
	 * The map is keyed by item id. When the same id was already recorded on the other side, both
	 * records get both current and previous filled, which marks a move. Entries are never removed,
	 * so a later occurrence of that id pairs with the first record.
	 */
	private <T> void addDifference(T item, boolean inserted, List<Difference<T>> matches, Map<String, Difference<T>> map, IItemInformation<T> connector) {
		String id = connector.getItemId(item);
		Difference<T> difference = new Difference<T>(
				inserted ? item : null, 
				inserted ? null : item, 
				inserted, !inserted);
		
		if (map.containsKey(id)) {
			Difference<T> other = map.get(id);
			if (inserted) {
				other.current = item;
				difference.previous = other.previous;
			} else {
				other.previous = item;
				difference.current = other.current;
			}
		} else {
			map.put(id, difference);
		}
		
		matches.add(difference);
	}
	
	/**
	 * Writes one line per difference with the current label. Moved items are wrapped in <ins> for
	 * the inserted-side record and <del> for the deleted-side one; a pure deletion leaves an empty
	 * line. A detail is returned only if some item moved.
	 */
	protected <T> HistoryDetail changesToListAsReorder(List<Difference<T>> diffs,
			IItemInformation<T> connector, String key) {
		boolean reordered = false;
		StringBuilder diffDisplay = new StringBuilder();
		for (Difference<T> entry : diffs) {
			if (diffDisplay.length() > 0) {
				diffDisplay.append("\n"); //$NON-NLS-1$
			}
			if (entry.inserted && entry.current != null && entry.previous != null) {
				reordered = true;
				diffDisplay.append("<ins>"); //$NON-NLS-1$
			}
			if (entry.deleted && entry.current != null && entry.previous != null) {
				reordered = true;
				diffDisplay.append("<del>"); //$NON-NLS-1$
			}
			if (entry.current != null) {
				diffDisplay.append(connector.getItemLabel(entry.current));
			}
			if (entry.deleted && entry.current != null && entry.previous != null) {
				diffDisplay.append("</del>"); //$NON-NLS-1$
			}
			if (entry.inserted && entry.current != null && entry.previous != null) {
				diffDisplay.append("</ins>"); //$NON-NLS-1$
			}
		}
		if (reordered) {
			String title = Messages.getClientString("AbstractHistoryProvider.6"); 
			return new HistoryDetail(key, getLabel(key), title, diffDisplay.toString(), connector.getScopeLabel());
		}
		
		return null;
	}

	/**
	 * Records lacking previous become added items, and those lacking current become removed items;
	 * matched and moved records add nothing. The scope label is fetched once, at the first add or
	 * remove. The result is null when nothing was added or removed.
	 */
	protected <T> HistoryDetail changesToListAsAddRemove(Collection<Difference<T>> diffs, IItemInformation<T> connector, String key) {
		HistoryDetail result = new HistoryDetail(key, getLabel(key));
		
		String scope = null;
		
		for (Difference<T> entry : diffs) {
			if (entry.previous == null || entry.current == null) {
				if (scope == null) {
					scope = connector.getScopeLabel();
				}
			}
			if (entry.previous == null) {
				result.itemAdded(new ItemAddedOrRemoved( connector.getItemLabel(entry.current), scope, connector.getDataFormat()));
			}
			if (entry.current == null) {
				result.itemRemoved(new ItemAddedOrRemoved( connector.getItemLabel(entry.previous), scope, connector.getDataFormat()) );
			}
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * Equal when identical, or when both are non-null with equal connector ids; a null against a
	 * non-null is always unequal.
	 */
	private <T> boolean areEqual(T a, T b, IItemInformation<T> connector) {
		return a == b || (a != null && b != null && connector.getItemId(a).equals(connector.getItemId(b)));
	}

	/**
	 * Warnings are logged under the ItemHistory category, not this class.
	 */
	private static final Log fgLog = LogFactory.getLog(ItemHistory.class);
	/**
	 * Threshold on raw content length, in bytes, above which a deferred comparison skips reading
	 * content.
	 */
	private static final int DEFERRED_CONTENT_LENGTH = 500;
	/**
	 * Non-static, so it uses the provider's item service. Handles are compared by UUID string, and
	 * labels come from fetching the complete item and passing it to getFetchedItemLabel.
	 * getItemLabel never throws a TeamRepositoryException: a not-found item gives a placeholder
	 * when isItemNotFoundExpected is true, and any other failure is logged and gives a fixed
	 * label.
	 */
	protected abstract class AuditableItemInformation<T extends IAuditable> implements IItemInformation<IAuditableHandle> {

		@Override
		public String getItemId(IAuditableHandle item) {
			return item.getItemId().getUuidValue();
		}

		@Override
		public final String getItemLabel(IAuditableHandle itemHandle) {
			try {
				// Unchecked cast; the fetched item must be the T the subclass declared, or
				// getFetchedItemLabel fails.
				T details = (T) getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
				return getFetchedItemLabel(details);
			} catch (ItemNotFoundException e) {
				if (isItemNotFoundExpected()) {
					return Messages.getClientString("AbstractHistoryProvider.0"); //$NON-NLS-1$ 
				} else {
					// continue and log exception
					return handleTeamRepositoryException(e, itemHandle);
				}
			} catch (TeamRepositoryException e) {
				return handleTeamRepositoryException(e, itemHandle);
			}
		}
		
		@Override
		public String getScopeLabel() {
			return null;
		}

		@Override
		public Format getDataFormat() {
			return Format.DEFAULT;
		}

		
		protected abstract String getFetchedItemLabel(T item);
		protected abstract IProcessItemHandle getMainItem() throws TeamRepositoryException;
		
		protected boolean isItemNotFoundExpected() {
			return false;
		}

		/**
		 * Failures in getMainItem are ignored and leave the handle null, so getMainItemName falls
		 * back to its default name in the warning.
		 */
		private String handleTeamRepositoryException(TeamRepositoryException e, IAuditableHandle item) {
			IProcessItemHandle mainItemHandle = null;
			try {
				mainItemHandle = getMainItem();
			} catch (TeamRepositoryException e1) {
				// if we are already handling an exception then ignore
			}
			String mainItemName = getMainItemName(mainItemHandle);
			fgLog.warn(NLS.bind(Messages.getServerString("AbstractHistoryProvider.1"), mainItemName), e); //$NON-NLS-1$ 
			return Messages.getClientString("AbstractHistoryProvider.2"); //$NON-NLS-1$
		}		
	}

}
