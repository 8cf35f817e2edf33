/*
 * Reports what changed in a project area between two saved states, as history details grouped by a
 * fixed set of type keys. getChangesToState runs every per-type comparison and collects the
 * results, while getSpecificChangeToState dispatches a single key to its matching compute method.
 * Each compute method reads one aspect from both states and hands the pair to a comparison helper
 * inherited from AbstractHistoryProvider, together with a ProjectAreaAuditableItemInformation
 * subclass that supplies labels. Process, visibility and process-detail keys are only computed
 * when the state is the concrete ProjectArea class, because their getters exist only there.
 */
package com.ibm.team.process.internal.service.history;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.TeamAreaHierarchyException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessDescription;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.links.LinkTypes;
import com.ibm.team.process.service.history.AbstractHistoryProvider;
import com.ibm.team.process.service.history.HistoryDetail;
import com.ibm.team.process.service.history.IHistoryItem;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import com.ibm.team.repository.common.IAuditableHandle;

public class ProjectAreaHistoryProvider extends AbstractHistoryProvider {

    /* Project versioning resource related elements */
    
	public static final String TIMELINES_TYPE = "timelines"; //$NON-NLS-1$
	
	/**
	 * The key for the single project-level timeline, as opposed to TIMELINES_TYPE, which covers
	 * the whole set of timelines.
	 */
	public static final String PROJECT_TIMELINE_TYPE = "project-timeline"; //$NON-NLS-1$
	
	public static final String ITERATION_TYPES_TYPE = "iteration-types"; //$NON-NLS-1$
    
	/* Process related elements */
	
	public static final String PROVIDES_PROCESS_TYPE = "provides-process"; //$NON-NLS-1$
	
	/**
	 * Its display label comes from the "Process_provider" message key, not from a key that matches
	 * the constant's name.
	 */
	public static final String CONSUMES_PROCESS_FROM_TYPE = "consumes-process-from"; //$NON-NLS-1$
	
	/* Project area related elements */
	
	public static final String TEAM_AREAS_TYPE = "team-areas"; //$NON-NLS-1$
	
	/**
	 * The key for the timeline assigned to each team area through the team area hierarchy.
	 */
	public static final String ASSOCIATED_TIMELINE_TYPE = "associated-timeline"; //$NON-NLS-1$
	
	public static final String INITIALIZED_TYPE = "initialized"; //$NON-NLS-1$
	
	/**
	 * The key for the project area's links to other projects, each labelled by its link type and
	 * its own label.
	 */
	public static final String PROJECT_LINKS_TYPE = "project-links"; //$NON-NLS-1$
	
	/* Security related elements */
	
	public static final String PUBLIC_VISIBLE_TYPE = "visible-to-public"; //$NON-NLS-1$
	
	/**
	 * Members visibility is compared as a separate boolean from public visibility; the three
	 * visibility keys are never combined into one value.
	 */
	public static final String MEMBERS_VISIBLE_TYPE = "visible-to-members"; //$NON-NLS-1$
	
	public static final String ACCESS_LIST_VISIBLE_TYPE = "visible-to-access-list"; //$NON-NLS-1$
	
	/**
	 * The key for the process name, summary, description content and content path, all merged into
	 * one detail.
	 */
	public static final String PROCESS_DETAILS_TYPE = "process-details"; //$NON-NLS-1$
	
	/**
	 * Lists all thirteen keys declared above; getLabel and getSpecificChangeToState recognise
	 * exactly this set.
	 */
	public Collection<String> supportedTypes() {
		
		String[] types = {
		      TIMELINES_TYPE,
		      PROJECT_TIMELINE_TYPE,
		      ITERATION_TYPES_TYPE,
		      PROVIDES_PROCESS_TYPE,
		      CONSUMES_PROCESS_FROM_TYPE,
		      TEAM_AREAS_TYPE,
		      ASSOCIATED_TIMELINE_TYPE,
		      INITIALIZED_TYPE,
		      PROJECT_LINKS_TYPE,
		      PUBLIC_VISIBLE_TYPE,
		      MEMBERS_VISIBLE_TYPE,
		      ACCESS_LIST_VISIBLE_TYPE,
		      PROCESS_DETAILS_TYPE
		    };	 
	    // Arrays.asList returns a fixed-size list backed by the local array, so callers cannot add
	    // or remove keys from it.
	    return Arrays.asList(types);
	}
	
