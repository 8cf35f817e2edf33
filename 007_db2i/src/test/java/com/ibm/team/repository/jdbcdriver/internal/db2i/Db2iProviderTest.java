/*
 * Checks how Db2iProvider turns a JDBC location string and the schema setting into unique, masked
 * and connection URLs, which DDL it emits, which server versions it accepts, and how its catalog
 * queries and helper SQL behave on an in-memory server. Each test builds its own provider. The one
 * test that sets the schema through a system property clears it in a finally block, so the other
 * tests see only the schema they pass as a connection property.
 */
package com.ibm.team.repository.jdbcdriver.internal.db2i;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static example.Db2iExample.column;
import static example.Db2iExample.rows;
import static example.Db2iExample.schema;
import static example.Db2iExample.table;
import static example.Db2iExample.view;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.InMemoryDb2iServer;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

class Db2iProviderTest {

    /**
     * Sets the schema as a connection property on this one provider, so no global state is
     * touched.
     */
    private static Db2iProvider provider(String schema) {
        Db2iProvider provider = new Db2iProvider();
        provider.setConnectionProperty(Db2iProvider.CONFIG_PROPERTY_DB_DB2I_SCHEMA_NAME, schema);
        return provider;
    }

    @Test
    void locationAndConnectionUrlComeFromTheLocationStringAndTheSchemaSetting() throws Exception {
        // The expected strings show the schema upper-cased ("jazz" becomes JAZZ) and placed right
        // after the host.
        System.setProperty("db.db2i.schema.name", "jazz");
        try {
            Db2iProvider provider = new Db2iProvider();
            IJDBCLocation location = provider
                    .createLocationFromUrl("jdbc:as400://db.example;user=db2user;password=secret;errors=full");
            // The unique location keeps only host and schema, dropping user, password and options,
            // while the masked form keeps the options but replaces the password value.
            assertEquals("db2i:/db.example:JAZZ;", location.getUniqueLocation());
            assertEquals("jdbc:as400://db.example:JAZZ;user=db2user;password=xxxxx;errors=full",
                    location.getMaskedLocation());
        } finally {
            System.clearProperty("db.db2i.schema.name");
        }
        // Runs after the property is cleared; getConnectionURL only prefixes "jdbc:as400:" to the
        // given string and adds no schema.
        assertEquals("jdbc:as400://db.example", new Db2iProvider().getConnectionURL("//db.example"));
        assertThrows(TeamRepositoryException.class, () -> provider("x").createLocationFromUrl("db.example"));
    }

    @Test
    void ddlSetsTheSchemaFirstEncodesCharacterColumnsAndUsesNoTablespace() throws Exception {
        Db2iProvider provider = provider("jazz");
        ITable items = table("ITEMS", "ITEMS_PK", column("ID", "BIGINT NOT NULL"), column("NAME", "VARCHAR(64)"),
                column("BODY", "CLOB(1M)"));
        // Every statement list opens with SET SCHEMA so unqualified names land in that schema;
        // creating the schema itself repeats SET SCHEMA once it exists.
        assertEquals(List.of("SET SCHEMA JAZZ", "CREATE SCHEMA JAZZ", "SET SCHEMA JAZZ"),
                provider.generateStatements(schema("JAZZ", List.of(), List.of())));
        // Character types (VARCHAR, CLOB) get CCSID 1208 appended while BIGINT is left as given,
        // and no tablespace clause appears.
        assertEquals(List.of("SET SCHEMA JAZZ",
                "CREATE TABLE ITEMS (ID BIGINT NOT NULL, NAME VARCHAR(64) CCSID 1208, BODY CLOB(1M) CCSID 1208)"),
                provider.generateStatements(items));
        assertEquals(List.of("SET SCHEMA JAZZ", "ALTER TABLE ITEMS ADD CONSTRAINT ITEMS_PK PRIMARY KEY (ID)"),
                provider.generateStatements(items.getPrimaryKey()));
        assertEquals(List.of("SET SCHEMA JAZZ", "CREATE VIEW NAMES AS SELECT NAME FROM ITEMS"),
                provider.generateStatements(view("NAMES", "SELECT NAME FROM ITEMS")));
        // A table name of eleven characters is refused, while the shorter names above pass.
        assertThrows(TeamRepositoryException.class,
                () -> provider.generateStatements(table("ELEVENCHARS", null, column("ID", "BIGINT"))));
    }

