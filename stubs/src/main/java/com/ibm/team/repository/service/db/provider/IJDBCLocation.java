/*
 * Stand-in for the repository server's database layer (host code that can't be had): a parsed database location.
 */
package com.ibm.team.repository.service.db.provider;

public interface IJDBCLocation {

    /** The location that identifies the database, with the templates' values filled in. */
    String getUniqueLocation();

    /** The location as it may be shown, the password masked. */
    String getMaskedLocation();
}
