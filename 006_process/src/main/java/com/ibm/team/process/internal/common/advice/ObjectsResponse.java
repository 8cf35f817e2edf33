package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationReport;

/** Objects given back to a client with the report of the operation that produced them. */
public class ObjectsResponse implements IObjectsResponse {

	/**
	 * Starts as an empty array; getClientObjects returns the stored array itself, not a copy.
	 */
	private Object[] fObjects = new Object[0];
	private IOperationReport fOperationReport;

	public Object[] getClientObjects() {
		return fObjects;
	}

	public void setClientObjects(Object[] objects) {
		fObjects = objects;
	}

	public IOperationReport getOperationReport() {
		return fOperationReport;
	}

	public void setOperationReport(IOperationReport report) {
		fOperationReport = report;
	}
}
