package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import com.ibm.team.scm.service.IScmItemService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Determines, for each line of a file state, the change set that last
 * modified it, by walking the change history of a component.
 */
public class BlameOperation {

	private ServiceHelper services;
	private ChangeHistoryHandle historyHandle;


	/**
	 * Create a blame operation for a particular workspace and component. This operation
	 * allows the client to determine all change sets that affect a particular content state
	 * of a file. In this case the information is stored in an {@link IChangeSetHandle} parameter
	 * in {@link #getBlame(IFileItemHandle, IChangeSetHandle, IRepositoryProgressMonitor)}.
	 *
	 * @param workspaceHandle The workspace that determines the log using the component.
	 * @param componentHandle The component in the workspace that will have baseline
	 * information collected.
	 * @param services The service helper used to access the repository.
	 * @throws TeamRepositoryException Thrown if the workspace cannot be resolved or if the
	 * workspace does not contain the component specified.
	 */
    public BlameOperation(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, ServiceHelper services) throws TeamRepositoryException {
		this.services = services;
		historyHandle = getHistory(workspaceHandle, componentHandle);
	}

    /**
     * Create a blame operation for a specific baseline.  This operation
     * allows the client to determine all change sets that affect a particular content state
     * of a file. In this case the information is stored in an {@link IChangeSetHandle} parameter
     * in {@link #getBlame(IFileItemHandle, IChangeSetHandle, IRepositoryProgressMonitor)}.
     * @param baselineHandle The baseline whose history is used. 
     * @param services The service helper used to access the repository.
     * @throws TeamRepositoryException Thrown if the baseline cannot be resolved.
     */
    public BlameOperation(IBaselineHandle baselineHandle, ServiceHelper services) throws TeamRepositoryException {
        this.services = services;
        Baseline baseline = (Baseline) services.getRepoItemService().fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
        historyHandle = baseline.getHistory();
    }

	/**
	 * Determine the blame for a given file state.
	 *
	 * @param target
	 *            This is the file which is under consideration. Its state id
	 *            selects the content that is blamed.
	 * @param gstate
	 *            The change set at which the search of the history starts, or
	 *            <code>null</code> to start at the most recent change set.
	 * @param monitor
	 * @return The change sets under blame, as computed by the blame calculator.
	 * @throws TeamRepositoryException
	 */
	public IChangeSetHandle[] getBlame(IFileItemHandle target, IChangeSetHandle gstate, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		// historyHandle is null only when a baseline has no history; this is reported as a
		// programming error.
		if (historyHandle == null) {
			IllegalStateException ise = new IllegalStateException();
			services.getLog().error(ise);
			throw ise;
		}
		BlameCalculator blame = new BlameCalculator(services);
		internalGetBlameInEra(historyHandle, target, gstate, blame, monitor);
		// An uninitialized calculator means the requested state was never found in the history. An
		// incomplete one means the history ran out before every line was attributed.
		if (!blame.initialized()) {
			throw new TeamRepositoryException(Messages.getString("BlameOperation.0")); //$NON-NLS-1$
		} else if (!blame.complete()) {
			throw new TeamRepositoryException(Messages.getString("BlameOperation.1")); //$NON-NLS-1$
		} else {
			return blame.getBlame();
		}
	}

