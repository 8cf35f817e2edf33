/*
 * Works out what changed between two stored states of a project or team area and reports each kind
 * of change as a HistoryDetail. getChangesToState runs every check in a fixed order, and
 * getSpecificChangeToState runs only the check named by a type key. Both methods take the area
 * items from ProcessAreaHistoryItem states. Plain attributes, members, role assignments and
 * attachments are compared directly. Roles and operation behaviors come from each state's parsed
 * process model, and errors from loading both models go into one shared buffer. Behaviors are
 * grouped into operation entries that own their precondition and followup children, then keyed and
 * matched across the two states before they are diffed.
 */
package com.ibm.team.process.internal.service.history;

import com.ibm.team.foundation.common.textdifferencer.TextDifferencer;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.web.ProjectAreaConfigurationReader;
import com.ibm.team.process.internal.service.web.TeamAreaConfigurationReader;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.history.AbstractHistoryProvider;
import com.ibm.team.process.service.history.HistoryDetail;
import com.ibm.team.process.service.history.IHistoryItem;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Implements IServiceContext so that it can hand itself to TeamAreaConfigurationReader when team
 * area behavior is read. Peer services come from the provider's own getService lookup, and asking
 * for the repository URL throws.
 */
public class ProcessAreaHistoryProvider extends AbstractHistoryProvider implements IServiceContext {

	/**
	 * Type keys. Each one is returned by supportedTypes, mapped to a label in getLabel and
	 * dispatched in getSpecificChangeToState.
	 */
	public static final String NAME_TYPE = "name"; //$NON-NLS-1$
	public static final String SUMMARY_TYPE = "summary"; //$NON-NLS-1$
	public static final String DESCRIPTION_TYPE = "description"; //$NON-NLS-1$
	public static final String MEMBERS_TYPE = "members"; //$NON-NLS-1$
	public static final String ADMINISTRATORS_TYPE = "administrators"; //$NON-NLS-1$
	public static final String ROLE_ASSIGNMENTS_TYPE = "role.assignments"; //$NON-NLS-1$
	public static final String ARCHIVED_TYPE = "archived"; //$NON-NLS-1$
	public static final String ATTACHMENTS_TYPE = "attachments"; //$NON-NLS-1$
	public static final String ROLES_TYPE = "roles"; //$NON-NLS-1$
	public static final String BEHAVIOR_TYPE = "behavior"; //$NON-NLS-1$
	public static final String PROCESS_SPECIFICATION_TYPE = "process-specification"; //$NON-NLS-1$
	public static final String PROCESS_CUSTOMIZATION_TYPE = "process-customization"; //$NON-NLS-1$

	/**
	 * Item information whose main item is a fixed process item handle, the area passed in. It can
	 * label only two fetched item kinds: contributors and process attachments.
	 */
	public class ProcessAreaAuditableItemInformation<T extends IAuditable> extends AuditableItemInformation<T> {

		/**
		 * Handle returned unchanged by getMainItem. The role assignment and attachment comparisons
		 * pass the current area here.
		 */
		IProcessItemHandle fMainItem;

		public ProcessAreaAuditableItemInformation(IProcessItemHandle mainItem) {
			fMainItem = mainItem;
		}

		@Override
		public IProcessItemHandle getMainItem() throws TeamRepositoryException {
			return fMainItem;
		}

		@Override
		public String getFetchedItemLabel(T item) {
			if (item instanceof IContributor) {
				return ((IContributor) item).getName();
			} else if (item instanceof IProcessAttachment) {
				return ((IProcessAttachment) item).getPath();
			} else {
				throw new IllegalArgumentException(item.getClass().getName() + " is not an accepted type."); //$NON-NLS-1$
			}
		}

	}

	/**
	 * Lists all twelve type keys, in the same order that getChangesToState adds its details.
	 */
	public Collection<String> supportedTypes() {
		return Arrays.asList(NAME_TYPE, SUMMARY_TYPE, DESCRIPTION_TYPE, MEMBERS_TYPE, ADMINISTRATORS_TYPE, ROLE_ASSIGNMENTS_TYPE, ARCHIVED_TYPE,
				ATTACHMENTS_TYPE, ROLES_TYPE, BEHAVIOR_TYPE, PROCESS_SPECIFICATION_TYPE, PROCESS_CUSTOMIZATION_TYPE);
	}

