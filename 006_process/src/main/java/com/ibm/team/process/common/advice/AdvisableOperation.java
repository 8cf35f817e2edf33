package com.ibm.team.process.common.advice;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An operation whose behavior (advisors, participants, permissions) is read from the process of its
 * process area: the advice manager checks the actions it performs, runs the advisors, then run.
 */
public abstract class AdvisableOperation {

	private final String fOperationId;
	private final Object fOperationData;
	private final IProcessArea fProcessArea;
	private final IDevelopmentLine fDevelopmentLine;
	/**
	 * Null until setReportData is called.
	 */
	private String[] fReportData;

	public AdvisableOperation(String operationId, Object operationData, IProcessArea processArea) {
		// Without a development line, getDevelopmentLine gives null.
		this(operationId, operationData, processArea, null);
	}

	public AdvisableOperation(String operationId, Object operationData, IProcessArea processArea, IDevelopmentLine developmentLine) {
		fOperationId = operationId;
		fOperationData = operationData;
		fProcessArea = processArea;
		fDevelopmentLine = developmentLine;
	}

	public String getOperationIdentifier() {
		return fOperationId;
	}

	public Object getOperationData() {
		return fOperationData;
	}

	public IProcessArea getProcessArea() {
		return fProcessArea;
	}

	public IDevelopmentLine getDevelopmentLine() {
		return fDevelopmentLine;
	}

	/** The action ids this operation performs in its process area; none by default. */
	public String[] getActions() throws TeamRepositoryException {
		// A new empty array on each call; subclasses override to name the actions checked before
		// run.
		return new String[0];
	}

	/** The process areas besides the primary one whose permissions the operation also needs. */
	public IProcessArea[] getSecondaryProcessAreas() throws TeamRepositoryException {
		// No secondary areas by default, so only the primary area's permissions count.
		return new IProcessArea[0];
	}

	/** The action ids the operation performs in a secondary process area; none by default. */
	public String[] getSecondaryActions(IProcessArea target) throws TeamRepositoryException {
		// Asked once for each area getSecondaryProcessAreas returns.
		return new String[0];
	}

	public String[] getReportData() {
		return fReportData;
	}

	/** Values the messages of the operation's report are filled with. */
	public void setReportData(String[] reportData) {
		fReportData = reportData;
	}

	/**
	 * Runs with the behavior configured for the operation in its process area.
	 */
	public abstract IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException;
}