	/**
	 * Walk the change history, feeding each change of the target to the blame calculator.
	 *
	 *
	 * @param historyHandle
	 *            The history to start in. The search continues into previous
	 *            and cross component linked histories, so it is possible we are
	 *            searching within a different history than the one given.
	 * @param target
	 *            The target upon which we will search.
	 * @param stopAt
	 *            The change set at which processing starts, or <code>null</code>.
	 * @param blame
	 *            The calculator that collects the blame.
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
    private void internalGetBlameInEra(ChangeHistoryHandle historyHandle, IFileItemHandle target, IChangeSetHandle stopAt, BlameCalculator blame, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        boolean foundStop = stopAt == null;
		UUID targetUUID = target.getStateId();
		UUID targetItem = target.getItemId();
		IFileItemHandle endState = null;
		IChangeSet endChangeSet = null;
		do {
			ChangeHistory history = (ChangeHistory) services.getRepoItemService().fetchItem(historyHandle, IRepositoryItemService.COMPLETE);
			services.checkCancelled(monitor);
			ItemHistoryResult result = services.getScmFsService().getHistoryChangeSets(target, history, Integer.MAX_VALUE);
			IChangeSetHandle[] changeSets = (IChangeSetHandle[]) result.getChangeSets().toArray(new IChangeSetHandle[result.getChangeSets().size()]);
			search: for (int i = 0; i < changeSets.length; i++) {
			    IChangeSetHandle csh = changeSets[i];
                // Until stopAt is reached, every change set is skipped; once it is seen, foundStop
                // stays true for the rest of this history and all earlier or linked histories.
                // With a null stopAt the walk starts at the most recent change set.
                if (foundStop || stopAt.getItemId().equals(csh.getItemId())) {
				    foundStop = true;		
					// Cancellation is checked only every 32 change sets (i = 0, 32, 64, ...) to
					// limit the cost of the check.
					if ((i & 0x1F) == 0) {
						services.checkCancelled(monitor);
					}
					IChangeSet cs = (IChangeSet) services.getRepoItemService().fetchItem(csh, IRepositoryItemService.COMPLETE);
					// The last change set of a result that ends at a cross-component link is the
					// same change seen again at the start of the linked history, so it is not
					// processed a second time once the link end is held.
					boolean chainedChangeSet = endChangeSet != null && i == changeSets.length - 1 && result.getCrossComponentLink() != null;
					if (!chainedChangeSet) {
						for (IChange chg : (List<IChange>) cs.changes()) {
							if (chg.item().getItemId().equals(targetItem)) {
								// At a cross-component link the after state belongs to this
								// history but the before states lie in the linked one, so the
								// change set and its after state are held until the next matching
								// change.
								if (result.getCrossComponentLink() != null && i == changeSets.length - 1) {
									// Keep the change set at the link; it is reported with the
									// before states found in the linked history.
									if (endChangeSet == null) {
										endChangeSet = cs;
										endState = (IFileItemHandle) chg.afterState();
									}
								} else {
									List<IFileItemHandle> all = new ArrayList<IFileItemHandle>(chg.mergeStates().size() + 1);
									all.add((IFileItemHandle)chg.beforeState());
									for(IFileItemHandle fh : (List<IFileItemHandle>) (List<?>) chg.mergeStates()) {
									    all.add(fh);
									}
									IFileItemHandle after = (IFileItemHandle) chg.afterState();
									// A held link change set takes the place of this one, pairing
									// the link's after state with the before states found in the
									// linked history. Both fields are then cleared so the pairing
									// happens once.
									if (endChangeSet != null) {
										cs = endChangeSet;
										after = endState;
										endChangeSet = null;
										endState = null;
									}
									internalGetBlameForChange(cs, after, all, blame, targetUUID);
									// Stops walking the history as soon as the calculator has
									// nothing left to assign, which avoids fetching older
									// histories.
									if (blame.done()) {
										return;
									}
								}
								// Only the first change in a change set that touches the target is
								// used; any others for the same item are skipped.
								continue search;
							}
						}
					}
				}
			}
			// Without a cross-component link the walk moves to the previous history; the loop ends
			// when no history remains.
			if (result.getCrossComponentLink() == null) {
				historyHandle = history.getPrevious();
			} else {
				historyHandle = result.getCrossComponentLink();
			}
		} while (historyHandle != null);
	}

	/**
	 * Returns the change history of the component in the workspace. If the workspace does not
	 * contain the component, an exception is thrown.
	 */
	private ChangeHistoryHandle getHistory(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
	    ComponentEntry[] entries = services.getScmService().getComponentEntries(workspace, null);
		for (ComponentEntry e : entries) {
			if (e.getComponent().sameItemId(component)) {
				return e.getChangehistory();
			}
		}
		throw new TeamRepositoryException(Messages.getString("BlameOperation.2")); //$NON-NLS-1$
	}

