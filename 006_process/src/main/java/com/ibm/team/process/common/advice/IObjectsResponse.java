package com.ibm.team.process.common.advice;

/** Objects an operation gave back to the client, with the report of the operation. */
public interface IObjectsResponse {

	/**
	 * The objects handed back to the client.
	 */
	Object[] getClientObjects();

	void setClientObjects(Object[] objects);

	IOperationReport getOperationReport();

	void setOperationReport(IOperationReport report);
}
