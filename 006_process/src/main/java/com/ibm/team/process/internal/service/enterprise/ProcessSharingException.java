package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.process.internal.common.enterprise.RemoteEnterpriseProcessConstants;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * This is a class to represent process sharing exception codes used with enterprise process sharing web methods.
 *
 */
public class ProcessSharingException extends TeamRepositoryException {

	private static final long serialVersionUID = -7712426130774116958L;
	private int fStatusCode;

	/**
	 * The code doubles as the message, e.g. 518 gives "518".
	 */
	public ProcessSharingException(int code) {
		this(code, Integer.toString(code));
	}

	public ProcessSharingException(int code, String msg) {
		super(msg);
		// Only codes in EXPECTED_ERRORS are accepted; any other code throws
		// IllegalArgumentException from the constructor itself.
		boolean inSet = RemoteEnterpriseProcessConstants.EXPECTED_ERRORS.contains(code);
		if (!inSet) {
			throw new IllegalArgumentException("Unexpected process sharing exception code"); //$NON-NLS-1$
		}
		setStatusCode(code);
	}

	/**
	 * Use this method to set the status code in this process exception.
	 *
	 * @param statusCode the status code to associate with this exception
	 */
	public void setStatusCode(int statusCode) {
		fStatusCode = statusCode;
	}

	/**
	 * Use this method to get the status code in this process exception.
	 */
	public int getStatusCode() {
		return fStatusCode;
	}

}
