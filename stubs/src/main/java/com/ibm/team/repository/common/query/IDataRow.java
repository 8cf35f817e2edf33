/*
 * Stand-in for the repository server's query API (host code that can't be had).
 */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.UUID;

public interface IDataRow {

    Object getValue(int column);

    String getString(int column);

    UUID getUUID(int column);

    boolean getBoolean(int column);
}
