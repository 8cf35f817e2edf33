/*
 * Reports the change history of a project area's timelines, their iterations at every depth, and
 * its iteration types. getRelatedItems gathers one history item per element, and wraps each
 * iteration in IterationHistoryItem so the handle of its timeline's project area travels with it
 * and its predecessors. getChangesToState and getSpecificChangeToState decide which kind of
 * element a state holds, then compare it with the previous state through the base-class compare
 * helpers, one helper per type key. getLabel turns those same keys into localized labels.
 * Iterations are labelled by a slash-joined path that starts at the timeline, which iterationPath
 * builds by recursion.
 */
package com.ibm.team.process.internal.service.history;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.history.AbstractHistoryProvider;
import com.ibm.team.process.service.history.AuditableHistoryItem;
import com.ibm.team.process.service.history.HistoryDetail;
import com.ibm.team.process.service.history.IHistoryItem;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This handles the history of timelines, iterations and iteration types.
 */
public class IterationHistoryProvider extends AbstractHistoryProvider {

	/**
	 * Timeline keys. Each of the 19 keys in this class is listed in supportedTypes, mapped to a
	 * label in getLabel and used to pick one comparison in getSpecificChangeToState.
	 */
	public static final String TIMELINE_ID_TYPE = "timeline-id"; //$NON-NLS-1$
	public static final String TIMELINE_NAME_TYPE = "timeline-name"; //$NON-NLS-1$
	public static final String TIMELINE_START_DATE_TYPE = "timeline-start-date"; //$NON-NLS-1$
	public static final String TIMELINE_END_DATE_TYPE = "timeline-end-date"; //$NON-NLS-1$
	public static final String TIMELINE_ARCHIVED_TYPE = "timeline-archived"; //$NON-NLS-1$
	public static final String TIMELINE_CURRENT_ITERATION_TYPE = "timeline-current-iteration"; //$NON-NLS-1$
	public static final String TIMELINE_ITERATIONS_TYPE = "timeline-iterations"; //$NON-NLS-1$
	
	/**
	 * Iteration keys. They apply only when the state is wrapped in IterationHistoryItem.
	 */
	public static final String ITERATION_ID_TYPE = "iteration-id"; //$NON-NLS-1$
	public static final String ITERATION_NAME_TYPE = "iteration-name"; //$NON-NLS-1$
	public static final String ITERATION_START_DATE_TYPE = "iteration-start-date"; //$NON-NLS-1$
	public static final String ITERATION_END_DATE_TYPE = "iteration-end-date"; //$NON-NLS-1$
	public static final String ITERATION_ARCHIVED_TYPE = "iteration-archived"; //$NON-NLS-1$
	public static final String ITERATION_ITERATIONS_TYPE = "iteration-iterations"; //$NON-NLS-1$
	public static final String ITERATION_RELEASE_PLANNED_TYPE = "iteration-release-planned"; //$NON-NLS-1$
	public static final String ITERATION_TYPE_TYPE = "iteration-iteration-type"; //$NON-NLS-1$
	
	/**
	 * Iteration type keys.
	 */
	public static final String ITERATION_TYPE_ID_TYPE = "iteration-type-id"; //$NON-NLS-1$
	public static final String ITERATION_TYPE_NAME_TYPE = "iteration-type-name"; //$NON-NLS-1$
	public static final String ITERATION_TYPE_ARCHIVED_TYPE = "iteration-type-archived"; //$NON-NLS-1$
	public static final String ITERATION_TYPE_SUMMARY_TYPE = "iteration-type-summary"; //$NON-NLS-1$
	
