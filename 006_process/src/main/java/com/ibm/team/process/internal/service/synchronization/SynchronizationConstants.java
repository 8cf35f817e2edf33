package com.ibm.team.process.internal.service.synchronization;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IItemType;

/**
 * The names under which the synchronization service addresses process items.
 */
public class SynchronizationConstants {

	/**
	 * The kind of change a request makes, or GET for a read.
	 */
	public enum Method {
		/**
		 * DELETE is not listed here; ProcessSynchronizer names it by its own string.
		 */
		GET, POST, PUT
	}

	/**
	 * URI segments of the process item types; ITEM_TYPES holds the item type at the same index.
	 */
	public static final String[] ITEM_SEGMENTS = { "process-definition", "attachment", "iteration", "iteration-type", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"project-area", "team-area", "read-access-list", "timeline", "project-link" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * Must match ITEM_SEGMENTS in length and order, since getItemSegment looks up the segment by
	 * index. Items of a type not listed here get no synchronization events.
	 */
	public static final IItemType[] ITEM_TYPES = { IProcessDefinition.ITEM_TYPE, IProcessAttachment.ITEM_TYPE, IIteration.ITEM_TYPE,
			IIterationType.ITEM_TYPE, IProjectArea.ITEM_TYPE, ITeamArea.ITEM_TYPE, IReadAccessList.ITEM_TYPE, IDevelopmentLine.ITEM_TYPE,
			IProjectLink.ITEM_TYPE };

	private SynchronizationConstants() {
	}
}
