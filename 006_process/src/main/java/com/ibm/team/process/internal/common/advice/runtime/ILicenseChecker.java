package com.ibm.team.process.internal.common.advice.runtime;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Asserts that the user holds the license an operation needs. */
public interface ILicenseChecker {

	/**
	 * Returns normally when the license is held; otherwise throws LicenseNotGrantedException.
	 */
	void assertLicense(String operationId, IProgressMonitor monitor) throws LicenseNotGrantedException, TeamRepositoryException;
}
