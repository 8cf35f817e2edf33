/*
 * Stand-in for the repository server's licence service (host code that can't be had). It grants
 * nothing: no licence server can be had, so every operation is refused, and no setting changes that.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;

public class LicenseService implements ILicenseService {

    public void assertLicense(String operationId) throws LicenseNotGrantedException {
        throw new LicenseNotGrantedException("No licence grants " + operationId);
    }

    public void assertLicenseAndAssign(String operationId) throws LicenseNotGrantedException {
        assertLicense(operationId);
    }

    public String[] checkLicenses(String[] operationIds) {
        String[] result = new String[operationIds.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = "No licence grants " + operationIds[i];
        }
        return result;
    }
}
