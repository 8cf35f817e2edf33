/*
 * Stand-in for the repository server's DB2 provider (host code that can't be had): the DB2
 * dialect defaults that its subclasses override. Tables go to the default tablespace.
 */
package com.ibm.team.repository.jdbcdriver.internal.db2;

import java.sql.Connection;
import java.sql.SQLException;

import com.ibm.team.repository.service.db.provider.AbstractDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;

public abstract class Db2Provider extends AbstractDbProvider {

    @Override
    protected String getTablespaceForTable(ITable table) {
        return "USERSPACE1";
    }

    public boolean supportsBatchUpdatesWithRowCounts(Connection conn) throws SQLException {
        return true;
    }

    public void collectStatistics(ISchema schema, Connection connection) {
    }

    protected void updateDatabaseConfig(Connection connection, String key, int value) throws SQLException {
    }

    public boolean prepareConnectionForLargeInListValueTempTable(Connection c) throws SQLException {
        return false;
    }

    public String getJDBCDriverFilePath() {
        return null;
    }

    public boolean isRowVersioned(Connection c) throws SQLException {
        return true;
    }
}
