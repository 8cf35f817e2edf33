/*
 * Stand-in for a DB2 for i server (a server that can't be had here): an in-memory H2 database in
 * DB2 mode. It holds the catalog that the DB2 for i provider reads (QSYS2.SYSINDEXES, SYSKEYS and
 * SYSCST as views over H2's own catalog, so that what the provider creates shows in them), the
 * QSYS.QCMDEXC command procedure and the STRIP function, and it passes each statement to H2 without
 * the column CCSID clause that H2 lacks (H2 keeps all text as Unicode). Its connection metadata
 * reports the server's release (7.1, "V7R1M0") and passes the rest on to H2's.
 */
package com.ibm.team.repository.service.db.provider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class InMemoryDb2iServer {

    /** The DB2 for i release that this server reports: 7.1. */
    private static final int MAJOR_VERSION = 7, MINOR_VERSION = 1;

    private static final String[] CATALOG = {
            "CREATE SCHEMA IF NOT EXISTS QSYS2",
            "CREATE VIEW IF NOT EXISTS QSYS2.SYSINDEXES AS SELECT INDEX_NAME, INDEX_SCHEMA, TABLE_NAME, TABLE_SCHEMA,"
                    + " CASE WHEN INDEX_TYPE_NAME = 'UNIQUE INDEX' THEN 'U' ELSE 'D' END AS IS_UNIQUE"
                    + " FROM INFORMATION_SCHEMA.INDEXES WHERE IS_GENERATED = FALSE",
            "CREATE VIEW IF NOT EXISTS QSYS2.SYSKEYS AS SELECT INDEX_NAME, INDEX_SCHEMA, COLUMN_NAME, ORDINAL_POSITION"
                    + " FROM INFORMATION_SCHEMA.INDEX_COLUMNS",
            "CREATE VIEW IF NOT EXISTS QSYS2.SYSCST AS SELECT CONSTRAINT_NAME, CONSTRAINT_SCHEMA, CONSTRAINT_TYPE,"
                    + " TABLE_NAME, TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS",
            "CREATE SCHEMA IF NOT EXISTS QSYS",
            "CREATE ALIAS IF NOT EXISTS QSYS.QCMDEXC FOR \"" + InMemoryDb2iServer.class.getName() + ".qcmdexc\"",
            "CREATE ALIAS IF NOT EXISTS PUBLIC.STRIP FOR \"" + InMemoryDb2iServer.class.getName() + ".strip\"",
            "SET SCHEMA_SEARCH_PATH PUBLIC" };

    private InMemoryDb2iServer() {
    }

    /** Opens a connection to the in-memory database of the given name, making its catalog first. */
    public static Connection connect(String databaseName) throws SQLException {
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + databaseName + ";MODE=DB2;DB_CLOSE_DELAY=-1");
        try (Statement statement = h2.createStatement()) {
            for (String sql : CATALOG) {
                statement.execute(sql);
            }
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    Object result = invoke(h2, method, args);
                    if (result instanceof DatabaseMetaData) {
                        DatabaseMetaData metaData = (DatabaseMetaData) result;
                        return Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
                                new Class<?>[] { DatabaseMetaData.class }, (p, m, a) -> switch (m.getName()) {
                                    case "getDatabaseMajorVersion" -> MAJOR_VERSION;
                                    case "getDatabaseMinorVersion" -> MINOR_VERSION;
                                    case "getDatabaseProductVersion" -> "V" + MAJOR_VERSION + "R" + MINOR_VERSION + "M0";
                                    default -> invoke(metaData, m, a);
                                });
                    }
                    // Unlike DB2 for i, only statements from createStatement lose the CCSID
                    // clause; SQL given to prepareStatement reaches H2 with it.
                    if (result instanceof Statement && method.getName().equals("createStatement")) {
                        Statement statement = (Statement) result;
                        return Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] { Statement.class },
                                (p, m, a) -> {
                                    if (a != null && a.length > 0 && a[0] instanceof String) {
                                        a[0] = ((String) a[0]).replaceAll("(?i) CCSID \\d+", "");
                                    }
                                    return invoke(statement, m, a);
                                });
                    }
                    return result;
                });
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** QSYS.QCMDEXC: runs a CL command of the given length; this server has no jobs to change. */
    public static void qcmdexc(String command, BigDecimal length) {
    }

    /** STRIP: the string without leading and trailing blanks. */
    public static String strip(String value) {
        // Unlike DB2's STRIP, which removes only blanks, strip() also drops tabs and other white
        // space.
        return value == null ? null : value.strip();
    }
}