	/**
	 * Determine the blame for a single change.
	 *
	 * @param cs
	 * @param after
	 * @param parents
	 * @param blame
	 * @param matchingState
	 * @throws TeamRepositoryException
	 */
    private void internalGetBlameForChange(IChangeSet cs, IFileItemHandle after, List<IFileItemHandle> parents, BlameCalculator blame, UUID matchingState) throws TeamRepositoryException {
        UUID afterUuid = after == null ? null : after.getStateId();
        // The first change that is processed supplies the source content; later changes are
        // checked only through their state ids.
        boolean afterIsSource = blame.initialized();
        String afterContents = null;
        if (!afterIsSource) {
            // Before initialization, changes are skipped until one whose after state matches the
            // requested state is found. A null matchingState accepts the first change.
            if (matchingState == null || matchingState.equals(afterUuid)) {
                // We are looking for any source, current matching state
                if (afterUuid == null) {
                    // A change with no after state (a deletion) cannot act as the source.
                    throw new TeamRepositoryException(Messages.getString("BlameOperation.3")); //$NON-NLS-1$
                }
                afterContents = internalGetFileContent(after);
            } else {
                return;
            }
        } else if (afterUuid == null) {
            return;
        }
        if (!blame.isInteresting(afterUuid)) {
            return;
        }
        boolean fullParentList = true;
        // Determine if the we need to check the parent versions to see
        // if we are in fact over written by any remerge below.
        // This handles the unlikely but possible case where a manually done merge happens to produce
        // the exact same content as the single parents merged already.
        for (IFileItemHandle parent : parents) {
            // A parent with the same state as the after state means this change did not alter the
            // content.
            if (parent != null && parent.getStateId().equals(afterUuid)) {
                // Once a source exists, a shared state with a parent is not a change to blame.
                // Before that, the after contents can stand in for the parent contents, which
                // saves fetching each parent.
                if (afterIsSource) {
                    // We share a source with our parent - this isn't a change
                    return;
                } else {
                    // Normal re-merge, skip getting each parent contents
                    fullParentList = false;
                }
            }
        }
        // In the re-merge case exactly one parent is passed on: the after contents and state id
        // themselves.
        int parentCount = fullParentList ? parents.size() : 1;
        ArrayList<String> beforeContents = new ArrayList<String>(parentCount);
        ArrayList<UUID> beforeUUIDs = new ArrayList<UUID>(parentCount);
        // Capacity 0 reflects that deleted parent content is the exception.
        ArrayList<UUID> missingUUIDs = new ArrayList<UUID>(0);
        if (fullParentList) {
            for (IFileItemHandle f : parents) {
                // A null parent, for example the before state of an added file, gives no content
                // and is left out of both arrays.
                if (f != null) {
                    try {
                        beforeContents.add(internalGetFileContent(f));
                        beforeUUIDs.add(f.getStateId());
                    } catch (VersionedContentDeleted deleted) {
                        missingUUIDs.add(f.getStateId());
                    }
                }
            }
        } else {
            beforeContents.add(afterContents);
            beforeUUIDs.add(afterUuid);
        }
        String[] contents = new String[beforeContents.size()];
        UUID[] uuids = new UUID[beforeUUIDs.size()];
        UUID[] missing = new UUID[missingUUIDs.size()];
        beforeContents.toArray(contents);
        beforeUUIDs.toArray(uuids);
        missingUUIDs.toArray(missing);
        blame.processChange((IChangeSetHandle) cs.getItemHandle(), contents, uuids, missing, afterContents, afterUuid);
    }

    private String internalGetFileContent(IFileItemHandle fh) throws TeamRepositoryException {
        IFileItem fi = (IFileItem) services.getScmItemService().fetchState(fh, IScmItemService.COMPLETE);
		IFileContent fc = fi.getContent();
		UnsynchronizedByteArrayOutputStream ubaos;
		// The size hint is clamped to Integer.MAX_VALUE because the buffer size is an int, even
		// though raw lengths are longs.
		if (fc.getRawLength() < Integer.MAX_VALUE) {
			ubaos = new UnsynchronizedByteArrayOutputStream((int) fc.getRawLength());
		} else {
			ubaos = new UnsynchronizedByteArrayOutputStream(Integer.MAX_VALUE);
		}
		services.getContentService().fetchContentTrusted(fh, fc.getHash(), ubaos);
		// Without a stored encoding the bytes are decoded with the platform default charset.
		if (fc.getCharacterEncoding() != null) {
			try {
				return ubaos.toString(fc.getCharacterEncoding());
			} catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.getString("BlameOperation.4"), fc.getCharacterEncoding()),e);  //$NON-NLS-1$
			}
		}
		return ubaos.toString();
	}
}
