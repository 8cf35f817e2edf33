/*
 * Stand-in for the repository server's licence administration (host code that can't be had): no
 * licence server can be had, so no server licence is installed, and nothing installs one.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.LicenseNotGrantedException;

public class LicenseAdminService implements ILicenseAdminService {

    public IServerLicenseType getServerLicenseType() throws LicenseNotGrantedException {
        throw new LicenseNotGrantedException("No server licence is installed");
    }
}