	/**
	 * Item information passed to the base-class compare helpers. It carries the handle of the main
	 * item and labels fetched timelines, iterations and iteration types. Anonymous subclasses
	 * below supply getScopeLabel and sometimes a different item label.
	 */
	protected class IterationAuditableItemInformation<T extends IProcessItem> extends AuditableItemInformation<T> {
		/**
		 * Left package-visible so IterationTypeAuditableItemInformation can read it directly when
		 * building its scope label.
		 */
		IProcessItemHandle fMainItem;
		public IterationAuditableItemInformation(IProcessItemHandle mainItem) {
			super();
			fMainItem = mainItem;
		}
		protected IProcessItemHandle getMainItem() throws TeamRepositoryException {
			return fMainItem;
		}
		/**
		 * Only these three kinds are accepted, and they are tested in this order. A fetched item
		 * of any other kind is a programming error, not a case to handle.
		 */
		protected String getFetchedItemLabel(T item) {
			if (item instanceof IIteration) {
				return ((IIteration)item).getLabel();
			}
			if (item instanceof IDevelopmentLine) {
				return ((IDevelopmentLine)item).getLabel();
			}
			if (item instanceof IIterationType) {
				return ((IIterationType)item).getLabel();
			}
			// Fails loudly rather than returning a blank label, so an unexpected item kind shows
			// up at once.
			throw new IllegalArgumentException(item.getClass().getName() + " is not an accepted type."); //$NON-NLS-1$
		}
	}
	
