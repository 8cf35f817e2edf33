/*
 * Stand-in for the repository server's database layer (host code that can't be had): the base of
 * the database providers. It generates the DDL of a schema from the provider's dialect hooks, runs
 * statements on a JDBC connection, checks versions, and holds the provider's configuration, read
 * from the system properties unless set on the provider.
 */
package com.ibm.team.repository.service.db.provider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractDbProvider {

    /** The names of the tables and views that a component contributed to a schema. */
    public static class SchemaNameData {
        public final String schemaName;
        public final List<LogicalAndPhysicalName> tableNames = new ArrayList<LogicalAndPhysicalName>();

        public SchemaNameData(String schemaName) {
            this.schemaName = schemaName;
        }
    }

    /** A table or view name as the component knows it and as the database holds it. */
    public static class LogicalAndPhysicalName {
        public final String logicalName;
        public final String physicalName;
        public final String type;

        public LogicalAndPhysicalName(String logicalName, String physicalName, String type) {
            this.logicalName = logicalName;
            this.physicalName = physicalName;
            this.type = type;
        }
    }

    private final Properties connectionProperties = new Properties();

    protected abstract String getDriverClassname();

    protected abstract IJDBCLocation createLocationFromUrl(String location) throws TeamRepositoryException;

    public abstract void assertRequiredVersion(Connection connection) throws TeamRepositoryException, SQLException;

    /**
     * Creates and runs, in order, the statements of the schema (unless all go to the single schema
     * made at initialization), its tables, keys and views.
     */
    public void createSchema(Connection connection, ISchema schema) throws TeamRepositoryException {
        List<String> statements = new ArrayList<String>();
        if (!useSingleSchema()) {
            statements.addAll(generateStatements(schema));
        }
        for (ITable table : schema.getTables()) {
            statements.addAll(generateStatements(table));
            if (table.getPrimaryKey() != null) {
                statements.addAll(generateStatements(table.getPrimaryKey()));
            }
        }
        for (IView view : schema.getViews()) {
            statements.addAll(generateStatements(view));
        }
        try {
            for (String statement : statements) {
                executeStatement(connection, statement);
            }
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public boolean useSingleSchema() {
        return false;
    }

    public void prepareDbForInitialization(Connection connection) throws TeamRepositoryException {
        assertUTF8Encoding(connection);
        assertCaseSensitivity(connection);
        validateDatabasePageSize(connection);
    }

    protected void executeStatement(Connection connection, String sql) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            statement.execute(sql);
        } finally {
            statement.close();
        }
    }

    protected List<String> generateStatements(ISchema schema) throws TeamRepositoryException {
        return generateSchemaCreateStatements(schema);
    }

    protected List<String> generateSchemaCreateStatements(ISchema schema) {
        List<String> result = new ArrayList<String>();
        result.add("CREATE SCHEMA " + schema.getName());
        return result;
    }

    protected List<String> generateStatements(ITable table) throws TeamRepositoryException {
        if (table.getName().length() > getMaxTableNameLength()) {
            throw new TeamRepositoryException("Table name " + table.getName() + " is longer than "
                    + getMaxTableNameLength() + " characters");
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getName()).append(" (");
        List<IColumn> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            IColumn column = columns.get(i);
            sql.append(i == 0 ? "" : ", ").append(column.getName()).append(' ').append(column.getDbType());
            String encoding = requiresColumnEncoding() ? getColumnEncodingToAppend(column) : null;
            if (encoding != null) {
                sql.append(' ').append(encoding);
            }
        }
        sql.append(')');
        String tablespace = supportsTablespaces() ? getTablespaceForTable(table) : null;
        if (tablespace != null) {
            sql.append(" IN ").append(tablespace);
        }
        List<String> result = new ArrayList<String>();
        result.add(sql.toString());
        return result;
    }

    protected List<String> generateStatements(IView view) {
        List<String> result = new ArrayList<String>();
        result.add("CREATE VIEW " + view.getName() + " AS " + view.getQuery());
        return result;
    }

    protected List<String> generateStatements(IPrimaryKey key) {
        List<String> result = new ArrayList<String>();
        result.add("ALTER TABLE " + key.getTable().getName() + " ADD CONSTRAINT " + key.getName() + " PRIMARY KEY ("
                + String.join(", ", key.getColumnNames()) + ")");
        return result;
    }

    protected String getTablespaceForTable(ITable table) {
        return null;
    }

    protected boolean supportsTablespaces() {
        return true;
    }

    protected boolean requiresColumnEncoding() {
        return false;
    }

    protected String getColumnEncodingToAppend(IColumn column) {
        return null;
    }

    public int getMaxTableNameLength() {
        return 128;
    }

    protected void assertUTF8Encoding(Connection connection) throws TeamRepositoryException {
    }

    protected void assertCaseSensitivity(Connection connection) throws TeamRepositoryException {
    }

    protected void validateDatabasePageSize(Connection connection) throws TeamRepositoryException {
    }

    protected String getStringConfigProperty(String key) {
        return connectionProperties.getProperty(key, System.getProperty(key));
    }

    public void setConnectionProperty(String key, String value) {
        connectionProperties.setProperty(key, value);
    }

    public boolean isConnectionAffectedByServiceProperties(String serviceClassName) {
        return false;
    }

    /** Runs the provider's lock-table queries on the connection, in order. */
    public void lockTables(Connection connection) throws SQLException {
        for (String query : getLockTableQueries()) {
            executeStatement(connection, query);
        }
    }

    public String[] getLockTableQueries() {
        return new String[0];
    }

    public String getTrimOperator() {
        return "TRIM";
    }

    /** A string value as an SQL character literal. */
    protected String convertInputStringData(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    protected void logDebugJDBCDriverVersionMessage(Connection connection) throws SQLException {
        System.err.println("JDBC driver " + connection.getMetaData().getDriverName() + " "
                + connection.getMetaData().getDriverVersion());
    }
}
