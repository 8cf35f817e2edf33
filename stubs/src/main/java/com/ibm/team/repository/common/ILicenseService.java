/*
 * Stand-in for the repository server's licence service (host code that can't be had). The
 * stand-in never grants a licence: every assertion throws LicenseNotGrantedException.
 */
package com.ibm.team.repository.common;

public interface ILicenseService {

    void assertLicense(String operationId) throws LicenseNotGrantedException;

    void assertLicenseAndAssign(String operationId) throws LicenseNotGrantedException;

    /** One entry per operation id: null when a licence allows it, else why not. */
    String[] checkLicenses(String[] operationIds);
}