	/**
	 * Lists all 19 keys in the same grouping as the constants: 7 timeline, 8 iteration and 4
	 * iteration type keys.
	 */
	public Collection<String> supportedTypes() {
		String[] names= {
				TIMELINE_ID_TYPE,
				TIMELINE_NAME_TYPE,
				TIMELINE_START_DATE_TYPE,
				TIMELINE_END_DATE_TYPE,
				TIMELINE_ARCHIVED_TYPE,
				TIMELINE_CURRENT_ITERATION_TYPE,
				TIMELINE_ITERATIONS_TYPE,
				ITERATION_ID_TYPE,
				ITERATION_NAME_TYPE,
				ITERATION_START_DATE_TYPE,
				ITERATION_END_DATE_TYPE,
				ITERATION_ARCHIVED_TYPE,
				ITERATION_ITERATIONS_TYPE,
				ITERATION_RELEASE_PLANNED_TYPE,
				ITERATION_TYPE_TYPE,
				ITERATION_TYPE_ID_TYPE,
				ITERATION_TYPE_NAME_TYPE,
				ITERATION_TYPE_ARCHIVED_TYPE,
				ITERATION_TYPE_SUMMARY_TYPE
		};
		// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
		// remove keys.
		return Arrays.asList(names);
	}
	/**
	 * Linear string match against every key. A null type throws NullPointerException because
	 * type.equals is called on it.
	 */
	public String getLabel(String type) {
		if(type.equals(TIMELINE_ID_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Timeline_ID"); //$NON-NLS-1$
		} else if(type.equals(TIMELINE_NAME_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Timeline_name"); //$NON-NLS-1$
		} else if(type.equals(TIMELINE_START_DATE_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Timeline_start"); //$NON-NLS-1$
		} else if(type.equals(TIMELINE_END_DATE_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Timeline_end"); //$NON-NLS-1$
		} else if(type.equals(TIMELINE_ARCHIVED_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Timeline_archived"); //$NON-NLS-1$
		} else if(type.equals(TIMELINE_CURRENT_ITERATION_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Timeline_current"); //$NON-NLS-1$
		} else if(type.equals(TIMELINE_ITERATIONS_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Timeline_iterations"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_ID_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Iteration_ID"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_NAME_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Iteration_name"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_START_DATE_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Iteration_start"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_END_DATE_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Iteration_end"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_ARCHIVED_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Iteration_archived"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_ITERATIONS_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Iteration_iterations"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_RELEASE_PLANNED_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Iteration_release_planned"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_TYPE_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Iteration_type"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_TYPE_ID_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Type_ID"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_TYPE_NAME_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Type_name"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_TYPE_ARCHIVED_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Type_archived"); //$NON-NLS-1$
		} else if(type.equals(ITERATION_TYPE_SUMMARY_TYPE)) {
			return Messages.getClientString("IterationHistoryProvider.Type_summary"); //$NON-NLS-1$
		}

		// Any string that is not one of the 19 keys gets the shared unknown label instead of null.
		return Messages.getClientString("HistoryProvider.Unknown"); //$NON-NLS-1$
	}
	/**
	 * Walks only project areas. For any other item it returns null, not an empty collection, so
	 * callers must check for null. The result lists each timeline followed by all of its
	 * iterations in depth-first order, and then every iteration type.
	 */
	public Collection<IHistoryItem> getRelatedItems(IProcessItem item) throws TeamRepositoryException {
		
		if(!(item instanceof IProjectArea)) {
			// Timelines and iteration types are reached from a project area, so no other process
			// item has related items here.
			return null;
		}
		
		IProjectArea projectArea = (IProjectArea)item;
		
		Collection<IHistoryItem> relatedItems = new ArrayList<IHistoryItem>();
		
		// Resolves the project area's timeline handles into items. Each one is used both as an
		// auditable history item and as the root of its iteration tree.
		IItem[] timelines = getItemService().fetchItems(projectArea.getDevelopmentLines(), null);
		for (IItem timeline : timelines) {
			relatedItems.add(new AuditableHistoryItem((IAuditable)timeline, getItemService()));
			// Passes the timeline down so every nested iteration can be tagged with the same
			// project area.
			addIterations((IDevelopmentLine)timeline, ((IDevelopmentLine)timeline).getIterations(), relatedItems);
		}
		
		// Iteration types are not nested, so a single fetch and loop covers them.
		IItem[] iterationTypes = getItemService().fetchItems(projectArea.getIterationTypes(), null);
		for (IItem iterationType : iterationTypes) {
			relatedItems.add(new AuditableHistoryItem((IAuditable)iterationType, getItemService()));
		}
		
		return relatedItems;
	}
	/**
	 * Pre-order recursion: each iteration is added before its children. For example, Release 1
	 * with children Sprint 1 and Sprint 2 yields Release 1, Sprint 1, Sprint 2. Recursion stops at
	 * iterations whose getChildren gives no handles.
	 */
	private void addIterations(IDevelopmentLine timeline, IIterationHandle[] iterationHandles, Collection<IHistoryItem> relatedItems) throws TeamRepositoryException {
		IItem[] iterations = getItemService().fetchItems(iterationHandles, null);
		for (IItem iteration : iterations) {
			relatedItems.add(new IterationHistoryItem((IIteration)iteration, getItemService(), (timeline.getProjectArea())));
			// The timeline stays the same at every depth, because an iteration's project area
			// comes from its timeline and not from its parent.
			addIterations(timeline, ((IIteration)iteration).getChildren(), relatedItems);
		}
	}
	
	/**
	 * Builds the full list of details between two states. The order of the addDetail calls sets
	 * the order of the result. Every helper tolerates a null previous item. If the state matches
	 * none of the three kinds, the list comes back empty.
	 */
	public Collection<HistoryDetail> getChangesToState(IHistoryItem currentState,
			IHistoryItem previousState) throws TeamRepositoryException {
		
		List<HistoryDetail> historyDetails = new ArrayList<HistoryDetail>();
		
		// Timelines and iteration types are recognised by the class of the state object.
		// Iterations instead need the IterationHistoryItem wrapper, because the project area they
		// need lives only there.
		if(currentState.getState() instanceof IDevelopmentLine){
			IDevelopmentLine current = (IDevelopmentLine) getItem(currentState);
			IDevelopmentLine previous = (IDevelopmentLine) getItem(previousState);

			addDetail(timelineIdChanges(current, previous), historyDetails);
			addDetail(timelineNameChanges(current, previous), historyDetails);			
			addDetail(timelineStartDateChanges(current, previous), historyDetails);
			addDetail(timelineEndDateChanges(current, previous), historyDetails);			
			addDetail(timelineArchivedChanges(current, previous), historyDetails);			
			addDetail(timelineIterationsChanges(current, previous), historyDetails);			
			addDetail(timelineCurrentIterationChanges(current, previous), historyDetails);			

		} else if(currentState instanceof IterationHistoryItem){
			IIteration current = (IIteration) getItem(currentState);
			IIteration previous = (IIteration) getItem(previousState);
			// The project area is taken from the current wrapper only. The previous state is used
			// just for its field values.
			IProjectAreaHandle projectArea = ((IterationHistoryItem)currentState).getProjectArea();

			addDetail(iterationIdChanges(current, previous, projectArea), historyDetails);
			addDetail(iterationNameChanges(current, previous, projectArea), historyDetails);			
			addDetail(iterationStartDateChanges(current, previous, projectArea), historyDetails);
			addDetail(iterationEndDateChanges(current, previous, projectArea), historyDetails);			
			addDetail(iterationArchivedChanges(current, previous, projectArea), historyDetails);			
			addDetail(iterationIterationsChanges(current, previous, projectArea), historyDetails);			
			addDetail(iterationReleasePlannedChanges(current, previous, projectArea), historyDetails);			
			addDetail(iterationIterationTypeChanges(current, previous, projectArea), historyDetails);			

		} else if(currentState.getState() instanceof IIterationType){
			IIterationType current = (IIterationType) getItem(currentState);
			IIterationType previous = (IIterationType) getItem(previousState);

			addDetail(iterationTypeIdChanges(current, previous), historyDetails);
			addDetail(iterationTypeNameChanges(current, previous), historyDetails);			
			addDetail(iterationTypeArchivedChanges(current, previous), historyDetails);			
			addDetail(iterationTypeSummaryChanges(current, previous), historyDetails);			
		}
			
		// The list is new on each call, so callers may change it freely.
		return historyDetails;
	}

	/**
	 * Returns the single detail for one key. The three blocks are separate ifs that fall through,
	 * so a key that does not fit the state's kind, such as TIMELINE_ID_TYPE for an iteration, ends
	 * at the final null.
	 */
	public HistoryDetail getSpecificChangeToState(IHistoryItem currentState,
			IHistoryItem previousState, String type) throws TeamRepositoryException {
		if(currentState.getState() instanceof IDevelopmentLine){
			IDevelopmentLine current = (IDevelopmentLine) getItem(currentState);
			IDevelopmentLine previous = (IDevelopmentLine) getItem(previousState);
			
			if(type.equals(TIMELINE_ID_TYPE)) {
				return timelineIdChanges(current, previous);
			} else if(type.equals(TIMELINE_NAME_TYPE)) {
				return timelineNameChanges(current, previous);
			} else if(type.equals(TIMELINE_START_DATE_TYPE)) {
				return timelineStartDateChanges(current, previous);
			} else if(type.equals(TIMELINE_END_DATE_TYPE)) {
				return timelineEndDateChanges(current, previous);
			} else if(type.equals(TIMELINE_ARCHIVED_TYPE)) {
				return timelineArchivedChanges(current, previous);
			} else if(type.equals(TIMELINE_ITERATIONS_TYPE)) {
				return timelineIterationsChanges(current, previous);
			} else if(type.equals(TIMELINE_CURRENT_ITERATION_TYPE)) {
				return timelineCurrentIterationChanges(current, previous);
			}
		}

		// Same wrapper test as in getChangesToState: iteration keys work only on
		// IterationHistoryItem states.
		if(currentState instanceof IterationHistoryItem){
			IIteration current = (IIteration) getItem(currentState);
			IIteration previous = (IIteration) getItem(previousState);
			IProjectAreaHandle projectArea = ((IterationHistoryItem)currentState).getProjectArea();
			
			if(type.equals(ITERATION_ID_TYPE)) {
				return iterationIdChanges(current, previous, projectArea);
			} else if(type.equals(ITERATION_NAME_TYPE)) {
				return iterationNameChanges(current, previous, projectArea);
			} else if(type.equals(ITERATION_START_DATE_TYPE)) {
				return iterationStartDateChanges(current, previous, projectArea);
			} else if(type.equals(ITERATION_END_DATE_TYPE)) {
				return iterationEndDateChanges(current, previous, projectArea);
			} else if(type.equals(ITERATION_ARCHIVED_TYPE)) {
				return iterationArchivedChanges(current, previous, projectArea);
			} else if(type.equals(ITERATION_ITERATIONS_TYPE)) {
				return iterationIterationsChanges(current, previous, projectArea);
			} else if(type.equals(ITERATION_RELEASE_PLANNED_TYPE)) {
				return iterationReleasePlannedChanges(current, previous, projectArea);
			} else if(type.equals(ITERATION_TYPE_TYPE)) {
				return iterationIterationTypeChanges(current, previous, projectArea);
			}
		}

		if(currentState.getState() instanceof IIterationType){
			IIterationType current = (IIterationType) getItem(currentState);
			IIterationType previous = (IIterationType) getItem(previousState);
			
			if(type.equals(ITERATION_TYPE_ID_TYPE)) {
				return iterationTypeIdChanges(current, previous); 
			} else if(type.equals(ITERATION_TYPE_NAME_TYPE)) {
				return iterationTypeNameChanges(current, previous); 
			} else if(type.equals(ITERATION_TYPE_ARCHIVED_TYPE)) {
				return iterationTypeArchivedChanges(current, previous); 
			} else if(type.equals(ITERATION_TYPE_SUMMARY_TYPE)) {
				return iterationTypeSummaryChanges(current, previous); 
			}
		}

		// Reached when the key is unknown or belongs to another kind of element. The result is
		// whatever the chosen helper returns, which may itself be null.
		return null;
	}
	
	/**
	 * Gets the stored state from the base class, then rewraps iterations so that later comparisons
	 * have a project area for building paths. Timelines and iteration types are returned
	 * unchanged.
	 */
	public IHistoryItem getItemState(String itemId, String stateId) throws TeamRepositoryException {

		IHistoryItem itemState = super.getItemState(itemId, stateId);
		
		if(itemState.getState() instanceof IIteration){
			IIteration iteration = (IIteration)itemState.getState();
			IProjectAreaHandle projectArea = null;
			try {
				// The project area is reached through the iteration's timeline, fetched in full. A
				// failed fetch is swallowed, and the wrapper is still built, with a null project
				// area.
				IDevelopmentLine timeline = (IDevelopmentLine)getItemService().fetchItem(iteration.getDevelopmentLine(), IRepositoryItemService.COMPLETE);
				projectArea = timeline.getProjectArea();
			} catch(TeamRepositoryException e) {
				// Ignore, projectArea will be null
			}
			// Replaces the base-class item entirely. Without this step, getChangesToState would
			// skip every iteration detail for this state.
			itemState = new IterationHistoryItem(iteration, getItemService(), projectArea);
		}
		
		return itemState;
	}

	/**
	 * Timeline comparisons use the timeline's own label as scope. A null previous, meaning there
	 * is no earlier state, is passed on to the helper as a null old value.
	 */
	private HistoryDetail timelineIdChanges(IDevelopmentLine current, IDevelopmentLine previous) {
		return compareStringsAsUpdate(current.getId(), previous == null ? null : previous.getId(), TIMELINE_ID_TYPE, current.getLabel());
	}
	private HistoryDetail timelineNameChanges(IDevelopmentLine current, IDevelopmentLine previous) {
		return compareStringsAsUpdate(current.getName(), previous == null ? null : previous.getName(), TIMELINE_NAME_TYPE, current.getLabel());
	}
	private HistoryDetail timelineStartDateChanges(IDevelopmentLine current, IDevelopmentLine previous) {
		return compareDates(current.getStartDate(), previous == null ? null : previous.getStartDate(), TIMELINE_START_DATE_TYPE, current.getLabel());
	}
	private HistoryDetail timelineEndDateChanges(IDevelopmentLine current, IDevelopmentLine previous) {
		return compareDates(current.getEndDate(), previous == null ? null : previous.getEndDate(), TIMELINE_END_DATE_TYPE, current.getLabel());
	}
	/**
	 * The archived flag is reported only between two real states. The first state of a timeline
	 * yields no archived detail, even when it starts out archived.
	 */
	private HistoryDetail timelineArchivedChanges(IDevelopmentLine current, IDevelopmentLine previous) {
		if (previous == null) {
			return null;
		}
		return compareBooleans(Boolean.valueOf(current.isArchived()), Boolean.valueOf(previous.isArchived()), TIMELINE_ARCHIVED_TYPE, current.getLabel());
	}
	/**
	 * Compares the ordered handle arrays of top-level iterations. Nested iterations are covered by
	 * each iteration's own iteration-iterations key.
	 */
	private HistoryDetail timelineIterationsChanges(IDevelopmentLine current, IDevelopmentLine previous) {
		IIterationHandle[] currentIterations = current.getIterations();
		IIterationHandle[] previousIterations = previous == null ? null : previous.getIterations();
		// The anonymous subclass keeps the default per-item labels and supplies only the scope
		// label. It captures the effectively final parameter current.
		return compareOrderedArrays(currentIterations, previousIterations, TIMELINE_ITERATIONS_TYPE, new IterationAuditableItemInformation<IIteration>(current.getProjectArea()) {
			public String getScopeLabel() {
				return current.getLabel();
			}
		});
	}
	/**
	 * The current iteration is a single reference, so it is compared as an update of one value
	 * rather than as an array.
	 */
	private HistoryDetail timelineCurrentIterationChanges(IDevelopmentLine current, IDevelopmentLine previous) {
		IIterationHandle currentCurrentIteration = current.getCurrentIteration();
		IIterationHandle previousCurrentIteration = previous == null ? null : previous.getCurrentIteration();
		return compareReferencesAsUpdate(currentCurrentIteration, previousCurrentIteration, TIMELINE_CURRENT_ITERATION_TYPE, new IterationAuditableItemInformation<IIteration>(current.getProjectArea()) {
			// Labels the referenced iteration with its full path rather than its bare label, so
			// iterations with the same name in different branches can be told apart.
			protected String getFetchedItemLabel(IIteration item) {
				return iterationPath(item, current.getProjectArea());
			}
			public String getScopeLabel() {
				return current.getLabel();
			}
		});
	}
	/**
	 * Every iteration comparison uses the iteration's full path as its scope label. This is why
	 * each one needs the project area handle.
	 */
	private HistoryDetail iterationIdChanges(IIteration current, IIteration previous, IProjectAreaHandle projectArea) {
		return compareStringsAsUpdate(current.getId(), previous == null ? null : previous.getId(), ITERATION_ID_TYPE, iterationPath(current, projectArea));
	}
	private HistoryDetail iterationNameChanges(IIteration current, IIteration previous, IProjectAreaHandle projectArea) {
		return compareStringsAsUpdate(current.getName(), previous == null ? null : previous.getName(), ITERATION_NAME_TYPE, iterationPath(current, projectArea));
	}
	private HistoryDetail iterationStartDateChanges(IIteration current, IIteration previous, IProjectAreaHandle projectArea) {
		return compareDates(current.getStartDate(), previous == null ? null : previous.getStartDate(), ITERATION_START_DATE_TYPE, iterationPath(current, projectArea));
	}
	private HistoryDetail iterationEndDateChanges(IIteration current, IIteration previous, IProjectAreaHandle projectArea) {
		return compareDates(current.getEndDate(), previous == null ? null : previous.getEndDate(), ITERATION_END_DATE_TYPE, iterationPath(current, projectArea));
	}
	/**
	 * Like the timeline archived check, this yields no detail for an iteration's first state.
	 */
	private HistoryDetail iterationArchivedChanges(IIteration current, IIteration previous, IProjectAreaHandle projectArea) {
		if (previous == null) {
			return null;
		}
		return compareBooleans(Boolean.valueOf(current.isArchived()), Boolean.valueOf(previous.isArchived()), ITERATION_ARCHIVED_TYPE, iterationPath(current, projectArea));
	}
	/**
	 * Compares only the direct children of this iteration, in order. The scope is the parent
	 * iteration's path.
	 */
	private HistoryDetail iterationIterationsChanges(IIteration current, IIteration previous, IProjectAreaHandle projectArea) {
		IIterationHandle[] currentIterations = current.getChildren();
		IIterationHandle[] previousIterations = previous == null ? null : previous.getChildren();
		return compareOrderedArrays(currentIterations, previousIterations, ITERATION_ITERATIONS_TYPE, new IterationAuditableItemInformation<IIteration>(projectArea) {
			public String getScopeLabel() {
				return iterationPath(current, projectArea);
			}
		});
	}
	/**
	 * Unlike the archived checks, this has no guard for a missing previous state. A first state
	 * passes a null old value to compareBooleans, together with the boxed current value.
	 */
	private HistoryDetail iterationReleasePlannedChanges(IIteration current, IIteration previous, IProjectAreaHandle projectArea) {
		Boolean currentReleasePlanned = current.hasDeliverable();
		// Boxed explicitly so that null can stand for "no previous state".
		Boolean previousReleasePlanned = previous == null ? null : Boolean.valueOf(previous.hasDeliverable());
		return compareBooleans(currentReleasePlanned, previousReleasePlanned, ITERATION_RELEASE_PLANNED_TYPE, iterationPath(current, projectArea));
	}
	/**
	 * Item information for an iteration's type reference. The scope label is the path of the
	 * owning iteration, built against the stored main item.
	 */
	protected class IterationTypeAuditableItemInformation extends IterationAuditableItemInformation<IIterationType> {
		IIteration fIteration;
		public IterationTypeAuditableItemInformation(IIteration iteration, IProcessItemHandle mainItem) {
			super(mainItem);
			fIteration = iteration;
		}
		public String getScopeLabel() {
			return iterationPath(fIteration, fMainItem);
		}
		/**
		 * Returning true signals to the base class that the referenced iteration type may be
		 * absent.
		 */
		protected boolean isItemNotFoundExpected() {
			return true;
		}
	}
	/**
	 * The iteration type is a single reference per iteration, so a reassignment appears as one
	 * update detail.
	 */
	private HistoryDetail iterationIterationTypeChanges(IIteration current, IIteration previous, IProjectAreaHandle projectArea) {
		IIterationTypeHandle currentType = current.getIterationType();
		IIterationTypeHandle previousType = previous == null ? null : previous.getIterationType();
		return compareReferencesAsUpdate(currentType, previousType, ITERATION_TYPE_TYPE, new IterationTypeAuditableItemInformation(current, projectArea));
	}
	private HistoryDetail iterationTypeIdChanges(IIterationType current, IIterationType previous) {
		return compareStringsAsUpdate(current.getId(), previous == null ? null : previous.getId(), ITERATION_TYPE_ID_TYPE, current.getLabel());
	}
	private HistoryDetail iterationTypeNameChanges(IIterationType current, IIterationType previous) {
		return compareStringsAsUpdate(current.getName(), previous == null ? null : previous.getName(), ITERATION_TYPE_NAME_TYPE, current.getLabel());
	}
	private HistoryDetail iterationTypeArchivedChanges(IIterationType current, IIterationType previous) {
		if (previous == null) {
			return null;
		}
		return compareBooleans(Boolean.valueOf(current.isArchived()), Boolean.valueOf(previous.isArchived()), ITERATION_TYPE_ARCHIVED_TYPE, current.getLabel());
	}
	/**
	 * current.getDescription() is dereferenced unconditionally, and so is previous's description
	 * when previous is not null.
	 */
	private HistoryDetail iterationTypeSummaryChanges(IIterationType current, IIterationType previous) {
		String currentSummary = current.getDescription().getSummary();
		String previousSummary = previous == null ? null : previous.getDescription().getSummary();
		// The summary is compared with the difference helper rather than the update helper that
		// the id and name comparisons use.
		return compareStringsAsDifference(currentSummary, previousSummary, ITERATION_TYPE_SUMMARY_TYPE, current.getLabel());
	}
	/**
	 * Recursively creates an iteration path.
	 */
	private String iterationPath(IIteration iteration, IProcessItemHandle mainItem) {
		// Built from the top down: a root iteration takes its timeline's label as prefix, and a
		// nested one takes its parent's full path. For example, a parent path of Main/Release 1
		// and the label Sprint 2 give Main/Release 1/Sprint 2.
		String parentPart;
		// A null parent marks a top-level iteration, so the timeline handle is resolved here
		// instead of a parent iteration.
		if (iteration.getParent() == null) {
			AuditableItemInformation<IDevelopmentLine> timelineInfo = new IterationAuditableItemInformation<IDevelopmentLine>(mainItem);
			parentPart = timelineInfo.getItemLabel(iteration.getDevelopmentLine());
		} else {
			// The parent is only a handle, so the overload below resolves it, and through its
			// overridden label method it recurses back into this method.
			parentPart = iterationPath((IIterationHandle)iteration.getParent(), mainItem);
		}
		// The separator is added once per level, so the result has exactly one slash for each
		// level below the timeline.
		return parentPart + "/" + iteration.getLabel(); //$NON-NLS-1$
	}
	/**
	 * Resolves an iteration handle through the base-class getItemLabel, replacing the plain label
	 * with the item's full path. The two overloads alternate until a root iteration is reached.
	 */
	private String iterationPath(IIterationHandle iterationHandle, final IProcessItemHandle mainItem) {
		// mainItem is final because the anonymous class captures it and passes it on at every
		// level.
		AuditableItemInformation<IIteration> iterationInfo = new IterationAuditableItemInformation<IIteration>(mainItem) {
			protected String getFetchedItemLabel(IIteration iteration) {
				return iterationPath(iteration, mainItem);
			}
		};
		return iterationInfo.getItemLabel(iterationHandle);
	}
	/**
	 * History item for an iteration that also keeps the project area of its timeline.
	 */
	private class IterationHistoryItem extends AuditableHistoryItem {
		/**
		 * Handle of the project area of the iteration's timeline. It is null when getItemState
		 * could not fetch the timeline.
		 */
		private IProjectAreaHandle fProjectArea;
		private IterationHistoryItem(IIteration itemState, IRepositoryItemService itemService, IProjectAreaHandle projectArea) {
			super(itemState, itemService);
			fProjectArea = projectArea;
		}
		/**
		 * Rewraps the base predecessor so the project area is kept at every step back through the
		 * history. A plain predecessor would fall out of the iteration branch of
		 * getChangesToState.
		 */
		public IHistoryItem getPredecessor()  throws TeamRepositoryException {
			// No predecessor ends the chain, and null is returned unchanged.
			if (super.getPredecessor() == null) {
				return null;
			} else {
				// super.getPredecessor() is called a second time here, and only its state is kept.
				IIteration predecessorState = (IIteration)super.getPredecessor().getState();
				return new IterationHistoryItem(predecessorState, getItemService(), fProjectArea);
			}
		}
		/**
		 * Private, but still reachable from the enclosing provider, because Java lets an outer
		 * class use a nested class's private members.
		 */
		private IProjectAreaHandle getProjectArea() {
			return fProjectArea;
		}
	}
}
