/*
 * Adapts the inherited DB2 provider to DB2 for IBM i by overriding driver, URL, version checks,
 * DDL generation and catalog queries. The core shared state is the upper-cased single schema name.
 * It is read lazily from configuration or set through setConnectionProperty, and every generated
 * DDL list is prefixed with a SET SCHEMA for it. Initialization creates and selects that schema,
 * and schema drops get special job and autocommit handling. Index and primary-key metadata is read
 * from the QSYS2 catalog views and grouped into caller-supplied maps. Many tablespace,
 * encoding-check and statistics hooks are overridden to do nothing or to return false.
 */
package com.ibm.team.repository.jdbcdriver.internal.db2i;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jdbcdriver.internal.db2.Db2Provider;
import com.ibm.team.repository.service.db.provider.AbstractDbProvider;
import com.ibm.team.repository.service.db.provider.BasicJDBCLocation;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.db.provider.IPrimaryKey;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IView;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Works with one schema per repository (useSingleSchema is true), so most overrides route DDL and
 * catalog lookups through getSingleSchemaName.
 */
public class Db2iProvider extends Db2Provider {
    /**
     * The unique and masked templates carry a ${dB2iSchemaName} placeholder that this parsing
     * template lacks; the masked form replaces the password with xxxxx.
     */
    private static final String PARSE_STRING_TEMPLATE = "${0}//${address};${1}password=${password};${2}";
    private static final String JDBC_STRING_TEMPLATE = null;
    private static final String UNIQUE_STRING_TEMPLATE = "db2i:/${address}:${dB2iSchemaName};";
    private static final String MASKED_STRING_TEMPLATE = "${0}//${address}:${dB2iSchemaName};${1}password=xxxxx;${2}";
    /**
     * Column type prefixes that getColumnEncodingToAppend tests, case-insensitively, to decide
     * whether CCSID_1208 is appended.
     */
    final static String CHAR = "CHAR";
    final static String VARCHAR = "VARCHAR";
    final static String DB2I_CLOB = "CLOB";
    final static String CCSID_1208 = "CCSID 1208";
    private final static String DB2I_JDBC_PROPERTY_NAME= "DB2I_JDBC";
    final static String CONFIG_PROPERTY_DB_DB2I_SCHEMA_NAME= "db.db2i.schema.name";
    /**
     * Filled lazily under a lock on this provider by getSingleSchemaName, or overwritten by
     * setConnectionProperty; always stored upper-cased.
     */
    private String singleSchemaName = null;	// Cached schema name
    
    /**
     * Padded with spaces so it can be appended directly after FROM in
     * getIndividualValuesExpression without extra separators.
     */
    private static final String SYSDUMMY1 = " sysibm.sysdummy1 ";
    
    /**
     * Lower bound for the non-strict version check: anything at or above 6.1 passes.
     */
    private static final int BASE_MAJOR_VERSION = 6;
    private static final int BASE_MINOR_VERSION = 1;
    
    /**
     * Paired by index with strictMinors, so the strict check accepts exactly the versions 6.1 and
     * 7.1 and nothing else.
     */
    int[] strictMajors = new int[] {6, 7};
    int[] strictMinors = new int[] {1, 1};
    
    /**
     * Non-static so that getDB2iSchemaName can reach the enclosing provider's cached schema name;
     * createLocationFromUrl builds it with this class's templates.
     */
    public class ICLocation extends BasicJDBCLocation {

        public ICLocation() {
        }
        
        public ICLocation(String locationString, String parsingTemplate, String jdbcStringTemplate, 
                          String uniqueLocationTemplate, String maskedLocationTemplate) throws TeamRepositoryException {
            super(locationString, parsingTemplate, jdbcStringTemplate, uniqueLocationTemplate, maskedLocationTemplate);
        }
        
        public String getDB2iSchemaName() {
        			return Db2iProvider.this.getSingleSchemaName();
        }
    }
    
    @Override
    protected String getDriverClassname() {
        return "com.ibm.as400.access.AS400JDBCDriver";
    }

