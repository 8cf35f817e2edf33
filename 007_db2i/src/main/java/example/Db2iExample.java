/*
 * Runs each provider job in order on one connection and prints the results, so later steps depend
 * on earlier ones. The schema, the extra index and the rows must exist before the version check,
 * the metadata read, the values and trim queries and the table locking run on them. The static
 * helpers build the minimal schema model objects from plain names and types.
 */
package example;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.jdbcdriver.internal.db2i.Db2iProvider;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.db.provider.IPrimaryKey;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IView;
import com.ibm.team.repository.service.db.provider.InMemoryDb2iServer;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the database layer's part for the DB2 for i provider, on the stand-in DB2 for i server
 * (InMemoryDb2iServer), and prints what each job gives: the location and connection URL of a
 * location string, the DDL of a small schema (then made on the server), the version check in both
 * modes, the catalog's index and key metadata, a values table, the lock-table queries and the trim
 * operator. The schema is the setting db.db2i.schema.name. The provider's hooks that the layer
 * calls are protected, so the example is the provider itself (it overrides nothing).
 * Usage: java -Ddb.db2i.schema.name=NAME example.Db2iExample [location]
 */
public class Db2iExample extends Db2iProvider {

    public static void main(String[] args) throws Exception {
        // The provider's schema name comes from this property, so without it the example stops
        // with exit status 2 before doing any work.
        if (System.getProperty("db.db2i.schema.name") == null) {
            System.err.println("usage: java -Ddb.db2i.schema.name=NAME example.Db2iExample [location]");
            System.exit(2);
        }
        Db2iExample provider = new Db2iExample();
        // With no argument, a built-in location string is used.
        String url = args.length > 0 ? args[0] : "jdbc:as400://db.example;user=db2user;password=secret;errors=full";
        IJDBCLocation location = provider.createLocationFromUrl(url);
        System.out.println("unique location: " + location.getUniqueLocation());
        System.out.println("masked location: " + location.getMaskedLocation());
        // The location must contain //; the connection URL is built from the part from // onward.
        System.out.println("connection URL:  " + provider.getConnectionURL(url.substring(url.indexOf("//"))));

        // ITEMS gets a primary key on its first column, ID; TABLEMAP gets null as its key name and
        // so has no primary key.
        ITable items = table("ITEMS", "ITEMS_PK", column("ID", "BIGINT NOT NULL"), column("NAME", "VARCHAR(64)"));
        ITable map = table("TABLEMAP", null, column("TBL", "VARCHAR(10)"), column("SCH", "VARCHAR(10)"));
        IView names = view("NAMES", "SELECT NAME FROM ITEMS");
        // The schema is named as the provider reports, so the DDL and the created schema both use
        // the configured name.
        ISchema schema = schema(provider.getSingleSchemaName(), List.of(items, map), List.of(names));
        System.out.println("DDL:");
        // Statements are printed per model object: the whole schema first, then the table, its
        // key, the keyless table and the view on their own.
        for (List<String> statements : List.of(provider.generateStatements(schema), provider.generateStatements(items),
                provider.generateStatements(items.getPrimaryKey()), provider.generateStatements(map),
                provider.generateStatements(names))) {
            statements.forEach(s -> System.out.println("  " + s));
        }

        try (Connection c = InMemoryDb2iServer.connect("example")) {
            // The database is prepared before the schema is created on it.
            provider.prepareDbForInitialization(c);
            provider.createSchema(c, schema);
            // Adds a unique index beyond the model so the index metadata below has one to report.
            provider.executeStatement(c, "CREATE UNIQUE INDEX ITEMS_N ON ITEMS (NAME)");
            // TABLEMAP maps table ITEMS to schema REPOS; the metadata call below is given these
            // table and column names to read it.
            provider.executeStatement(c, "INSERT INTO TABLEMAP VALUES ('ITEMS', 'REPOS')");
            // The stored name has spaces on both sides, which the trim query at the end removes.
            provider.executeStatement(c, "INSERT INTO ITEMS VALUES (1, '  padded  ')");

            // Strict mode runs first, then non-strict; a refused version prints the exception's
            // message instead of stopping the run.
            for (boolean strict : new boolean[] { true, false }) {
                try {
                    provider.assertRequiredVersion(c, strict);
                    System.out.println("version " + c.getMetaData().getDatabaseProductVersion()
                            + (strict ? " (strict): " : " (non-strict): ") + "accepted");
                } catch (TeamRepositoryException e) {
                    System.out.println("version" + (strict ? " (strict): " : " (non-strict): ") + e.getMessage());
                }
            }

            Map<String, Map<IndexDescriptor, String>> indexMap = new HashMap<>();
            Map<String, String> keyMap = new HashMap<>();
            // The call fills both maps, which are printed next.
            provider.getIndexDescriptorAndKeyMapForSchema(c, "REPOS", "TABLEMAP", "TBL", "SCH", indexMap, keyMap);
            // Each descriptor tells whether its index is unique and which columns it covers.
            indexMap.forEach((table, indexes) -> indexes.forEach((d, name) -> System.out.println(
                    "index " + table + "." + name + (d.isUnique() ? " unique " : " ") + d.getColumns())));
            System.out.println("primary keys: " + keyMap);

            // Two rows of two values; the second value contains a quote, which the expression must
            // escape for the query to run.
            String values = provider.getValuesTableExpression(List.of(List.of("a", "1"), List.of("it's", "2")));
            // ORDER BY 1 sorts on the first column, so the rows print in a fixed order.
            System.out.println("values table: " + values + "-> " + rows(c, "SELECT * FROM (" + values + ") v ORDER BY 1"));
            System.out.println("lock-table queries: " + Arrays.toString(provider.getLockTableQueries()));
            // Locks the tables on this connection, which closes when the try block ends.
            provider.lockTables(c);
            String trim = "SELECT " + provider.getTrimOperator() + "(NAME) FROM ITEMS";
            System.out.println(trim + " -> " + rows(c, trim));
        }
    }

    /** The first column of each row that the query gives. */
    public static List<String> rows(Connection c, String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            while (rs.next())
                rows.add(rs.getString(1));
        }
        return rows;
    }

    /** The schema model's pieces as the database layer hands them on (also used by the provider's tests). */
    public static IColumn column(String name, String type) {
        return new IColumn() {
            public String getName() { return name; }
            public String getDbType() { return type; }
        };
    }

    /**
     * A null pk means the table has no primary key; otherwise the key always covers the first
     * column, so a keyed table needs at least one column.
     */
    public static ITable table(String name, String pk, IColumn... columns) {
        return new ITable() {
            public String getName() { return name; }
            // List.of gives an unmodifiable list and throws on a null column.
            public List<IColumn> getColumns() { return List.of(columns); }
            public IPrimaryKey getPrimaryKey() {
                // Holds the table, because this inside the key's anonymous class would mean the
                // key itself.
                ITable table = this;
                // Each call builds a new key object.
                return pk == null ? null : new IPrimaryKey() {
                    public String getName() { return pk; }
                    public ITable getTable() { return table; }
                    public List<String> getColumnNames() { return List.of(columns[0].getName()); }
                };
            }
        };
    }

    public static IView view(String name, String query) {
        return new IView() {
            public String getName() { return name; }
            public String getQuery() { return query; }
        };
    }

    /**
     * The lists are passed on as given, not copied.
     */
    public static ISchema schema(String name, List<ITable> tables, List<IView> views) {
        return new ISchema() {
            public String getName() { return name; }
            public List<ITable> getTables() { return tables; }
            public List<IView> getViews() { return views; }
        };
    }
}
