/*
 * Stand-in for the repository server's installed server licence (host code that can't be had).
 */
package com.ibm.team.repository.common;

import java.util.Date;

public interface IServerLicenseType {

    /** When the licence ends, or null when it does not. */
    Date getExpirationTime();
}