    /**
     * Prefixes the location with the AS/400 JDBC scheme; for example "myhost/lib" becomes
     * "jdbc:as400:myhost/lib".
     */
    public String getConnectionURL(String location) {
    	return String.format("jdbc:as400:%s", location);
    }

    /**
     * Runs the inherited preparation first, then creates the configured schema and makes it the
     * current one, so later unqualified DDL lands there; SQL failures are wrapped in
     * TeamRepositoryException.
     */
    public void prepareDbForInitialization(Connection connection) throws TeamRepositoryException
    {
    	super.prepareDbForInitialization(connection);
        try {
            String singleSchemaNameString = getSingleSchemaName();
            String statement = String.format("CREATE SCHEMA %s",singleSchemaNameString );
            executeStatement(connection, statement);
            
            statement = String.format("SET SCHEMA %s", singleSchemaNameString);
            executeStatement(connection, statement);
            return;
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    
    /**
     * Before any statement starting with "DROP SCHEMA", a job-change command is sent through
     * QSYS.QCMDEXC. That nested call does not itself start with DROP SCHEMA, so the recursion
     * stops after one level.
     */
    protected void executeStatement(Connection connection, String sql) throws SQLException{
    	boolean switchAutoCommit=false;
		if(sql.startsWith("DROP SCHEMA")) {
			String chgReply = "call QSYS.QCMDEXC('CHGJOB INQMSGRPY(*DFT)      ' , 0000000023.00000)";
			executeStatement(connection, chgReply);
			// If the connection is transactional, pending work is committed and autocommit is
			// turned on for the drop alone; the flag lets the code afterwards commit and put the
			// connection back into manual-commit mode.
			if (!connection.getAutoCommit()) {
				connection.commit();
				connection.setAutoCommit(true);
				switchAutoCommit=true;
			}
		}
    	super.executeStatement(connection, sql);
    	if(switchAutoCommit) {
    		connection.commit();
    		connection.setAutoCommit(false);
    	}
    }
   	
   	/**
   	 * Views whose names start with SYS are kept; every other view in the schema may be dropped.
   	 */
   	protected boolean shouldDropView(String schema, String view) {
   		return !view.startsWith("SYS");
    }
    
    protected boolean supportsDeadlockMonitor(Connection connection) {
		return false;
	}

     protected boolean shouldCreateNewDataTablespace(Connection txConnection) throws TeamRepositoryException {
		return false;
	}

    @Override
    protected List<String> generateStatements(ISchema schema) throws TeamRepositoryException{
        List<String> allStatements=new ArrayList<String>();
    	allStatements.add(String.format("SET SCHEMA %s",  getSingleSchemaName()));	
		allStatements.addAll(super.generateStatements( schema));
		return allStatements;
  	}
    
    /**
     * Unlike the other generators, this one appends SET SCHEMA using the name of the passed schema
     * object rather than the configured single schema name.
     */
    protected List<String> generateSchemaCreateStatements(ISchema schema) { 
        List<String> results = super.generateSchemaCreateStatements(schema);
        results.add(String.format("SET SCHEMA %s", schema.getName()));
        return results;
    }     
    
	@Override
	protected String getTablespaceForTable(ITable table) {
		return null;
	}
	
	/**
	 * Both name limits are ten characters; the physical names in
	 * INCORRECT_CONTRIBUTED_SCHEMA_NAME_DATA, such as CMMNSNPSHT, fit that width.
	 */
	public int getMaxSchemaNameLength() {
		return 10;
	}
	
	public int getMaxTableNameLength() {
		return 10;
	}

    /**
     * Locking on this makes concurrent first callers read the configuration once; the value is
     * upper-cased so that, for example, "jazz" becomes "JAZZ" and matches catalog names compared
     * in later queries.
     */
    public String getSingleSchemaName(){
        synchronized(this){
            if (singleSchemaName == null){
            	this.singleSchemaName = getStringConfigProperty(CONFIG_PROPERTY_DB_DB2I_SCHEMA_NAME).toUpperCase();
            }
        }
    	return singleSchemaName;
    }
    @Override
    public boolean useSingleSchema(){
    	return true;
    }
    
    @Override
    public boolean supportsBatchUpdatesWithRowCounts(Connection conn) throws SQLException {
        return false;
    }
	    
	@Override
    public void collectStatistics(ISchema schema, Connection connection) {
    	
    }
    
    /**
     * Chooses between the exact-list check and the at-least-6.1 check; for example 7.2 fails
     * strict but passes non-strict, while 6.0 fails both.
     */
    public void assertRequiredVersion(Connection connection, boolean strict) throws TeamRepositoryException, SQLException{
    	if (strict)
    		assertRequiredVersion(connection);
    	else
    		assertAtLeastVersionBaseMajor_BaseMinor(connection);
    }
   
	@Override
    public void assertRequiredVersion(Connection connection) throws TeamRepositoryException, SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        int majorVersion = metaData.getDatabaseMajorVersion();
        int minorVersion = metaData.getDatabaseMinorVersion();

        // Compares major and minor together against each pair, so 6.1 and 7.1 pass while 7.0 or
        // 6.2 fall through to the exception.
        for (int i = 0; i < strictMajors.length; i++) {

        	if(majorVersion == strictMajors[i] && minorVersion == strictMinors[i]){
        		return;
        	}
        }
        boolean strict = true;
        String illegalVersionMessage = getIllegalVersionsMessage(metaData,  strict);
        throw new TeamRepositoryException(illegalVersionMessage);
    }
	
	//
	// Accepts any version at or above BASE_MAJOR_VERSION.BASE_MINOR_VERSION.
	//
    private void assertAtLeastVersionBaseMajor_BaseMinor(Connection connection)
			throws SQLException, TeamRepositoryException {

        DatabaseMetaData metaData = connection.getMetaData();
        int majorVersion = metaData.getDatabaseMajorVersion();
        int minorVersion = metaData.getDatabaseMinorVersion();

        // Any newer major passes regardless of minor, so 7.0 is accepted; with major 6 the minor
        // must be at least 1, and majors below 6 always fail.
        if(majorVersion > BASE_MAJOR_VERSION) return;
        if(majorVersion == BASE_MAJOR_VERSION && minorVersion >= BASE_MINOR_VERSION) return;
      
		boolean strict = false;
        String illegalVersionMessage = getIllegalVersionsMessage(metaData,  strict);
        throw new TeamRepositoryException(illegalVersionMessage);
	}

	/**
	 * Builds a localized message containing the product version string; the non-strict form also
	 * binds the 6 and 1 base numbers so the message can state the minimum.
	 */
	private String getIllegalVersionsMessage(DatabaseMetaData metaData, boolean strict) throws SQLException {
		String productVersion = metaData.getDatabaseProductVersion();
		String message;
		if(strict) {
			String pattern = Messages.getString("DB2iProvider.VersionNotSupported");
			message = (NLS.bind(pattern, productVersion));
		} else {
			String pattern = Messages.getString("DB2iProvider.VersionNotSupportedNonStrict");
			message = (NLS.bind(pattern, productVersion, BASE_MAJOR_VERSION, BASE_MINOR_VERSION));
		}
		return message;
	}
    
    /**
     * Only logs the driver version; no driver version is rejected here.
     */
    protected void assertRequiredJDBCDriverVersion(Connection c) throws TeamRepositoryException, SQLException {
        logDebugJDBCDriverVersionMessage(c);
    }
    
    @Override
    protected boolean requiresColumnEncoding() {
    	return true;
    }
    
	/**
	 * Upper-cases the declared type before the prefix tests, so "varchar(256)" or "Clob(1M)" get
	 * CCSID 1208 appended while "BIGINT" gets null and no encoding clause.
	 */
	@Override
	protected String getColumnEncodingToAppend(IColumn aCol) {
		String colDbType = aCol.getDbType().toUpperCase();
		if (colDbType.startsWith(VARCHAR) || colDbType.startsWith(DB2I_CLOB) || colDbType.startsWith(CHAR)) {
			return CCSID_1208 ;
		} else {
			return null;
		}
	}

	@Override
	protected void assertUTF8Encoding(Connection connection) throws TeamRepositoryException {
	
	}
	
	@Override
	protected void updateDatabaseConfig(Connection connection, String key, int value) throws SQLException {

	}
	
    @Override
    protected IJDBCLocation createLocationFromUrl(String location) throws TeamRepositoryException {
        return new ICLocation(location, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
    }
    
    protected void assertCaseSensitivity(Connection connection) throws TeamRepositoryException {
    	
    }

    @Override
    protected void validateDatabasePageSize(Connection connection) throws TeamRepositoryException {
    	
    }
    
	/**
	 * Returns a fresh empty Properties object on every call, so no extra connection properties are
	 * supplied.
	 */
	public Properties dbConnectionProperties() {
		Properties dbConnectionProps = new Properties();
		return dbConnectionProps;
	}
	
	protected boolean supportsTablespaces() {
		return false;
	}

	protected boolean supportsTempTablespaces() {
		return false;
	}
	
	@Override
	public boolean prepareConnectionForLargeInListValueTempTable(Connection c) throws SQLException {
		//get "isReadOnly" connection value as it will change to false for a short time.
		boolean isReadOnlyFlag = c.isReadOnly(); 
		if (isReadOnlyFlag) {
			c.commit();
			c.setReadOnly(false);
		}
		return isReadOnlyFlag;
	}
	
	/**
	 * Restores read-only only when it was set before, committing first; with false it leaves the
	 * connection untouched.
	 */
	public void resetConnectionForLargeInListValueTempTable(Connection c, boolean isReadOnlyFlag ) throws SQLException {
		if (isReadOnlyFlag) { //set back to readonly if it was readonly before
			c.commit();	
			c.setReadOnly(isReadOnlyFlag); //set back to readonly if it was readonly before
		}		
	}
	@Override
	public String[] getLockTableQueries() {
		return new String[] {};
	}

    @Override
    protected List<String> generateStatements( IPrimaryKey key){
        List<String> allStatements=new ArrayList<String>();
    	allStatements.add(String.format("SET SCHEMA %s",  getSingleSchemaName()));	
		allStatements.addAll(super.generateStatements( key));
		return allStatements;
  	}

	@Override
	protected List<String> generateStatements(ITable table) throws TeamRepositoryException{
		List<String> allStatements=new ArrayList<String>();
    	allStatements.add(String.format("SET SCHEMA %s",  getSingleSchemaName()));	
		allStatements.addAll(super.generateStatements( table));
		return allStatements;
  	}
	
	@Override
	protected List<String> generateStatements(IView view) {
		List<String> allStatements=new ArrayList<String>();
    	allStatements.add(String.format("SET SCHEMA %s",  getSingleSchemaName()));	
		allStatements.addAll(super.generateStatements( view));
		return allStatements;
  	}
	
	@Override
	public String getJDBCDriverFilePath(){
		// Reads the driver location from the DB2I_JDBC system property; when it is not set this
		// returns null.
		return System.getProperty(DB2I_JDBC_PROPERTY_NAME);
	}
	
    /**
     * Fills indexMap with table name → (index descriptor → index name) and keyMap with table name
     * → primary-key constraint name. It restricts both lookups to tables listed in the given
     * table-map table and living in the single schema.
     */
    public void getIndexDescriptorAndKeyMapForSchema(Connection c,
            String schemaName, String jazzTableMapTable, String tableMapTableNameCol,
            String tableMapSchemaNameCol,
			Map<String, Map<IndexDescriptor, String>> indexMap,
			Map<String, String> keyMap) throws SQLException {
        
        StringBuilder q = new StringBuilder();
        q.append("select idx.INDEX_NAME, idx.TABLE_NAME, idx.IS_UNIQUE, idxcol.COLUMN_NAME from ");
        q.append("QSYS2.SYSINDEXES idx join QSYS2.SYSKEYS idxcol on idx.INDEX_NAME = idxcol.INDEX_NAME and ");
        q.append("idx.INDEX_SCHEMA = idxcol.INDEX_SCHEMA join ");
        q.append(jazzTableMapTable);
        q.append(" jtm on idx.TABLE_NAME = jtm.");
        q.append(tableMapTableNameCol);
        // The first parameter is always the single schema name; the table-map schema filter and
        // its second parameter are added only when schemaName is non-null.
        q.append(" where idx.INDEX_SCHEMA = idx.TABLE_SCHEMA and idx.INDEX_SCHEMA = ? ");
        if (schemaName != null) {
            q.append("and jtm.");
            q.append(tableMapSchemaNameCol);
            q.append(" = ? ");
        }
        // Ordering by table, index and column position keeps each index's rows contiguous and in
        // key order, which the grouping loop below depends on.
        q.append("order by idx.TABLE_NAME, idx.INDEX_NAME, idxcol.ORDINAL_POSITION asc");
        
        String singleSchemaNameString = getSingleSchemaName();
        PreparedStatement ps = c.prepareStatement(q.toString());
        try {
            ps.setString(1,  singleSchemaNameString);
            if (schemaName != null) {
                ps.setString(2, schemaName);
            }
            ResultSet rs = ps.executeQuery();
            try {
                String curTableName = null;
                HashMap<IndexDescriptor, String> indices = null;
                String curIndexName = null;
                IndexDescriptor curIndexDescriptor = null;
                // For rows (I1,T1,U,A), (I1,T1,U,B), (I2,T1,D,C) and (I3,T2,U,D) the result is T1
                // → {I1[A,B], I2[C]} and T2 → {I3[D]}; a descriptor is stored only once the next
                // index starts, after all its columns are added.
                while (rs.next()) {
                    String indName = rs.getString(1);
                    String tabName =  rs.getString(2);
                    String uniqueRule = rs.getString(3);
                    boolean isUnique;
                    // IS_UNIQUE must be U (unique) or D (non-unique); any other value aborts the
                    // scan with IllegalArgumentException.
                    if (uniqueRule.equals("U")) {       //$NON-NLS-1$
                        isUnique = true;
                    } else if (uniqueRule.equals("D")) //$NON-NLS-1$
                    {
                        isUnique = false;
                    } else {
                        throw new IllegalArgumentException("Unknown unique rule " + uniqueRule);
                    }
                    String colName = rs.getString(4);
                   
                    // The finished index is stored before the table check below, so when an index
                    // and its table change on the same row the old index still goes into the
                    // previous table's map.
                    if (!indName.equals(curIndexName)) {
                        if (curIndexName != null) {
                            indices.put(curIndexDescriptor, curIndexName);
                        }
                        curIndexName = indName;
                        curIndexDescriptor = new IndexDescriptor();
                        curIndexDescriptor.setName(indName);
                        curIndexDescriptor.setUnique(isUnique);
                    }

                    if (!tabName.equals(curTableName)) {
                        if (curTableName != null) {
                            indexMap.put(curTableName, indices);
                        }
                        curTableName = tabName;
                        indices = new HashMap<IndexDescriptor, String>();
                    }
                    
                    curIndexDescriptor.getColumns().add(colName);
                }
                // Flushes the last index and table after the loop; with no rows nothing is added
                // to indexMap.
                if (curIndexName != null) {
                    indices.put(curIndexDescriptor, curIndexName);
                    indexMap.put(curTableName, indices);
                }
                // Both objects are nulled after closing so the finally blocks do not close them
                // twice; the same statement variable is then reused for the primary-key query.
                rs.close();
                rs = null;
                ps.close();
                ps = null;
                
                // Reuses the builder for a query against QSYS2.SYSCST for PRIMARY KEY constraints,
                // with the same schema and optional table-map filtering as the index query.
                q.setLength(0);
                q.append("select c.CONSTRAINT_NAME, c.TABLE_NAME from QSYS2.SYSCST c " +
                		"join ");
                q.append(jazzTableMapTable);
                q.append(" jtm on c.TABLE_NAME = jtm.");
                q.append(tableMapTableNameCol);
                q.append(" where c.CONSTRAINT_TYPE = 'PRIMARY KEY' and ");
                q.append("c.CONSTRAINT_SCHEMA = c.TABLE_SCHEMA and c.CONSTRAINT_SCHEMA = ?");

                if (schemaName != null) {
                    q.append(" and jtm.");
                    q.append(tableMapSchemaNameCol);
                    q.append(" = ?");
                }
                
                ps = c.prepareStatement(q.toString());
                ps.setString(1, singleSchemaNameString);
                if (schemaName != null) {
                    ps.setString(2, schemaName);
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    String pkName = rs.getString(1);
                    String tbName =  rs.getString(2);
                    // One entry per table; if a table returned several rows, the later constraint
                    // name would replace the earlier one in keyMap.
                    keyMap.put(tbName, pkName);
                }
                rs.close();
                rs = null;
            }
            finally {
                // Close failures during cleanup are swallowed so they cannot hide an exception
                // already in flight from the query code.
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                    }
                }
            }
            ps.close();
            ps = null;
        }
        finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }
    }
    
    protected void reorgTable(IColumn column, Connection connection) throws TeamRepositoryException {
    	// do nothing
    }

	/**
	 * Each row holds an object type (TABLE or VIEW), a logical name and a ten-character physical
	 * name, which getIncorrectContributedSchemaNameData turns into name-mapping records.
	 */
	private static final String [] [] INCORRECT_CONTRIBUTED_SCHEMA_NAME_DATA = new String []  [] {
		{"TABLE", "TIME",						"CMMNSNPSHT"},
		{"TABLE", "CONTRIBUTOR",				"CMMNSNPSH0"},
		{"TABLE", "PROJECT_AREA",				"CMMNSNPSH1"},
		{"TABLE", "TEAM_AREA",					"CMMNSNPSH2"},
		{"TABLE", "ITERATION",					"CMMNSNPSH3"},
		{"TABLE", "SNAPSHOT",					"CMMNSNPSH5"},
		{"TABLE", "TABLE",						"CMMNSNPSH6"},
		{"TABLE", "DEV_LINE",					"CMMNSNPSH7"},
		{"VIEW",  "SMPL_ITER",					"CMMNSNPSH4"},
		
		{"TABLE", "TEAM_CAPACITY",				"PTSNPSHTTM"},
		
		{"TABLE", "BUILDTYPE",					"BLDSNPSHTB"},
		{"TABLE", "BUILD_ENGINE",				"BLDSNPSHT0"},
		{"TABLE", "BUILD_RESULTS",				"BLDSNPSHT1"},
		{"TABLE", "CMP_RESULTS",				"BLDSNPSHTC"},
		{"TABLE", "JUNT_RSULTS",				"BLDSNPSHTJ"},
		{"TABLE", "JUNIT_EVENTS",				"BLDSNPSHT2"},
		{"VIEW",  "JUNIT_CNT",					"BLDSNPSHT4"},
		
		{"TABLE", "ITEMTYPE",					"RPSTRSNPSH"},
		{"TABLE", "SCALAR",						"RPSTRSNPS1"},  
		{"TABLE", "RANGE",						"RPSTRSNPS2"},
		{"TABLE", "INTEGRAL_RANGE",				"RPSTRSNPS3"}, 
		{"VIEW",  "LATEST",						"RPSTRSNPS0"},
		
		{"TABLE", "STREAM",						"SCMSNPSHTS"},
		{"TABLE", "COMPONENT",					"SCMSNPSHTC"},
		{"TABLE", "CHANGE",						"SCMSNPSHT0"},
		{"TABLE", "TOTALS",						"SCMSNPSHTT"},
	
		{"TABLE", "CATEGORY",					"WRKTMSSNPS"},   
		{"TABLE", "STATE",						"WRKTMSSNP0"},       
		{"TABLE", "TYPE",						"WRKTMSSNP1"},        
		{"TABLE", "PRIORITY",					"WRKTMSSNP2"}, 
		{"TABLE", "SEVERITY",					"WRKTMSSNP3"}, 
		{"TABLE", "WORKITEM_CHNGS",				"WRKTMSSNP4"},    
		{"TABLE", "WORKITEM_STATES",			"WRKTMSSNP5"},    
		
		{"TABLE", "WC_INT_EXT",					"WRKTMSSNP9"},    
		{"TABLE", "WC_BOOL_EXT",				"WRKTMSSN10"},          	
		{"TABLE", "WC_LONG_EXT",				"WRKTMSSN11"},            	
		{"TABLE", "WC_DOUBLE_EXT",				"WRKTMSSN12"},          	
		{"TABLE", "WC_FLOAT_EXT",				"WRKTMSSN13"},                	
		{"TABLE", "WC_TIMESTAMP_EXT",			"WRKTMSSN14"},                
		{"TABLE", "WC_STRING_EXT",				"WRKTMSSN15"},                
		{"TABLE", "WC_BIGDECIMAL_EXT",			"WRKTMSSN16"},             	
		{"TABLE", "WC_MEDIUM_STRING_EXT",		"WRKTMSSN17"},          	
		{"TABLE", "WC_LARGE_STRING_EXT",		"WRKTMSSN18"},         	
		
		{"TABLE", "WORKITEMS",					"WRKTMSSN49"},    
		{"VIEW",  "NEW_WI_COUNT",				"WRKTMSSNP6"},  
		{"VIEW",  "WORKITEM_CHNGS_TO",			"WRKTMSSNP7"},    
		{"VIEW",  "WORKITEM_CHNGS_FROM",		"WRKTMSSNP8"},    
		
		{"VIEW", "WC_INT_EXT_TO",				"WRKTMSSN19"},    
		{"VIEW", "WC_BOOL_EXT_TO",				"WRKTMSSN20"},          	
		{"VIEW", "WC_LONG_EXT_TO",				"WRKTMSSN21"},            	
		{"VIEW", "WC_DOUBLE_EXT_TO",			"WRKTMSSN22"},          	
		{"VIEW", "WC_FLOAT_EXT_TO",				"WRKTMSSN23"},                	
		{"VIEW", "WC_TIMESTAMP_EXT_TO",			"WRKTMSSN24"},                
		{"VIEW", "WC_STRING_EXT_TO",			"WRKTMSSN25"},                
		{"VIEW", "WC_BIGDECIMAL_EXT_TO",		"WRKTMSSN26"},             	
		{"VIEW", "WC_MEDIUM_STRING_EXT_TO",		"WRKTMSSN27"},          	
		{"VIEW", "WC_LARGE_STRING_EXT_TO",		"WRKTMSSN28"},         	
		
		{"VIEW", "WC_INT_EXT_FROM",				"WRKTMSSN29"},    
		{"VIEW", "WC_BOOL_EXT_FROM",			"WRKTMSSN30"},          	
		{"VIEW", "WC_LONG_EXT_FROM",			"WRKTMSSN31"},            	
		{"VIEW", "WC_DOUBLE_EXT_FROM",			"WRKTMSSN32"},          	
		{"VIEW", "WC_FLOAT_EXT_FROM",			"WRKTMSSN33"},                	
		{"VIEW", "WC_TIMESTAMP_EXT_FROM",		"WRKTMSSN34"},                
		{"VIEW", "WC_STRING_EXT_FROM",			"WRKTMSSN35"},                
		{"VIEW", "WC_BIGDECIMAL_EXT_FROM",		"WRKTMSSN36"},             	
		{"VIEW", "WC_MEDIUM_STRING_EXT_FROM",	"WRKTMSSN37"},          	
		{"VIEW", "WC_LARGE_STRING_EXT_FROM",	"WRKTMSSN38"},         	
		
		{"VIEW", "WS_INT_EXT",					"WRKTMSSN39"},    
		{"VIEW", "WS_BOOL_EXT",					"WRKTMSSN40"},          	
		{"VIEW", "WS_LONG_EXT",					"WRKTMSSN41"},            	
		{"VIEW", "WS_DOUBLE_EXT",				"WRKTMSSN42"},          	
		{"VIEW", "WS_FLOAT_EXT",				"WRKTMSSN43"},                	
		{"VIEW", "WS_TIMESTAMP_EXT",			"WRKTMSSN44"},                
		{"VIEW", "WS_STRING_EXT",				"WRKTMSSN45"},                
		{"VIEW", "WS_BIGDECIMAL_EXT",			"WRKTMSSN46"},             	
		{"VIEW", "WS_MEDIUM_STRING_EXT",		"WRKTMSSN47"},          	
		{"VIEW", "WS_LARGE_STRING_EXT",			"WRKTMSSN48"}         	
	};
	
	/**
	 * Produces one SchemaNameData per table row, each with a null schema name and a single
	 * logical/physical name entry, in the same order as the array.
	 */
	protected List<AbstractDbProvider.SchemaNameData> getIncorrectContributedSchemaNameData(String schemaPrefix) {
		List<AbstractDbProvider.SchemaNameData> data = new ArrayList<AbstractDbProvider.SchemaNameData>((INCORRECT_CONTRIBUTED_SCHEMA_NAME_DATA.length));
		for (String[] incorrectContributedSchemaNameData : INCORRECT_CONTRIBUTED_SCHEMA_NAME_DATA) {	
			String schemaName = null;
			String type = 	 incorrectContributedSchemaNameData[0];	
			String logicalName = incorrectContributedSchemaNameData[1];        
			String physicalName = incorrectContributedSchemaNameData[2];           
			AbstractDbProvider.SchemaNameData tableData = new AbstractDbProvider.SchemaNameData(schemaName);
			AbstractDbProvider.LogicalAndPhysicalName tableName = new AbstractDbProvider.LogicalAndPhysicalName(logicalName, physicalName, type);		
			tableData.tableNames.add(tableName);
			data.add(tableData);
		}
		return data;
	}

    @Override
    public void setConnectionProperty(String key, String value) {
		if (CONFIG_PROPERTY_DB_DB2I_SCHEMA_NAME.equals(key)) {
			singleSchemaName = value.toUpperCase();
		} else {
			super.setConnectionProperty(key, value);
		}
    }

	@Override
    public boolean isConnectionAffectedByServiceProperties(String serviceClassName) {
		// Matches on the runtime class name, so for a subclass the subclass's name is the one that
		// returns true here.
		if( this.getClass().getName().equals(serviceClassName) )
			return true;
		return super.isConnectionAffectedByServiceProperties(serviceClassName);
	}

    @Override
    public boolean isRowVersioned(Connection c) throws SQLException {
    	return false;
    }
    
    @Override
    public String getTrimOperator() {
    	return "STRIP";
    }
    
    /**
     * Joins one single-row SELECT per inner list with UNION and ends with a space. For example,
     * two lists give "SELECT x, y FROM sysibm.sysdummy1 UNION SELECT z, w FROM sysibm.sysdummy1 ",
     * and an empty list gives just " ".
     */
    public String getValuesTableExpression(List<List<String>> values) {
        int count = values.size();
        StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < count; i++) {
			buffer.append(getIndividualValuesExpression(values.get(i)));
			if (i < count - 1) {
				buffer.append(" ").append("UNION").append(" ");
			}
		}
        buffer.append(" ");
        return buffer.toString();
    }

	/**
	 * Each value is passed through convertInputStringData before being placed in the
	 * comma-separated select list, so that method decides how each literal appears in the SQL.
	 */
	protected String getIndividualValuesExpression(List<String> values) {
		int count = values.size();
        StringBuffer buffer = new StringBuffer();
		buffer.append("SELECT").append(" ");

		for (int i = 0; i < count; i++) {
			String value = values.get(i);
			String convertedValue = convertInputStringData(value);
			buffer.append(convertedValue);
			if (i < count - 1) {
				buffer.append(", ");
			}
		}
    	buffer.append(" ").append("FROM").append(" ").append(SYSDUMMY1);
		return buffer.toString();
	}

	/**
	 * Delegates to getValuesTableExpression, so both entry points produce the same UNION of
	 * single-row SELECTs.
	 */
	public String selectValuesTableExpression(List<List<String>> values) {
		return getValuesTableExpression(values);
	}
	
}
