package com.ibm.team.process.common.advice;

/** Objects an operation gave back to the client, with the report of the operation. */
public interface IObjectsResponse {

	Object[] getObjects();

	void setObjects(Object[] objects);

	IOperationReport getOperationReport();

	void setOperationReport(IOperationReport report);
}