    /**
     * Fakes a connection with two dynamic proxies: every Connection method returns the same
     * metadata proxy, which answers the major and minor version numbers and returns
     * "V<major>R<minor>" for any other call, e.g. version(8, 0) gives 8, 0 and "V8R0".
     */
    private static Connection version(int major, int minor) {
        DatabaseMetaData metaData = (DatabaseMetaData) Proxy.newProxyInstance(
                DatabaseMetaData.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
                (p, m, a) -> switch (m.getName()) {
                    case "getDatabaseMajorVersion" -> major;
                    case "getDatabaseMinorVersion" -> minor;
                    default -> "V" + major + "R" + minor;
                });
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] { Connection.class }, (p, m, a) -> metaData);
    }

    @Test
    void versionsOtherThanTheAcceptedOnesAreRefused() throws Exception {
        Db2iProvider provider = provider("jazz");
        // Strict mode accepts 6.1, and non-strict accepts 8.0 although strict refuses it, so
        // non-strict only enforces the 6.1 minimum named in the message below.
        assertDoesNotThrow(() -> provider.assertRequiredVersion(version(6, 1), true));
        assertDoesNotThrow(() -> provider.assertRequiredVersion(version(8, 0), false));
        TeamRepositoryException strict = assertThrows(TeamRepositoryException.class,
                () -> provider.assertRequiredVersion(version(8, 0), true));
        // The message embeds the "V8R0" text that the fake metadata returns for calls other than
        // the two version numbers.
        assertEquals("DB2 for i version V8R0 is not supported.", strict.getMessage());
        TeamRepositoryException nonStrict = assertThrows(TeamRepositoryException.class,
                () -> provider.assertRequiredVersion(version(6, 0), false));
        assertEquals("DB2 for i version V6R0 is not supported: version 6.1 or later is required.",
                nonStrict.getMessage());
        // The in-memory server's own metadata passes both strict and non-strict checks.
        try (Connection h2 = InMemoryDb2iServer.connect("version")) {
            assertDoesNotThrow(() -> provider.assertRequiredVersion(h2, true));
            assertDoesNotThrow(() -> provider.assertRequiredVersion(h2, false));
        }
    }

    @Test
    void catalogQueriesValuesTablesLocksAndTrimRunOnTheServer() throws Exception {
        Db2iProvider provider = provider("jazz");
        ITable items = table("ITEMS", "ITEMS_PK", column("ID", "BIGINT NOT NULL"), column("NAME", "VARCHAR(64)"),
                column("KIND", "CHAR(8)"));
        ITable map = table("TABLEMAP", null, column("TBL", "VARCHAR(10)"), column("SCH", "VARCHAR(10)"));
        try (Connection c = InMemoryDb2iServer.connect("catalog")) {
            provider.prepareDbForInitialization(c);
            provider.createSchema(c, schema("JAZZ", List.of(items, map), List.of()));
            provider.executeStatement(c, "CREATE UNIQUE INDEX ITEMS_N ON ITEMS (NAME, KIND)");
            provider.executeStatement(c, "CREATE INDEX ITEMS_K ON ITEMS (KIND)");
            provider.executeStatement(c, "INSERT INTO TABLEMAP VALUES ('ITEMS', 'REPOS')");
            provider.executeStatement(c, "INSERT INTO ITEMS VALUES (1, '  padded ', 'A')");

            Map<String, Map<IndexDescriptor, String>> indexMap = new HashMap<>();
            Map<String, String> keyMap = new HashMap<>();
            // TABLEMAP maps table names (TBL) to schema names (SCH); only tables mapped to REPOS
            // are reported, so ITEMS yields its primary key name and both indexes, keyed by table
            // name.
            provider.getIndexDescriptorAndKeyMapForSchema(c, "REPOS", "TABLEMAP", "TBL", "SCH", indexMap, keyMap);
            assertEquals(Map.of("ITEMS", "ITEMS_PK"), keyMap);
            Map<String, String> indexes = new HashMap<>();
            // Flattens each descriptor to "unique columns" so the map can be compared; columns
            // keep their index order, NAME before KIND.
            indexMap.get("ITEMS").forEach((d, name) -> indexes.put(name, d.isUnique() + " " + d.getColumns()));
            assertEquals(Map.of("ITEMS_N", "true [NAME, KIND]", "ITEMS_K", "false [KIND]"), indexes);

            indexMap.clear();
            // No TABLEMAP row names OTHER, so nothing is added to the cleared map.
            provider.getIndexDescriptorAndKeyMapForSchema(c, "OTHER", "TABLEMAP", "TBL", "SCH", indexMap, keyMap);
            assertTrue(indexMap.isEmpty());

            // The values table built from two rows is queried as a derived table; its sorted first
            // column gives "a" and "it's", so the embedded quote survives.
            assertEquals(List.of("a", "it's"), rows(c, "SELECT * FROM ("
                    + provider.getValuesTableExpression(List.of(List.of("a", "1"), List.of("it's", "2"))) + ") v ORDER BY 1"));
            provider.lockTables(c);
            // The trim operator removes leading and trailing blanks: "  padded " becomes "padded".
            assertEquals(List.of("padded"), rows(c, "SELECT " + provider.getTrimOperator() + "(NAME) FROM ITEMS"));

            provider.executeStatement(c, "CREATE SCHEMA OTHERS");
            // Autocommit is off before the DROP; the checks show executeStatement leaves that
            // setting as it was, yet the drop still takes effect.
            c.setAutoCommit(false);
            provider.executeStatement(c, "DROP SCHEMA OTHERS");
            assertFalse(c.getAutoCommit());
            assertEquals(List.of(), rows(c, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'OTHERS'"));
        }
    }
}