	/**
	 * Matches type with equals, so a null type throws NullPointerException. A string that is not
	 * one of the twelve keys gets the generic unknown label instead of an error.
	 */
	public String getLabel(String type) {
		if (type.equals(NAME_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Name"); //$NON-NLS-1$
		}
		if (type.equals(SUMMARY_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Summary"); //$NON-NLS-1$
		}
		if (type.equals(DESCRIPTION_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Description"); //$NON-NLS-1$
		}
		if (type.equals(MEMBERS_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Members"); //$NON-NLS-1$
		}
		if (type.equals(ADMINISTRATORS_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Administrators"); //$NON-NLS-1$
		}
		if (type.equals(ROLE_ASSIGNMENTS_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Role_assignments"); //$NON-NLS-1$
		}
		if (type.equals(ARCHIVED_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Archived"); //$NON-NLS-1$
		}
		if (type.equals(ATTACHMENTS_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Attachments"); //$NON-NLS-1$
		}
		if (type.equals(ROLES_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Roles"); //$NON-NLS-1$
		}
		if (type.equals(BEHAVIOR_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Behavior"); //$NON-NLS-1$
		}
		if (type.equals(PROCESS_SPECIFICATION_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Process_specification"); //$NON-NLS-1$
		}
		if (type.equals(PROCESS_CUSTOMIZATION_TYPE)) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Process_customization"); //$NON-NLS-1$
		}

		return Messages.getClientString("HistoryProvider.Unknown"); //$NON-NLS-1$
	}

	public Collection<IHistoryItem> getRelatedItems(IProcessItem item) throws TeamRepositoryException {
		return null;
	}

	/**
	 * Returns an empty list when the current state is not a ProcessAreaHistoryItem. Otherwise each
	 * compute method's result goes through addDetail in a fixed order: name, summary, description,
	 * members, administrators, role assignments, archived, attachments, roles, behavior, process
	 * source.
	 */
	public Collection<HistoryDetail> getChangesToState(IHistoryItem currentState, IHistoryItem previousState) throws TeamRepositoryException {
		List<HistoryDetail> historyDetails = new ArrayList<HistoryDetail>();
		if (!(currentState instanceof ProcessAreaHistoryItem)) {
			return historyDetails;
		}

		ProcessAreaHistoryItem current = (ProcessAreaHistoryItem) currentState;
		// previousState may be null, for example for the first state of an area. The cast lets
		// null through, and every compute method below checks previous or previousArea for null.
		ProcessAreaHistoryItem previous = (ProcessAreaHistoryItem) previousState;
		IProcessArea currentArea = (IProcessArea) getItem(currentState);
		IProcessArea previousArea = (IProcessArea) getItem(previousState);

		addDetail(computeNameChanges(currentArea, previousArea), historyDetails);
		addDetail(computeSummaryChanges(currentArea, previousArea), historyDetails);
		addDetail(computeDescriptionChanges(currentArea, previousArea, false), historyDetails);
		addDetail(computeMemberChanges(currentArea, previousArea), historyDetails);
		addDetail(computeAdministratorChanges(currentArea, previousArea), historyDetails);
		addDetail(computeRoleAssignmentChanges(current, previous), historyDetails);
		addDetail(computeArchivedChanges(currentArea, previousArea), historyDetails);
		addDetail(computeAttachmentChanges(currentArea, previousArea), historyDetails);

		// One buffer collects the load errors of both models. If either model fails, the role and
		// behavior checks are both skipped and the error text is not reported here; only
		// getSpecificChangeToState returns it.
		StringBuffer errorMessage = new StringBuffer();
		AbstractModel currentModel = current.getProcessModel(errorMessage);
		AbstractModel previousModel = previous == null ? null : previous.getProcessModel(errorMessage);
		if (errorMessage.toString().length() == 0) {
			addDetail(computeRoleChanges(currentModel, previousModel), historyDetails);
			addDetail(computeBehaviorChanges(current, currentModel, previousModel), historyDetails);
		}

		// A null type lets computeProcessSourceChanges choose specification or customization from
		// the area kind. With detailed false it builds a deferred content comparison.
		addDetail(computeProcessSourceChanges(current, previous, null, false), historyDetails);

		return historyDetails;
	}

	/**
	 * Returns null for a non-ProcessAreaHistoryItem state or an unrecognised type. Otherwise it
	 * returns the one detail for the requested key, and the description and process source checks
	 * run in their detailed form.
	 */
	public HistoryDetail getSpecificChangeToState(IHistoryItem currentState, IHistoryItem previousState, String type) throws TeamRepositoryException {
		if (!(currentState instanceof ProcessAreaHistoryItem)) {
			return null;
		}

		ProcessAreaHistoryItem current = (ProcessAreaHistoryItem) currentState;
		ProcessAreaHistoryItem previous = (ProcessAreaHistoryItem) previousState;
		IProcessArea currentArea = (IProcessArea) getItem(currentState);
		IProcessArea previousArea = (IProcessArea) getItem(previousState);

		if (type.equals(NAME_TYPE)) {
			return computeNameChanges(currentArea, previousArea);
		}
		if (type.equals(SUMMARY_TYPE)) {
			return computeSummaryChanges(currentArea, previousArea);
		}
		if (type.equals(DESCRIPTION_TYPE)) {
			// Detailed is true here, so computeDescriptionChanges passes false as the last
			// argument of compareIContents, the opposite of the summary call in getChangesToState.
			return computeDescriptionChanges(currentArea, previousArea, true);
		}
		if (type.equals(MEMBERS_TYPE)) {
			return computeMemberChanges(currentArea, previousArea);
		}
		if (type.equals(ADMINISTRATORS_TYPE)) {
			return computeAdministratorChanges(currentArea, previousArea);
		}
		if (type.equals(ROLE_ASSIGNMENTS_TYPE)) {
			return computeRoleAssignmentChanges(current, previous);
		}
		if (type.equals(ARCHIVED_TYPE)) {
			return computeArchivedChanges(currentArea, previousArea);
		}
		if (type.equals(ATTACHMENTS_TYPE)) {
			return computeAttachmentChanges(currentArea, previousArea);
		}
		if (type.equals(ROLES_TYPE) || type.equals(BEHAVIOR_TYPE)) {
			StringBuffer errorMessage = new StringBuffer();
			AbstractModel currentModel = current.getProcessModel(errorMessage);
			AbstractModel previousModel = previous == null ? null : previous.getProcessModel(errorMessage);
			// Unlike the full listing, a failed model load is reported as a detail of the
			// requested type whose text is the collected error message.
			if (errorMessage.toString().length() > 0) {
				return new HistoryDetail(type, getLabel(type), errorMessage.toString());
			}

			if (type.equals(ROLES_TYPE)) {
				return computeRoleChanges(currentModel, previousModel);
			}

			return computeBehaviorChanges(current, currentModel, previousModel);
		}
		if (type.equals(PROCESS_SPECIFICATION_TYPE) || type.equals(PROCESS_CUSTOMIZATION_TYPE)) {
			// The explicit type is checked against the area kind. Asking for customization on a
			// project area, or for specification on a team area, gives null.
			return computeProcessSourceChanges(current, previous, type, true);
		}

		// Unknown keys, including keys added to supportedTypes but not handled above, end here
		// with no detail.
		return null;
	}

	@Override
	public IHistoryItem getItemState(String itemId, String stateId) throws TeamRepositoryException {
		IProcessArea itemState = (IProcessArea) super.getItemState(itemId, stateId).getState();
		return new ProcessAreaHistoryItem(itemState, getItemService(), (IProcessServerService) getService(IProcessServerService.class),
				getContentService());
	}

	private HistoryDetail computeNameChanges(IProcessArea current, IProcessArea previous) {
		return compareStringsAsUpdate(current.getName(), previous == null ? null : previous.getName(), NAME_TYPE);
	}

	private HistoryDetail computeSummaryChanges(IProcessArea current, IProcessArea previous) {
		return compareStringsAsDifference(current.getDescription().getSummary(), previous == null ? null : previous.getDescription().getSummary(),
				SUMMARY_TYPE);
	}

	/**
	 * The detailed flag is inverted before it is passed on, so the full listing uses the true form
	 * of compareIContents and the single-type request uses the false form.
	 */
	private HistoryDetail computeDescriptionChanges(IProcessArea current, IProcessArea previous, boolean detailed) {
		IContent currentContent = current.getDescription().getDetails();
		IContent previousContent = null;

		if (previous != null) {
			previousContent = previous.getDescription().getDetails();
		}

		return compareIContents(currentContent, previousContent, DESCRIPTION_TYPE, null, current, !detailed);
	}

	private HistoryDetail computeMemberChanges(IProcessArea current, IProcessArea previous) {
		return compareUsers(current.getMembers(), previous == null ? null : previous.getMembers(), MEMBERS_TYPE, current);
	}

	private HistoryDetail computeAdministratorChanges(IProcessArea current, IProcessArea previous) {
		return compareUsers(current.getAdministrators(), previous == null ? null : previous.getAdministrators(), ADMINISTRATORS_TYPE, current);
	}

	/**
	 * Only members of the current state are walked. For each one, that member's role ids in the
	 * current area are compared in order with the same member's ids in the previous area, or with
	 * null when there is no previous state. Every per-member result is merged into one detail.
	 */
	private HistoryDetail computeRoleAssignmentChanges(final ProcessAreaHistoryItem currentState, ProcessAreaHistoryItem previousState) {
		final IProcessArea current = (IProcessArea) getItem(currentState);
		final IProcessArea previous = (IProcessArea) getItem(previousState);

		HistoryDetail historyDetail = new HistoryDetail(ROLE_ASSIGNMENTS_TYPE, getLabel(ROLE_ASSIGNMENTS_TYPE));
		for (final IContributorHandle member : current.getMembers()) {
			final String[] currentRoleIds = current.getRoleAssignmentIds(member);
			final String[] previousRoleIds = previous == null ? null : previous.getRoleAssignmentIds(member);
			// The role map belongs to the current state, so ids are labelled with the current role
			// names even for roles that only the previous state assigned.
			final Map<String, String> roleLabelMap = currentState.getRoleMap();
			historyDetail.merge(compareOrderedArrays(currentRoleIds, previousRoleIds, ROLE_ASSIGNMENTS_TYPE, new GenericItemInformation<String>() {

				public String getItemLabel(String roleId) {
					if (roleLabelMap.containsKey(roleId)) {
						return roleLabelMap.get(roleId);
					}
					// A role id with no entry in the map is shown as the raw id.
					return roleId;
				}

				@Override
				public String getScopeLabel() {
					return (new ProcessAreaAuditableItemInformation<IContributor>(current)).getItemLabel(member);
				}

			}));
		}

		// An empty merged detail becomes null, so callers can tell that no role assignment
		// changed.
		return historyDetail.isEmpty() ? null : historyDetail;
	}

	private HistoryDetail computeArchivedChanges(IProcessArea current, IProcessArea previous) {
		// With no previous state there is nothing to compare the archived flag against, so a newly
		// created area reports no archived change.
		if (previous == null) {
			return null;
		}
		return compareBooleans(current.isArchived(), previous.isArchived(), ARCHIVED_TYPE);
	}

	private HistoryDetail computeAttachmentChanges(IProcessArea current, IProcessArea previous) {
		IProcessAttachmentHandle[] currentAttachments = current.getAttachments();
		IProcessAttachmentHandle[] previousAttachments = previous == null ? null : previous.getAttachments();

		// Attachment handles are compared as unordered sets and labelled by attachment path
		// through the information class. The anonymous subclass only overrides
		// isItemNotFoundExpected to return true.
		return compareUnorderedArrays(currentAttachments, previousAttachments, ATTACHMENTS_TYPE,
				new ProcessAreaAuditableItemInformation<IProcessAttachment>(current) {

					@Override
					protected boolean isItemNotFoundExpected() {
						return true;
					}

				});
	}

	/**
	 * Compares the role definitions of two process models: first whole-list additions, removals
	 * and reordering, then field changes for each role that is still present.
	 */
	private HistoryDetail computeRoleChanges(AbstractModel currentModel, AbstractModel previousModel) {
		// Reference equality also covers the case where both models are null, so two states
		// without models report no role change.
		if (currentModel == previousModel) {
			return null;
		}

		// A missing model counts as an empty role list. Every role on the other side then appears
		// as added or removed.
		IRole2[] currentRoles = currentModel == null ? new IRole2[0] : currentModel.getRoleDefinitions();
		IRole2[] previousRoles = previousModel == null ? new IRole2[0] : previousModel.getRoleDefinitions();

		IItemInformation<IRole2> itemInfo = new GenericItemInformation<IRole2>() {
			public String getItemId(IRole2 role) {
				return ((IRole2) role).getId();
			}

			public String getItemLabel(IRole2 role) {
				return ((IRole2) role).getRoleLabel();
			}
		};

		List<Difference<IRole2>> differences = findChangesToOrderedList(Arrays.asList(currentRoles), Arrays.asList(previousRoles), itemInfo);

		HistoryDetail historyDetail = new HistoryDetail(ROLES_TYPE, getLabel(ROLES_TYPE));
		// The add, remove and reorder details are merged only when the two arrays differ according
		// to the id-based item information. The per-role field checks below run either way.
		if (!arraysAreEqual(currentRoles, previousRoles, itemInfo)) {
			historyDetail.merge(changesToListAsAddRemove(differences, itemInfo, ROLES_TYPE));
			historyDetail.merge(changesToListAsReorder(differences, itemInfo, ROLES_TYPE));
		}

		for (Difference<IRole2> difference : differences) {

			IRole2 currentRole = difference.current;
			IRole2 previousRole = difference.previous;

			// Roles that exist only in the previous model are skipped, and so are entries flagged
			// deleted that still carry a previous role. A role that exists only in the current
			// model is compared field by field against null values.
			if (currentRole == null || (previousRole != null && difference.deleted)) {
				continue;
			}

			String scope = currentRole.getRoleLabel();
			{
				String id1 = currentRole.getId();
				String id2 = previousRole == null ? null : previousRole.getId();
				historyDetail.merge(compareStringsAsUpdate(id1, id2, ROLES_TYPE, Messages.getClientString("ProcessAreaHistoryProvider.Roles_id"), scope, (HistoryDetail.Format) null)); //$NON-NLS-1$
			}
			{
				String name1 = currentRole.getRoleName();
				String name2 = previousRole == null ? null : previousRole.getRoleName();
				historyDetail.merge(compareStringsAsUpdate(name1, name2, ROLES_TYPE, Messages.getClientString("ProcessAreaHistoryProvider.Roles_name"), scope, //$NON-NLS-1$
						(HistoryDetail.Format) null));
			}
			{
				String cardinality1 = getRoleCardinality(currentRole);
				String cardinality2 = previousRole == null ? null : getRoleCardinality(previousRole);
				historyDetail.merge(compareStringsAsUpdate(cardinality1, cardinality2, ROLES_TYPE,
						Messages.getClientString("ProcessAreaHistoryProvider.Roles_cardinality"), scope, (HistoryDetail.Format) null)); //$NON-NLS-1$
			}
			{
				String description1 = currentRole.getDescription();
				String description2 = previousRole == null ? null : previousRole.getDescription();
				historyDetail.merge(compareStringsAsDifference(description1, description2, ROLES_TYPE,
						Messages.getClientString("ProcessAreaHistoryProvider.Roles_description"), scope)); //$NON-NLS-1$
			}
		}

		return historyDetail.isEmpty() ? null : historyDetail;
	}

	private String getRoleCardinality(IRole role) {
		// A cardinality of 0 maps to the many label. Any other value, such as 1, maps to the
		// single label.
		if (role.getCardinality() == 0) {
			return Messages.getClientString("ProcessAreaHistoryProvider.Roles_cardinality_many"); //$NON-NLS-1$
		} else {
			return Messages.getClientString("ProcessAreaHistoryProvider.Roles_cardinality_single"); //$NON-NLS-1$
		}
	}

	/**
	 * Compares operation behavior configurations for two process models. Each top-level entry is
	 * matched by its computed key, and changes are reported to whether it is customized, whether
	 * it is final, and to its precondition and followup lists.
	 */
	private HistoryDetail computeBehaviorChanges(ProcessAreaHistoryItem current, AbstractModel currentModel, AbstractModel previousModel) {
		if (currentModel == previousModel) {
			return null;
		}

		OperationBehaviorConfigurationDTO[] currentBehaviors;
		OperationBehaviorConfigurationDTO[] previousBehaviors;

		// The kind of the current state decides the model type: project areas read a
		// ProcessSpecificationModel, and team areas read a TeamCustomizationModel through this
		// provider as service context. Both models of one call are cast the same way.
		if (current.getState() instanceof IProjectArea) {
			currentBehaviors = ProjectAreaConfigurationReader.getOperationBehavior((ProcessSpecificationModel) currentModel);
			previousBehaviors = ProjectAreaConfigurationReader.getOperationBehavior((ProcessSpecificationModel) previousModel);
		} else {
			currentBehaviors = TeamAreaConfigurationReader.getOperationBehavior((TeamCustomizationModel) currentModel, this, current.getItemId());
			previousBehaviors = TeamAreaConfigurationReader.getOperationBehavior((TeamCustomizationModel) previousModel, this, current.getItemId());

		}
		List<Behavior> currentBehaviorList = buildBehaviorList(currentBehaviors);
		List<Behavior> previousBehaviorList = buildBehaviorList(previousBehaviors);

		IItemInformation<Behavior> itemInfo = new GenericItemInformation<Behavior>() {
			public String getItemId(Behavior behavior) {
				return behavior.getId();
			}
		};

		HistoryDetail historyDetail = new HistoryDetail(BEHAVIOR_TYPE, getLabel(BEHAVIOR_TYPE));
		Collection<Difference<Behavior>> differences = findChangesToUnorderedList(currentBehaviorList, previousBehaviorList, itemInfo);

		for (Difference<Behavior> difference : differences) {
			Behavior currentBehavior = difference.current;
			Behavior previousBehavior = difference.previous;
			// The scope label comes from whichever side exists. A difference always has at least
			// one of current and previous, so the dereference has a configuration to read.
			String scope = getBehaviorScope((currentBehavior != null ? currentBehavior : previousBehavior).getConfiguration(), current);

			// Being customized means that an entry exists on that side. An entry added since the
			// previous state compares true against false.
			Boolean currentCustomized = currentBehavior != null;
			Boolean previousCustomized = previousBehavior != null;
			historyDetail.merge(compareBooleans(currentCustomized, previousCustomized, BEHAVIOR_TYPE,
					Messages.getClientString("ProcessAreaHistoryProvider.Behavior_customized"), scope)); //$NON-NLS-1$

			// Finality is only compared while the entry exists in the current state. A removed
			// entry reports just the customized change.
			if (currentBehavior != null) {
				Boolean currentFinal = currentBehavior.getConfiguration().isFinalOp();
				Boolean previousFinal = previousBehavior == null ? null : previousBehavior.getConfiguration().isFinalOp();
				historyDetail.merge(compareBooleans(currentFinal, previousFinal, BEHAVIOR_TYPE,
						Messages.getClientString("ProcessAreaHistoryProvider.Behavior_final"), scope)); //$NON-NLS-1$
			}

			// A side without the entry contributes an empty list, so all of its children show up
			// as added or removed.
			List<Behavior> currentPreconditions = currentBehavior == null ? new ArrayList<Behavior>() : currentBehavior.getPreconditions();
			List<Behavior> previousPreconditions = previousBehavior == null ? new ArrayList<Behavior>() : previousBehavior.getPreconditions();
			computeSubBehaviorChanges(currentPreconditions, previousPreconditions, itemInfo, historyDetail, getPreconditionTitles(), scope);

			List<Behavior> currentFollowups = currentBehavior == null ? new ArrayList<Behavior>() : currentBehavior.getFollowups();
			List<Behavior> previousFollowups = previousBehavior == null ? new ArrayList<Behavior>() : previousBehavior.getFollowups();
			computeSubBehaviorChanges(currentFollowups, previousFollowups, itemInfo, historyDetail, getFollowupTitles(), scope);
		}

		return historyDetail.isEmpty() ? null : historyDetail;
	}

	/**
	 * Groups flat DTOs into top-level behaviors keyed by getBehaviorId, and attaches each
	 * precondition or followup DTO to the behavior with the same key. The parent DTO must come
	 * before its children in the array, otherwise map.get returns null.
	 */
	private List<Behavior> buildBehaviorList(OperationBehaviorConfigurationDTO[] configurations) {
		Map<String, Behavior> map = new HashMap<String, Behavior>();
		for (OperationBehaviorConfigurationDTO configuration : configurations) {
			String id = getBehaviorId(configuration);
			// Children are told apart by text inside their configuration id. They share a key with
			// their operation because getBehaviorId uses only the id's first segment.
			if (configuration.getId().contains("preconditions")) { //$NON-NLS-1$
				map.get(id).getPreconditions().add(new Behavior(configuration));
			} else if (configuration.getId().contains("followup-actions")) { //$NON-NLS-1$
				map.get(id).getFollowups().add(new Behavior(configuration));
			} else {
				Behavior behavior = new Behavior(configuration);
				behavior.setId(id);
				// A second top-level DTO with the same key replaces the first, and any children
				// already attached to the first are dropped with it.
				map.put(id, behavior);
			}
		}

		// HashMap values have no fixed order, which is why computeBehaviorChanges diffs this list
		// as unordered.
		return new ArrayList<Behavior>(map.values());
	}

	/**
	 * Builds the key as a path from the first segment of the configuration id, the context number,
	 * the context id and the role id. One operation customized for two roles or two contexts
	 * therefore yields two separate behaviors.
	 */
	private String getBehaviorId(OperationBehaviorConfigurationDTO behavior) {
		String id = new ConfigurationPath(behavior.getId()).segment(0);
		ConfigurationPath path = new ConfigurationPath(id);
		path = path.append(Integer.toString(behavior.getContext()));
		path = path.append(behavior.getContextId());
		path = path.append(behavior.getRoleId());
		return path.toString();
	}

	/**
	 * Reports changes to one ordered child list under four custom changes, titled from titles[0]
	 * to titles[3] as added, removed, reordered and changed. All of them share the given scope.
	 */
	private void computeSubBehaviorChanges(List<Behavior> current, List<Behavior> previous, IItemInformation<Behavior> itemInfo, HistoryDetail historyDetail,
			String[] titles, String scope) {
		// The children have no stable keys of their own. Ids are assigned first so that the
		// ordered diff pairs up matching children from both sides.
		setBehaviorIds(current, previous);

		HistoryDetail.CustomChange added = new HistoryDetail.CustomChange(titles[0], scope);
		HistoryDetail.CustomChange removed = new HistoryDetail.CustomChange(titles[1], scope);
		HistoryDetail.CustomChange reordered = new HistoryDetail.CustomChange(titles[2], scope);
		HistoryDetail.CustomChange changed = new HistoryDetail.CustomChange(titles[3], scope);

		boolean isReordered = false;

		// The differences below use the ids that setBehaviorIds has just written into both lists.
		Collection<Difference<Behavior>> differences = findChangesToOrderedList(current, previous, itemInfo);
		for (Difference<Behavior> difference : differences) {
			Behavior currentBehavior = difference.current;
			Behavior previousBehavior = difference.previous;

			if (currentBehavior == null) {
				OperationBehaviorConfigurationDTO configuration = previousBehavior.getConfiguration();
				removed.addListItem(configuration.getName(), configuration.getContent());
			} else if (previousBehavior == null) {
				OperationBehaviorConfigurationDTO configuration = currentBehavior.getConfiguration();
				added.addListItem(configuration.getName(), configuration.getContent());
				// Added children also go into the reordered list, so that list shows the full
				// current order and not only the moved entries.
				reordered.addListItem(configuration.getName(), configuration.getContent());
			} else if (difference.deleted) {
				isReordered = true;
				reordered.addListItem("<del>" + currentBehavior.getConfiguration().getName() + "</del>", currentBehavior.getConfiguration().getContent()); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				OperationBehaviorConfigurationDTO currentConfiguration = currentBehavior.getConfiguration();
				OperationBehaviorConfigurationDTO previousConfiguration = previousBehavior.getConfiguration();
				String currentXML = currentConfiguration.getContent();
				String previousXML = previousConfiguration.getContent();

				// Content is compared as exact strings. Any difference, whitespace included, adds
				// a text diff from the previous XML to the current XML.
				if (!currentXML.equals(previousXML)) {
					changed.addListItem(currentConfiguration.getName(), TextDifferencer.diff(previousXML, currentXML, null));
				}

				String text = currentConfiguration.getName();
				// The inserted flag marks the new position of a moved child. It is wrapped in ins
				// tags, mirroring the struck-through old position.
				if (difference.inserted) {
					isReordered = true;
					text = "<ins>" + text + "</ins>"; //$NON-NLS-1$//$NON-NLS-2$
				}
				reordered.addListItem(text, currentXML);
			}
		}

		if (!added.getListItems().isEmpty()) {
			historyDetail.addCustomChange(added);
		}
		if (!removed.getListItems().isEmpty()) {
			historyDetail.addCustomChange(removed);
		}
		// The reordered change is added only when a move was seen. Additions alone fill its list
		// but do not publish it.
		if (isReordered) {
			historyDetail.addCustomChange(reordered);
		}
		if (!changed.getListItems().isEmpty()) {
			historyDetail.addCustomChange(changed);
		}
	}

	private String[] getPreconditionTitles() {
		return new String[] { Messages.getClientString("ProcessAreaHistoryProvider.Behavior_preconditions_added"), //$NON-NLS-1$
				Messages.getClientString("ProcessAreaHistoryProvider.Behavior_preconditions_removed"), //$NON-NLS-1$
				Messages.getClientString("ProcessAreaHistoryProvider.Behavior_preconditions_reordered"), //$NON-NLS-1$
				Messages.getClientString("ProcessAreaHistoryProvider.Behavior_preconditions_changed") }; //$NON-NLS-1$
	}

	private String[] getFollowupTitles() {
		return new String[] { Messages.getClientString("ProcessAreaHistoryProvider.Behavior_followups_added"), //$NON-NLS-1$
				Messages.getClientString("ProcessAreaHistoryProvider.Behavior_followups_removed"), //$NON-NLS-1$
				Messages.getClientString("ProcessAreaHistoryProvider.Behavior_followups_reordered"), //$NON-NLS-1$
				Messages.getClientString("ProcessAreaHistoryProvider.Behavior_followups_changed") }; //$NON-NLS-1$
	}

	/**
	 * Numbers the current children 0, 1, 2 and so on, and gives each matched previous child the
	 * same number. Matching tries equal content first, then equal name and id, then equal id
	 * alone. Example: current [A, B] and previous [B', C], where only B and B' share content. A
	 * gets "0" and stays unmatched, B and B' get "1", and C gets "2" in the final loop.
	 */
	private void setBehaviorIds(List<Behavior> current, List<Behavior> previous) {
		int id = 0;

		// Matching works on copies, because matched previous children are removed so that none can
		// match twice, and the caller's lists must keep every element for the diff.
		List<Behavior> currentBehaviors = new ArrayList<Behavior>(current);
		List<Behavior> previousBehaviors = new ArrayList<Behavior>(previous);
		for (Behavior currentBehavior : currentBehaviors) {
			currentBehavior.setId(Integer.toString(id++));
			OperationBehaviorConfigurationDTO currentConfiguration = currentBehavior.getConfiguration();

			Behavior match = null;
			Iterator<Behavior> iter = previousBehaviors.iterator();
			// Each loop stops as soon as a match is set. When the first pass succeeds, iter still
			// points just after the match, and the later loops do nothing because match is no
			// longer null.
			while (iter.hasNext() && match == null) {
				Behavior previousBehavior = iter.next();
				OperationBehaviorConfigurationDTO previousConfiguration = previousBehavior.getConfiguration();
				if (currentConfiguration.getContent().equals(previousConfiguration.getContent())) {
					match = previousBehavior;
				}
			}

			// A fresh iterator is needed only when the earlier pass found nothing. Otherwise iter
			// is kept so that iter.remove later removes the matched element.
			iter = match == null ? previousBehaviors.iterator() : iter;
			while (iter.hasNext() && match == null) {
				Behavior previousBehavior = iter.next();
				OperationBehaviorConfigurationDTO previousConfiguration = previousBehavior.getConfiguration();
				if (currentConfiguration.getName().equals(previousConfiguration.getName())
						&& currentConfiguration.getId().equals(previousConfiguration.getId())) {
					match = previousBehavior;
				}
			}

			iter = match == null ? previousBehaviors.iterator() : iter;
			while (iter.hasNext() && match == null) {
				Behavior previousBehavior = iter.next();
				OperationBehaviorConfigurationDTO previousConfiguration = previousBehavior.getConfiguration();
				if (currentConfiguration.getId().equals(previousConfiguration.getId())) {
					match = previousBehavior;
				}
			}

			// iter last returned match, so remove takes that child out of the candidates for later
			// current children.
			if (match != null) {
				match.setId(currentBehavior.getId());
				iter.remove();
			}
		}

		// Unmatched previous children get numbers after all current ones, so they never share an
		// id with a current child and come out as removed.
		for (Behavior previousBehavior : previousBehaviors) {
			previousBehavior.setId(Integer.toString(id++));
		}
	}

	/**
	 * Builds a readable scope from three parts: the operation name, the role name and the context
	 * name. Each part falls back to its raw id when no label is found.
	 */
	private String getBehaviorScope(OperationBehaviorConfigurationDTO behavior, ProcessAreaHistoryItem processArea) {
		String operationId = new ConfigurationPath(behavior.getId()).segment(0);
		String operationName = operationId;
		IProcessExtensionData extensions = processArea.getProcessExtensions();
		// Operation names come from configuration point elements named operation or
		// projectOperation whose id attribute equals the first segment of the behavior id. The
		// first such element wins.
		List<IConfigurationElement> configurationElements = extensions.getConfigurationElements("configurationPoints"); //$NON-NLS-1$
		if (configurationElements != null) {
			for (IConfigurationElement element : configurationElements) {
				String elementName = element.getName();
				if ("operation".equals(elementName) || "projectOperation".equals(elementName)) { //$NON-NLS-1$//$NON-NLS-2$
					if (operationId.equals(element.getAttribute("id"))) { //$NON-NLS-1$
						operationName = element.getAttribute("name"); //$NON-NLS-1$
						break;
					}
				}
			}
		}

		String roleId = behavior.getRoleId();
		String roleName = roleId;
		// The "default" role id is shown with the everyone message. Other ids are looked up in the
		// state's role map and otherwise shown as they are.
		if (roleId.equals("default")) { //$NON-NLS-1$
			roleName = NLS.bind(Messages.getClientString("ProcessAreaHistoryProvider.Behavior_everyone"), "default"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (processArea.getRoleMap().containsKey(roleId)) {
			roleName = processArea.getRoleMap().get(roleId);
		}

		String contextId = behavior.getContextId();
		String contextName = null;
		// Contexts 1 and 2 are unconditional, 3 is a timeline, 4 an iteration type, anything else an iteration path
		if (behavior.getContext() == 1 || behavior.getContext() == 2) {
			contextName = Messages.getClientString("ProcessAreaHistoryProvider.Behavior_always"); //$NON-NLS-1$
		} else if (behavior.getContext() == 3) {
			contextName = processArea.getTimelineMap().get(contextId);
		} else if (behavior.getContext() == 4) {
			contextName = processArea.getIterationTypeMap().get(contextId);
		} else {
			Map<String, String> iterationMap = processArea.getIterationMap();
			String unrecognizedSegments = ""; //$NON-NLS-1$
			// Walks from the full iteration path towards its root, dropping one segment at a time,
			// until some prefix has a label. At a single segment, a project area looks in the
			// timeline map and a team area in the iteration map.
			for (ConfigurationPath path = new ConfigurationPath(contextId); path.segmentCount() > 0; path = path.removeLastSegment()) {
				if (path.segmentCount() == 1 && processArea.getState() instanceof IProjectArea) {
					contextName = processArea.getTimelineMap().get(path.toString());
				} else {
					contextName = iterationMap.get(path.toString());
				}

				if (contextName != null) {
					break;
				}

				// Each prefix that finds no label records its last segment with a leading slash,
				// and this text is later appended to the label of the shorter prefix that matched.
				// If the full path has no label but its parent does, the result is the parent's
				// label, a slash, and the last segment.
				unrecognizedSegments += "/" + path.segment(path.segmentCount() - 1); //$NON-NLS-1$
				// When even the single first segment has no label, the leading slash is dropped
				// and the label becomes empty, so the result is just the collected segments.
				if (path.segmentCount() == 1) {
					unrecognizedSegments = unrecognizedSegments.substring(1);
					contextName = ""; //$NON-NLS-1$
				}
			}
			contextName = contextName + unrecognizedSegments;
		}

		// Timeline and iteration type lookups can return null, and in that case the raw context id
		// is shown. The iteration path branch never leaves contextName null here.
		if (contextName == null) {
			contextName = contextId;
		}

		return NLS.bind(Messages.getClientString("ProcessAreaHistoryProvider.Behavior_scope"), new Object[] { //$NON-NLS-1$
				operationName, roleName, contextName });
	}

	/**
	 * Compares the raw process source of the two states. A null type picks specification for
	 * project areas and customization for team areas. A given type that does not fit the area kind
	 * yields null.
	 */
	private HistoryDetail computeProcessSourceChanges(ProcessAreaHistoryItem current, ProcessAreaHistoryItem previous, String type, boolean detailed) {
		if (type == null) {
			type = (current.getState() instanceof IProjectArea) ? PROCESS_SPECIFICATION_TYPE : PROCESS_CUSTOMIZATION_TYPE;
		} else if (!(type.equals(PROCESS_SPECIFICATION_TYPE) && current.getState() instanceof IProjectArea)
				&& !(type.equals(PROCESS_CUSTOMIZATION_TYPE) && current.getState() instanceof ITeamArea)) {
			return null;
		}

		IContent currentContent = current.getProcessContent();
		IContent previousContent = previous == null ? null : previous.getProcessContent();

		if (detailed) {
			return compareIContents(currentContent, previousContent, type, (IProcessArea) current.getState());
		} else {
			// The non-detailed form is the one the full change listing uses.
			return compareIContentsDeferred(currentContent, previousContent, type);
		}
	}

	/**
	 * One behavior DTO plus the child behaviors attached to it. Instances are created per call and
	 * only live for a single comparison.
	 */
	private class Behavior {
		private OperationBehaviorConfigurationDTO fConfiguration;
		/**
		 * Comparison key. For top-level behaviors it is set from getBehaviorId, and for children
		 * it is a sequence number set by setBehaviorIds. It stays null until one of these is
		 * called.
		 */
		private String fId;
		private List<Behavior> fPreconditions;
		private List<Behavior> fFollowups;

		public Behavior(OperationBehaviorConfigurationDTO configuration) {
			fPreconditions = new ArrayList<Behavior>();
			fFollowups = new ArrayList<Behavior>();
			fConfiguration = configuration;
		}

		public OperationBehaviorConfigurationDTO getConfiguration() {
			return fConfiguration;
		}

		public void setId(String id) {
			fId = id;
		}

		public String getId() {
			return fId;
		}

		/**
		 * Returns the live list, so buildBehaviorList adds children to it in place.
		 */
		public List<Behavior> getPreconditions() {
			return fPreconditions;
		}

		public List<Behavior> getFollowups() {
			return fFollowups;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getPeerService(Class<T> clazz) {
		return (T) getService(clazz);
	}

	/**
	 * Throws for every call.
	 */
	public String getTeamRepositoryURL() {
		throw new UnsupportedOperationException();
	}

}