	/**
	 * Maps a type key to its localized label by exact string match. A null type throws
	 * NullPointerException, and any unrecognised key gets the generic unknown label.
	 */
	public String getLabel(String type) {
		
		if (type.equals(TIMELINES_TYPE))
			return Messages.getClientString("ProjectAreaHistoryProvider.Timelines");  //$NON-NLS-1$
		if (type.equals(PROJECT_TIMELINE_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Project_timeline");  //$NON-NLS-1$
		if (type.equals(ITERATION_TYPES_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Iteration_types");  //$NON-NLS-1$
		if (type.equals(PROVIDES_PROCESS_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Provides_process");  //$NON-NLS-1$
		if (type.equals(CONSUMES_PROCESS_FROM_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Process_provider");  //$NON-NLS-1$
		if (type.equals(TEAM_AREAS_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Team_areas");  //$NON-NLS-1$
		if (type.equals(ASSOCIATED_TIMELINE_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Associated_timeline");  //$NON-NLS-1$
		if (type.equals(INITIALIZED_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Initialized");  //$NON-NLS-1$
		if (type.equals(PROJECT_LINKS_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Project_links");  //$NON-NLS-1$
		if (type.equals(PUBLIC_VISIBLE_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Public_visible");  //$NON-NLS-1$
		if (type.equals(MEMBERS_VISIBLE_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Members_visible");  //$NON-NLS-1$
		if (type.equals(ACCESS_LIST_VISIBLE_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Access_list_visible");  //$NON-NLS-1$
		if (type.equals(PROCESS_DETAILS_TYPE))
	        return Messages.getClientString("ProjectAreaHistoryProvider.Process_details");  //$NON-NLS-1$
		
	    return Messages.getClientString("HistoryProvider.Unknown");  //$NON-NLS-1$
	}
	
	/**
	 * This provider reports no related items and returns null instead of an empty collection.
	 */
	public Collection<IHistoryItem> getRelatedItems(IProcessItem item) throws TeamRepositoryException {
	    return null;
	}
	
	/**
	 * Builds the full list of changes between two states. When the current state is not a project
	 * area, it returns an empty list rather than null.
	 */
	public Collection<HistoryDetail> getChangesToState(IHistoryItem currentState, IHistoryItem previousState) throws TeamRepositoryException {
		List<HistoryDetail> historyDetails = new ArrayList<HistoryDetail>(); 
	    
		if (!(currentState.getState() instanceof IProjectArea))
	    	return historyDetails;
	    
	    // previousState is passed through getItem in the same way as the current one; every
	    // compute method below accepts a null previous and treats it as a first state.
	    IProjectArea current = (IProjectArea)getItem(currentState);
	    IProjectArea previous = (IProjectArea)getItem(previousState);
	    
	    // The seven comparisons that need only the IProjectArea interface run first, in a fixed
	    // order, and this order is the order of the details in the returned list.
	    addDetail(computeTimelineChanges(current, previous), historyDetails);
	    addDetail(computeProjectTimelineChanges(current, previous), historyDetails);
	    addDetail(computeIterationTypeChanges(current, previous), historyDetails);
	    addDetail(computeTeamAreaChanges(current, previous), historyDetails);
	    addDetail(computeAssociatedTimelineChanges(current, previous), historyDetails);
	    addDetail(computeIsInitializedChanges(current, previous), historyDetails);
	    addDetail(computeProjectLinkChanges(current, previous), historyDetails);
	    
	    // Only the concrete ProjectArea class exposes the process-provider, visibility and
	    // process-description getters. For any other IProjectArea implementation these six keys
	    // are skipped silently.
	    if (currentState.getState() instanceof ProjectArea) {
	    	// Only the current state's class is checked, so the cast of the previous item assumes
	    	// both states share the same implementation.
	    	ProjectArea currentProject = (ProjectArea)getItem(currentState);
	        ProjectArea previousProject = (ProjectArea)getItem(previousState);
	    
	    	addDetail(computeProvidesProcessChanges(currentProject, previousProject), historyDetails);
	    	addDetail(computeConsumesProcessFromChanges(currentProject, previousProject), historyDetails);
	    	addDetail(computeVisibleToPublicChanges(currentProject, previousProject), historyDetails);
	    	addDetail(computeVisibleToMembersChanges(currentProject, previousProject), historyDetails);
	    	addDetail(computeVisibleToAccessListChanges(currentProject, previousProject), historyDetails);
	    	addDetail(computeProcessDetailsChanges(currentProject, previousProject), historyDetails);
	    }
	    
	    return historyDetails;
	}
	
	/**
	 * Computes a single detail for one key. It returns null when the state is not a project area,
	 * when the key is unknown, or when the key needs ProjectArea but the state is some other
	 * implementation.
	 */
	public HistoryDetail getSpecificChangeToState(IHistoryItem currentState, IHistoryItem previousState, String type) throws TeamRepositoryException {
	    HistoryDetail historyDetail = null;
	    
	    if (!(currentState.getState() instanceof IProjectArea))
	    	return historyDetail;
	    
	    IProjectArea current = (IProjectArea)getItem(currentState);
	    IProjectArea previous = (IProjectArea)getItem(previousState);
	    
	    // The interface-level keys are tested before the ProjectArea cast, so they work for any
	    // IProjectArea implementation.
	    if (type.equals(TIMELINES_TYPE))
	    	return computeTimelineChanges(current, previous);
	    
		if (type.equals(PROJECT_TIMELINE_TYPE))
			return computeProjectTimelineChanges(current, previous);
		
		if (type.equals(ITERATION_TYPES_TYPE))
			return computeIterationTypeChanges(current, previous);
		
		if (type.equals(TEAM_AREAS_TYPE))
	    	return computeTeamAreaChanges(current, previous);
	    
		if (type.equals(ASSOCIATED_TIMELINE_TYPE))
			return computeAssociatedTimelineChanges(current, previous);
		
		if (type.equals(INITIALIZED_TYPE))
			return computeIsInitializedChanges(current, previous);
		
		if (type.equals(PROJECT_LINKS_TYPE))
			return computeProjectLinkChanges(current, previous);
	    
	    // As in getChangesToState, the six ProjectArea-only keys are reachable only after this
	    // class check succeeds.
	    if (currentState.getState() instanceof ProjectArea) {
	    	ProjectArea currentProject = (ProjectArea)getItem(currentState);
	        ProjectArea previousProject = (ProjectArea)getItem(previousState);
	        
	        if (type.equals(PROVIDES_PROCESS_TYPE))
	    		return computeProvidesProcessChanges(currentProject, previousProject);
	        
	        if (type.equals(CONSUMES_PROCESS_FROM_TYPE))
	    		return computeConsumesProcessFromChanges(currentProject, previousProject);
	        
	        if (type.equals(PUBLIC_VISIBLE_TYPE))
	    		return computeVisibleToPublicChanges(currentProject, previousProject);
	        
	        if (type.equals(MEMBERS_VISIBLE_TYPE))
	    		return computeVisibleToMembersChanges(currentProject, previousProject);
	        
	        if (type.equals(ACCESS_LIST_VISIBLE_TYPE))
	    		return computeVisibleToAccessListChanges(currentProject, previousProject);
	        
	        if (type.equals(PROCESS_DETAILS_TYPE))
	    		return computeProcessDetailsChanges(currentProject, previousProject);	        
	    }
	    
	    return historyDetail;
	}

    /**
     * Label-supplying context handed to the inherited comparison helpers, tied to the project area
     * whose history is being shown. Subclasses override getFetchedItemLabel to turn a fetched item
     * into text, and may override getScopeLabel or isItemNotFoundExpected.
     */
    public abstract class ProjectAreaAuditableItemInformation<T extends IAuditable> extends AuditableItemInformation<T> {
        /**
         * The current-state project area given at construction; it is returned as the owning item
         * for every comparison.
         */
        IProjectArea fMainItem;

        public ProjectAreaAuditableItemInformation(IProjectArea mainItem) {
            super();
            this.fMainItem = mainItem;
        }
        
        public IProcessItemHandle getMainItem() throws TeamRepositoryException {
            return fMainItem;
        }        
    }
	
	/**
	 * Compares the project's timelines as unordered handle arrays, so a change in order alone is
	 * not passed on as a difference; timelines are labelled by getLabel.
	 */
	private HistoryDetail computeTimelineChanges(IProjectArea current, IProjectArea previous) {
		IDevelopmentLineHandle[] currentTimelines = current.getDevelopmentLines();
		// A missing previous state becomes a null array, which leaves it to the helper to treat
		// every current timeline as new.
		IDevelopmentLineHandle[] previousTimelines = previous == null ? null : previous.getDevelopmentLines();
		
		return compareUnorderedArrays(currentTimelines, previousTimelines, TIMELINES_TYPE,
				new ProjectAreaAuditableItemInformation<IDevelopmentLine>(current) {				
			protected String getFetchedItemLabel(IDevelopmentLine item) {
				return item.getLabel();
			}
		});
	}
	
	/**
	 * Treats the project timeline as one reference and compares it as an update from the old
	 * handle to the new one, rather than as an added or removed set member.
	 */
	private HistoryDetail computeProjectTimelineChanges(IProjectArea current, IProjectArea previous) {
		IDevelopmentLineHandle currentTimeline = current.getProjectDevelopmentLine();
		IDevelopmentLineHandle previousTimeline = previous == null ? null : previous.getProjectDevelopmentLine();
		
		return compareReferencesAsUpdate(currentTimeline, previousTimeline, PROJECT_TIMELINE_TYPE,
				new ProjectAreaAuditableItemInformation<IDevelopmentLine>(current) {	
			protected String getFetchedItemLabel(IDevelopmentLine item) {
				return item.getLabel();
			}
		});
	}
	
	/**
	 * Iteration types are compared the same way as timelines, as an unordered set of handles
	 * labelled by getLabel.
	 */
	private HistoryDetail computeIterationTypeChanges(IProjectArea current, IProjectArea previous) {
		IIterationTypeHandle[] currentIterationTypes = current.getIterationTypes();
		IIterationTypeHandle[] previousIterationTypes = previous == null ? null : previous.getIterationTypes();
		
		return compareUnorderedArrays(currentIterationTypes, previousIterationTypes, ITERATION_TYPES_TYPE,
				new ProjectAreaAuditableItemInformation<IIterationType>(current) {		
			protected String getFetchedItemLabel(IIterationType item) {
				return item.getLabel();
			}
		});
	}
	
	/**
	 * Returns null for a first state, so the provider flag is only reported once an earlier state
	 * exists to compare it with.
	 */
	private HistoryDetail computeProvidesProcessChanges(ProjectArea current, ProjectArea previous) {
		if (previous == null)
			return null;
		
		return compareBooleans(Boolean.valueOf(current.isProcessProvider()), Boolean.valueOf(previous.isProcessProvider()), PROVIDES_PROCESS_TYPE);
	}
	
	/**
	 * The effective process provider is the local provider when one is set, and otherwise the
	 * remote one. A switch from a local provider to a remote one therefore shows up as a single
	 * reference update.
	 */
	private HistoryDetail computeConsumesProcessFromChanges(ProjectArea current, ProjectArea previous) {
		IAuditableHandle processProvider = current.getProcessProvider();
		if (processProvider == null)
			processProvider = current.getRemoteProcessProvider();
		
		IAuditableHandle previousProcessProvider = null;
		if (previous != null) {
			previousProcessProvider = previous.getProcessProvider();
			if (previousProcessProvider == null) 
				previousProcessProvider = previous.getRemoteProcessProvider();
		}
		
		// The provider container is labelled by its name, and isItemNotFoundExpected returns true
		// to tell the base class that a provider item which cannot be fetched is expected here.
		return compareReferencesAsUpdate(processProvider, previousProcessProvider, CONSUMES_PROCESS_FROM_TYPE,
				new ProjectAreaAuditableItemInformation<IProcessContainer>(current) {				
			protected String getFetchedItemLabel(IProcessContainer item) {
				return item.getName();
			}
			
			protected boolean isItemNotFoundExpected() {
				return true;
			}
		});
	}
	
	/**
	 * Walks the team area tree one parent at a time and merges each parent's child comparison into
	 * one detail. It returns null when no parent produced any change.
	 */
	private HistoryDetail computeTeamAreaChanges(IProjectArea current, IProjectArea previous) {
		HistoryDetail historyDetail = new HistoryDetail(TEAM_AREAS_TYPE, getLabel(TEAM_AREAS_TYPE));
		ITeamAreaHierarchy currentHierarchy = current.getTeamAreaHierarchy();
		ITeamAreaHierarchy previousHierarchy = previous != null ? previous.getTeamAreaHierarchy() : null;
		
		// Parents are the team areas of the current state, with the project area itself inserted
		// at index 0. This way top-level team areas are compared first, as children of the
		// project.
		List<IProcessAreaHandle> parents = new ArrayList<IProcessAreaHandle>(current.getTeamAreas());
		parents.add(0, current);
		
		// For example, if the current roots are A and B and the previous roots are only A, the
		// project-parent pass hands [A, B] and [A] to the helper, and each comparison is scoped by
		// its parent's label.
		for (final IProcessAreaHandle parent : parents) {
			// The same parent handle is looked up in both hierarchies; if the parent cannot be
			// resolved in the previous hierarchy, the previous children array is null.
			ITeamAreaHandle[] currentChildren = getTeamAreaChildren(parent, currentHierarchy);
			ITeamAreaHandle[] previousChildren = getTeamAreaChildren(parent, previousHierarchy);
			
			historyDetail.merge(
				compareUnorderedArrays(currentChildren, previousChildren, TEAM_AREAS_TYPE,
					new ProjectAreaAuditableItemInformation<IProcessArea>(current) {					
						// The scope label names the parent whose children are being compared, so
						// merged entries show which branch of the tree changed.
						public String getScopeLabel() {
							return getItemLabel(parent);
						}
						
						protected String getFetchedItemLabel(IProcessArea item) {
							return item.getName();
						}
					}
				));
		}
		
		// An empty merged detail becomes null, so callers can tell "no change" apart from a detail
		// that has content.
		return historyDetail.isEmpty() ? null : historyDetail;
	}

	/**
	 * Returns the direct children of a parent in the given hierarchy. A project area handle maps
	 * to the hierarchy roots and any other handle is treated as a team area.
	 */
	private ITeamAreaHandle[] getTeamAreaChildren(IProcessAreaHandle parent, ITeamAreaHierarchy hierarchy) {
		// A null hierarchy comes from a missing previous state and yields null children.
		if (hierarchy == null)
			return null;
		
		try {
			if (parent instanceof IProjectAreaHandle)
				return (ITeamAreaHandle[]) hierarchy.getRoots().toArray(new ITeamAreaHandle[0]);
			else
				return (ITeamAreaHandle[]) hierarchy.getChildren((ITeamAreaHandle) parent).toArray(new ITeamAreaHandle[0]);
		} catch (TeamAreaHierarchyException e) {
			// A parent that the hierarchy does not know, for example a team area added after the
			// previous state, yields null instead of an exception.
			return null;
		}
	}
	
	/**
	 * Compares, for each current team area, the timeline assigned to it in the two hierarchies,
	 * and merges the per-team updates into one detail.
	 */
	private HistoryDetail computeAssociatedTimelineChanges(IProjectArea current, IProjectArea previous) {
		HistoryDetail historyDetail = new HistoryDetail(ASSOCIATED_TIMELINE_TYPE, getLabel(ASSOCIATED_TIMELINE_TYPE));
		
		ITeamAreaHierarchy currentHierarchy = current.getTeamAreaHierarchy();
		ITeamAreaHierarchy previousHierarchy = previous != null ? previous.getTeamAreaHierarchy() : null;
		
		// Only team areas present in the current state are visited here.
		for (Object teamArea : current.getTeamAreas()) {
			final IDevelopmentLineHandle currentTimeline = getTeamAreaTimeline((ITeamAreaHandle) teamArea, currentHierarchy);
			final IDevelopmentLineHandle previousTimeline = getTeamAreaTimeline((ITeamAreaHandle) teamArea, previousHierarchy);
			
			historyDetail.merge(
				compareReferencesAsUpdate(currentTimeline, previousTimeline, ASSOCIATED_TIMELINE_TYPE,
					new ProjectAreaAuditableItemInformation<IDevelopmentLine>(current) {				
						// Each update is scoped by the team area's name. A second label helper
						// typed to ITeamArea is built just to fetch and label the team area
						// handle.
						public String getScopeLabel() {
							return new ProjectAreaAuditableItemInformation<ITeamArea>(current) {							
								protected String getFetchedItemLabel(ITeamArea item) {
									return item.getName();
								}
							}.getItemLabel((ITeamAreaHandle) teamArea);
						}
						
						protected String getFetchedItemLabel(IDevelopmentLine item) {
							return item.getLabel();
						}
					}
				));
		}
		
	
		return historyDetail.isEmpty() ? null : historyDetail;
	}

	/**
	 * Looks up a team area's timeline in a hierarchy. It gives null when there is no hierarchy or
	 * when the hierarchy rejects the team area.
	 */
	private IDevelopmentLineHandle getTeamAreaTimeline(ITeamAreaHandle teamArea, ITeamAreaHierarchy hierarchy) {
		if (hierarchy == null)
			return null;
		
		try {
			return hierarchy.getDevelopmentLine(teamArea);
		} catch (TeamAreaHierarchyException e) {
			return null;
		}
		
	}
	private HistoryDetail computeIsInitializedChanges(IProjectArea current, IProjectArea previous) {
		// Unlike the provider flag, a missing previous state counts as not initialized, so the
		// first initialized state is reported as a change from false.
		return compareBooleans(Boolean.valueOf(current.isInitialized()), Boolean.valueOf(previous == null ? false : previous.isInitialized()), INITIALIZED_TYPE);
	}
	
	/**
	 * Compares project links as an unordered set of handles.
	 */
	private HistoryDetail computeProjectLinkChanges(IProjectArea current, IProjectArea previous) {
		IProjectLinkHandle[] currentLinks = current.getProjectLinks();
		IProjectLinkHandle[] previousLinks = previous != null ? previous.getProjectLinks() : null;
		
		return compareUnorderedArrays(currentLinks, previousLinks, PROJECT_LINKS_TYPE,
				new ProjectAreaAuditableItemInformation<IProjectLink>(current) {				
			protected String getFetchedItemLabel(IProjectLink link) {
				// The link type identifier is turned into a readable label and then combined with
				// the link's own label through the localized format string.
				String linkType = LinkTypes.getLinkTypeLabel(link.getLinkType());
				return NLS.bind(Messages.getClientString("ProjectAreaHistoryProvider.Project_link_format"), linkType, link.getLabel());
			}
			
			// Tells the base class that a linked item which cannot be fetched is expected here.
			protected boolean isItemNotFoundExpected() {
				return true;
			}
		});
	}
	
	/**
	 * A missing previous state gives a null Boolean rather than false, so the helper receives no
	 * earlier value to compare with.
	 */
	private HistoryDetail computeVisibleToPublicChanges(ProjectArea current, ProjectArea previous) {
		Boolean currentPublic = current.isInternalPublic();
		Boolean previousPublic = previous == null ? null : Boolean.valueOf(previous.isInternalPublic());
		
		return compareBooleans(currentPublic, previousPublic, PUBLIC_VISIBLE_TYPE);
	}
	
	private HistoryDetail computeVisibleToMembersChanges(ProjectArea current, ProjectArea previous) {
		Boolean currentMembersVisible = current.isInternalVisibleToMembers();
		Boolean previousMembersVisible = previous == null ? null : Boolean.valueOf(previous.isInternalVisibleToMembers());
		
		return compareBooleans(currentMembersVisible, previousMembersVisible, MEMBERS_VISIBLE_TYPE);
	}
	
	private HistoryDetail computeVisibleToAccessListChanges(ProjectArea current, ProjectArea previous) {
		Boolean currentAccessList = current.isInternalVisibleToAccessList();
		Boolean previousAccessList = previous == null ? null : Boolean.valueOf(previous.isInternalVisibleToAccessList());
		
		return compareBooleans(currentAccessList, previousAccessList, ACCESS_LIST_VISIBLE_TYPE);
	}
	
	/**
	 * Merges four sub-comparisons of the process description into one PROCESS_DETAILS_TYPE detail,
	 * each with its own scope label. It returns null when none of them differ.
	 */
	private HistoryDetail computeProcessDetailsChanges(ProjectArea current, ProjectArea previous) {
		HistoryDetail historyDetail = new HistoryDetail(PROCESS_DETAILS_TYPE, getLabel(PROCESS_DETAILS_TYPE));
		
		// A null description on either side turns all four of its fields into null, so a
		// description that appears or disappears is compared field by field.
		ProcessDescription currentDetails = current.getInternalProcessDescription();
		ProcessDescription previousDetails = previous == null ? null : previous.getInternalProcessDescription();
		
		String currentName = currentDetails == null ? null : currentDetails.getName();
		String previousName = previousDetails == null ? null : previousDetails.getName();
		String nameScope = Messages.getClientString("ProjectAreaHistoryProvider.Process_details_name"); //$NON-NLS-1$
		// The name and the content path are compared as updates, while the summary uses the
		// difference-style comparison.
		historyDetail.merge(compareStringsAsUpdate(currentName, previousName, PROCESS_DETAILS_TYPE, nameScope));
		
		String currentSummary = currentDetails == null ? null : currentDetails.getDescSummary();
		String previousSummary = previousDetails == null ? null : previousDetails.getDescSummary();
		String summaryScope = Messages.getClientString("ProjectAreaHistoryProvider.Process_details_summary"); //$NON-NLS-1$
		historyDetail.merge(compareStringsAsDifference(currentSummary, previousSummary, PROCESS_DETAILS_TYPE, summaryScope));
		
		IContent currentDescription = currentDetails == null ? null : currentDetails.getDescDetails();
		IContent previousDescription = previousDetails == null ? null : previousDetails.getDescDetails();
		String descriptionScope = Messages.getClientString("ProjectAreaHistoryProvider.Process_details_description"); //$NON-NLS-1$
		// The description is stored as IContent, so it goes through the content comparison, which
		// also receives the current project area.
		historyDetail.merge(compareIContents(currentDescription, previousDescription, PROCESS_DETAILS_TYPE, descriptionScope, current));
		
		String currentPath = currentDetails == null ? null : currentDetails.getProcessContentPath();
		String previousPath = previousDetails == null ? null : previousDetails.getProcessContentPath();
		String pathScope = Messages.getClientString("ProjectAreaHistoryProvider.Process_details_path"); //$NON-NLS-1$
		historyDetail.merge(compareStringsAsUpdate(currentPath, previousPath, PROCESS_DETAILS_TYPE, pathScope));
		
		// An empty merge becomes null, matching the other merged details.
		return historyDetail.isEmpty() ? null : historyDetail;
	}
}
