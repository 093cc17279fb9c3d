package cdata.jdbc.jdbcodbc;

import IxriRo.DriverConfig;
import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

import java.sql.*;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The driver's DatabaseMetaData over the engine's metadata (JdbcConnection): catalogs, schemas,
 * tables, columns, keys, indexes and procedures as result sets with the JDBC columns.
 */
public class JDBCODBCDatabaseMetaData implements DatabaseMetaData {
	private final JDBCODBCConnection connection;

	JDBCODBCDatabaseMetaData(JDBCODBCConnection connection) {
		this.connection = connection;
	}

	/** Rows in memory with the given column names and java.sql.Types types. */
	private static class Rows implements IResultSet {
		private final ColumnInfo[] columns;
		private final List<Object[]> rows;
		private int position = -1;

		Rows(String[] names, int[] types, List<Object[]> rows) {
			columns = new ColumnInfo[names.length];
			for (int i = 0; i < names.length; i++) {
				columns[i] = new ColumnInfo(i, null, null, names[i], names[i], types[i], 0);
			}
			this.rows = rows;
		}

		public boolean previous() { return --position >= 0; }
		public boolean next() { return ++position < rows.size(); }
		public boolean absolute(int row) { position = row - 1; return position >= 0 && position < rows.size(); }
		public void close() { }
		public ColumnInfo[] getMetadata() { return columns; }
		public Object getValue(int column) { return rows.get(position)[column]; }
		public Object getValue(int column, int expectedType) { return getValue(column); }
		public int getColumnCount() { return columns.length; }
		public int getRowsAffected() { return -1; }
		public void addNextPageWatcher(INextPageWatcher watcher) { }
	}

	/** Names and types of a result's columns: "NAME" is VARCHAR, "NAME:i" INTEGER, "NAME:s" SMALLINT, "NAME:b" BOOLEAN. */
	private ResultSet result(String columns, List<Object[]> rows) {
		String[] names = columns.split(",");
		int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			types[i] = names[i].endsWith(":i") ? Types.INTEGER : names[i].endsWith(":s") ? Types.SMALLINT : names[i].endsWith(":b") ? Types.BOOLEAN : Types.VARCHAR;
			names[i] = names[i].replaceAll(":.$", "");
		}
		return new JDBCODBCResultSet(null, new Rows(names, types, rows), 0);
	}

	/** Whether the value matches the JDBC pattern ('%' any text, '_' one character); null matches all. */
	static boolean like(String pattern, String value) {
		if (pattern == null) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return value != null && value.matches("(?is)" + regex);
	}

	/** A name to look up: a pattern with '%' is matched here instead. */
	private static String exact(String pattern) {
		return pattern == null || pattern.indexOf('%') >= 0 ? null : pattern;
	}

	private interface Query<T> {
		T run() throws Exception;
	}

	private static <T> T call(Query<T> query) throws SQLException {
		try {
			return query.run();
		} catch (Exception e) {
			throw JDBCODBCConnection.toSqlException(e);
		}
	}

	public ResultSet getCatalogs() throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		for (CatalogInfo c : call(() -> connection.session.getCatalogs())) {
			rows.add(new Object[] {c.getCatalogName()});
		}
		return result("TABLE_CAT", rows);
	}

	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		for (SchemaInfo s : call(() -> connection.session.getSchemas(catalog))) {
			if (like(schemaPattern, s.getSchemaName())) {
				rows.add(new Object[] {s.getSchemaName(), s.getCatalogName()});
			}
		}
		return result("TABLE_SCHEM,TABLE_CATALOG", rows);
	}

	private List<TableInfo> tables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
		List<TableInfo> list = new ArrayList<>();
		for (TableInfo t : call(() -> connection.session.getAllTables(catalog, exact(schemaPattern), exact(tablePattern)))) {
			boolean typed = types == null;
			for (int i = 0; types != null && i < types.length; i++) {
				typed |= types[i].equalsIgnoreCase(t.getTableType());
			}
			if (typed && like(schemaPattern, t.getSchemaName()) && like(tablePattern, t.getTableName())) {
				list.add(t);
			}
		}
		return list;
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		for (TableInfo t : tables(catalog, schemaPattern, tablePattern, types)) {
			rows.add(new Object[] {t.getCatalogName(), t.getSchemaName(), t.getTableName(), t.getTableType(), t.getRemark(), null, null, null, null, null});
		}
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
	}

	public ResultSet getTableTypes() throws SQLException {
		Set<String> types = new LinkedHashSet<>();
		for (TableInfo t : tables(null, null, null, null)) {
			types.add(t.getTableType());
		}
		List<Object[]> rows = new ArrayList<>();
		for (String type : types) {
			rows.add(new Object[] {type});
		}
		return result("TABLE_TYPE", rows);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		for (TableInfo t : tables(catalog, schemaPattern, tablePattern, null)) {
			int position = 0;
			for (ColumnInfo c : call(() -> connection.session.getColumns(t.getCatalogName(), t.getSchemaName(), t.getTableName()))) {
				position++;
				if (like(columnPattern, c.getColumnName())) {
					rows.add(new Object[] {t.getCatalogName(), t.getSchemaName(), t.getTableName(), c.getColumnName(), c.getDataType(), c.getDataTypeName(),
							c.getColumnSize(), null, c.getScale(), 10, c.getIsNullable() ? columnNullable : columnNoNulls, c.getDescription(), null, null,
							null, c.getColumnSize(), position, c.getIsNullable() ? "YES" : "NO", null, null, null, null,
							c.getIsAutoIncrement() ? "YES" : "NO", c.getIsDbGenerated() ? "YES" : "NO"});
				}
			}
		}
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:i,TYPE_NAME,COLUMN_SIZE:i,BUFFER_LENGTH:i,DECIMAL_DIGITS:i,NUM_PREC_RADIX:i,"
				+ "NULLABLE:i,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,IS_NULLABLE,SCOPE_CATALOG,"
				+ "SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:s,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows);
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		for (PrimaryKeyInfo k : call(() -> connection.session.getPrimaryKeys(catalog, schema, table))) {
			rows.add(new Object[] {k.getCatalogName(), k.getSchemaName(), k.getTableName(), k.getColumnName(), k.getKeySequence(), k.getPrimaryKeyName()});
		}
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:s,PK_NAME", rows);
	}

	/** direction 1: the table's own foreign keys; 2: those of other tables that point at it. */
	private ResultSet foreignKeys(String catalog, String schema, String table, int direction) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		for (ForeignKeyInfo k : call(() -> connection.session.getSecondaryDataAccess().getForeignKeys(catalog, schema, table, direction))) {
			rows.add(new Object[] {k.getPkCatalogName(), k.getPkSchemaName(), k.getPkTableName(), k.getPkColumnName(), k.getFkCatalogName(),
					k.getFkSchemaName(), k.getFkTableName(), k.getFkColumnName(), k.getKeySequence(), importedKeyNoAction, importedKeyNoAction,
					k.getForeignKeyName(), k.getPrimaryKeyName(), importedKeyNotDeferrable});
		}
		return result("PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ:s,"
				+ "UPDATE_RULE:s,DELETE_RULE:s,FK_NAME,PK_NAME,DEFERRABILITY:s", rows);
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return foreignKeys(catalog, schema, table, 1);
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return foreignKeys(catalog, schema, table, 2);
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		for (IndexInfo i : call(() -> connection.session.getIndexes(catalog, schema, table))) {
			if (!unique || i.getIsUnique()) {
				rows.add(new Object[] {i.getCatalogName(), i.getSchemaName(), i.getTableName(), !i.getIsUnique(), null, i.getIndexName(), i.getType(),
						i.getOrdinal(), i.getColumnName(), i.getSortOrder(), null, null, null});
			}
		}
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE:b,INDEX_QUALIFIER,INDEX_NAME,TYPE:s,ORDINAL_POSITION:s,COLUMN_NAME,ASC_OR_DESC,"
				+ "CARDINALITY:i,PAGES:i,FILTER_CONDITION", rows);
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		for (SpInfo p : call(() -> connection.session.getProcedures(catalog, exact(schemaPattern), exact(procedurePattern)))) {
			if (like(schemaPattern, p.getSchemaName()) && like(procedurePattern, p.getProcedureName())) {
				rows.add(new Object[] {p.getCatalogName(), p.getSchemaName(), p.getProcedureName(), null, null, null, p.getDescription(),
						procedureResultUnknown, p.getSpecificName()});
			}
		}
		return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE:s,SPECIFIC_NAME", rows);
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		for (SpParameterInfo p : call(() -> connection.session.getSecondaryDataAccess().getProcedureParameters(catalog, exact(schemaPattern), exact(procedurePattern)))) {
			if (like(schemaPattern, p.getSchemaName()) && like(procedurePattern, p.getProcedureName()) && like(columnPattern, p.getParameterName())) {
				rows.add(new Object[] {p.getCatalogName(), p.getSchemaName(), p.getProcedureName(), p.getParameterName(), p.getParamType(), p.getDataType(),
						p.getDataTypeName(), p.getPrecision(), p.getColumnSize(), p.getScale(), 10, p.getIsNullable() ? procedureNullable : procedureNoNulls,
						p.getDescription(), null, null, null, null, p.getOrdinal(), p.getIsNullable() ? "YES" : "NO", p.getSpecificName()});
			}
		}
		return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:s,DATA_TYPE:i,TYPE_NAME,PRECISION:i,LENGTH:i,SCALE:s,RADIX:s,"
				+ "NULLABLE:s,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,IS_NULLABLE,SPECIFIC_NAME", rows);
	}

	public String getDatabaseProductName() { return DriverConfig.getMetadataValue("Datasource"); }
	public String getDatabaseProductVersion() { return DriverConfig.getMetadataValue("Version"); }
	public String getDriverName() { return DriverConfig.getMetadataValue("Product"); }
	public String getDriverVersion() { return DriverConfig.getMetadataValue("Version"); }
	public int getDriverMajorVersion() { return new JDBCODBCDriver().getMajorVersion(); }
	public int getDriverMinorVersion() { return new JDBCODBCDriver().getMinorVersion(); }
	public int getJDBCMajorVersion() { return 4; }
	public int getJDBCMinorVersion() { return 2; }
	public String getURL() { return connection.getURL(); }
	public String getUserName() { return connection.session.getConnectionProperty("User"); }
	public Connection getConnection() { return connection; }
	/** The engine reads identifiers quoted with " as it does those in brackets. */
	public String getIdentifierQuoteString() { return "\""; }
	public boolean isReadOnly() { return false; }

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("unwrap failed");
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	private static SQLException unsupported() {
		return JDBCODBCConnection.unsupported();
	}

	// The rest of java.sql.DatabaseMetaData is not supported.
	public boolean allProceduresAreCallable() throws SQLException { throw unsupported(); }
	public boolean allTablesAreSelectable() throws SQLException { throw unsupported(); }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw unsupported(); }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw unsupported(); }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw unsupported(); }
	public boolean deletesAreDetected(int type) throws SQLException { throw unsupported(); }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw unsupported(); }
	public boolean generatedKeyAlwaysReturned() throws SQLException { throw unsupported(); }
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw unsupported(); }
	public String getCatalogSeparator() throws SQLException { throw unsupported(); }
	public String getCatalogTerm() throws SQLException { throw unsupported(); }
	public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw unsupported(); }
	public int getDatabaseMajorVersion() throws SQLException { throw unsupported(); }
	public int getDatabaseMinorVersion() throws SQLException { throw unsupported(); }
	public int getDefaultTransactionIsolation() throws SQLException { throw unsupported(); }
	public String getExtraNameCharacters() throws SQLException { throw unsupported(); }
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw unsupported(); }
	public int getMaxBinaryLiteralLength() throws SQLException { throw unsupported(); }
	public int getMaxCatalogNameLength() throws SQLException { throw unsupported(); }
	public int getMaxCharLiteralLength() throws SQLException { throw unsupported(); }
	public int getMaxColumnNameLength() throws SQLException { throw unsupported(); }
	public int getMaxColumnsInGroupBy() throws SQLException { throw unsupported(); }
	public int getMaxColumnsInIndex() throws SQLException { throw unsupported(); }
	public int getMaxColumnsInOrderBy() throws SQLException { throw unsupported(); }
	public int getMaxColumnsInSelect() throws SQLException { throw unsupported(); }
	public int getMaxColumnsInTable() throws SQLException { throw unsupported(); }
	public int getMaxConnections() throws SQLException { throw unsupported(); }
	public int getMaxCursorNameLength() throws SQLException { throw unsupported(); }
	public int getMaxIndexLength() throws SQLException { throw unsupported(); }
	public int getMaxProcedureNameLength() throws SQLException { throw unsupported(); }
	public int getMaxRowSize() throws SQLException { throw unsupported(); }
	public int getMaxSchemaNameLength() throws SQLException { throw unsupported(); }
	public int getMaxStatementLength() throws SQLException { throw unsupported(); }
	public int getMaxStatements() throws SQLException { throw unsupported(); }
	public int getMaxTableNameLength() throws SQLException { throw unsupported(); }
	public int getMaxTablesInSelect() throws SQLException { throw unsupported(); }
	public int getMaxUserNameLength() throws SQLException { throw unsupported(); }
	public String getNumericFunctions() throws SQLException { throw unsupported(); }
	public String getProcedureTerm() throws SQLException { throw unsupported(); }
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
	public int getResultSetHoldability() throws SQLException { throw unsupported(); }
	public RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupported(); }
	public String getSQLKeywords() throws SQLException { throw unsupported(); }
	public int getSQLStateType() throws SQLException { throw unsupported(); }
	public String getSchemaTerm() throws SQLException { throw unsupported(); }
	public String getSearchStringEscape() throws SQLException { throw unsupported(); }
	public String getStringFunctions() throws SQLException { throw unsupported(); }
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw unsupported(); }
	public String getSystemFunctions() throws SQLException { throw unsupported(); }
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported(); }
	public String getTimeDateFunctions() throws SQLException { throw unsupported(); }
	public ResultSet getTypeInfo() throws SQLException { throw unsupported(); }
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw unsupported(); }
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
	public boolean insertsAreDetected(int type) throws SQLException { throw unsupported(); }
	public boolean isCatalogAtStart() throws SQLException { throw unsupported(); }
	public boolean locatorsUpdateCopy() throws SQLException { throw unsupported(); }
	public boolean nullPlusNonNullIsNull() throws SQLException { throw unsupported(); }
	public boolean nullsAreSortedAtEnd() throws SQLException { throw unsupported(); }
	public boolean nullsAreSortedAtStart() throws SQLException { throw unsupported(); }
	public boolean nullsAreSortedHigh() throws SQLException { throw unsupported(); }
	public boolean nullsAreSortedLow() throws SQLException { throw unsupported(); }
	public boolean othersDeletesAreVisible(int type) throws SQLException { throw unsupported(); }
	public boolean othersInsertsAreVisible(int type) throws SQLException { throw unsupported(); }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { throw unsupported(); }
	public boolean ownDeletesAreVisible(int type) throws SQLException { throw unsupported(); }
	public boolean ownInsertsAreVisible(int type) throws SQLException { throw unsupported(); }
	public boolean ownUpdatesAreVisible(int type) throws SQLException { throw unsupported(); }
	public boolean storesLowerCaseIdentifiers() throws SQLException { throw unsupported(); }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
	public boolean storesMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
	public boolean storesUpperCaseIdentifiers() throws SQLException { throw unsupported(); }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw unsupported(); }
	public boolean supportsANSI92FullSQL() throws SQLException { throw unsupported(); }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { throw unsupported(); }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { throw unsupported(); }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { throw unsupported(); }
	public boolean supportsBatchUpdates() { return true; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { throw unsupported(); }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw unsupported(); }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw unsupported(); }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw unsupported(); }
	public boolean supportsColumnAliasing() throws SQLException { throw unsupported(); }
	public boolean supportsConvert() throws SQLException { throw unsupported(); }
	public boolean supportsConvert(int fromType, int toType) throws SQLException { throw unsupported(); }
	public boolean supportsCoreSQLGrammar() throws SQLException { throw unsupported(); }
	public boolean supportsCorrelatedSubqueries() throws SQLException { throw unsupported(); }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw unsupported(); }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw unsupported(); }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw unsupported(); }
	public boolean supportsExpressionsInOrderBy() throws SQLException { throw unsupported(); }
	public boolean supportsExtendedSQLGrammar() throws SQLException { throw unsupported(); }
	public boolean supportsFullOuterJoins() throws SQLException { throw unsupported(); }
	public boolean supportsGetGeneratedKeys() throws SQLException { throw unsupported(); }
	public boolean supportsGroupBy() throws SQLException { throw unsupported(); }
	public boolean supportsGroupByBeyondSelect() throws SQLException { throw unsupported(); }
	public boolean supportsGroupByUnrelated() throws SQLException { throw unsupported(); }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw unsupported(); }
	public boolean supportsLikeEscapeClause() throws SQLException { throw unsupported(); }
	public boolean supportsLimitedOuterJoins() throws SQLException { throw unsupported(); }
	public boolean supportsMinimumSQLGrammar() throws SQLException { throw unsupported(); }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
	public boolean supportsMultipleOpenResults() throws SQLException { throw unsupported(); }
	public boolean supportsMultipleResultSets() throws SQLException { throw unsupported(); }
	public boolean supportsMultipleTransactions() throws SQLException { throw unsupported(); }
	public boolean supportsNamedParameters() throws SQLException { throw unsupported(); }
	public boolean supportsNonNullableColumns() throws SQLException { throw unsupported(); }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw unsupported(); }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw unsupported(); }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw unsupported(); }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw unsupported(); }
	public boolean supportsOrderByUnrelated() throws SQLException { throw unsupported(); }
	public boolean supportsOuterJoins() throws SQLException { throw unsupported(); }
	public boolean supportsPositionedDelete() throws SQLException { throw unsupported(); }
	public boolean supportsPositionedUpdate() throws SQLException { throw unsupported(); }
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { throw unsupported(); }
	public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw unsupported(); }
	public boolean supportsResultSetType(int type) throws SQLException { throw unsupported(); }
	public boolean supportsSavepoints() throws SQLException { throw unsupported(); }
	public boolean supportsSchemasInDataManipulation() throws SQLException { throw unsupported(); }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw unsupported(); }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { throw unsupported(); }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { throw unsupported(); }
	public boolean supportsSelectForUpdate() throws SQLException { throw unsupported(); }
	public boolean supportsStatementPooling() throws SQLException { throw unsupported(); }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw unsupported(); }
	public boolean supportsStoredProcedures() throws SQLException { throw unsupported(); }
	public boolean supportsSubqueriesInComparisons() throws SQLException { throw unsupported(); }
	public boolean supportsSubqueriesInExists() throws SQLException { throw unsupported(); }
	public boolean supportsSubqueriesInIns() throws SQLException { throw unsupported(); }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw unsupported(); }
	public boolean supportsTableCorrelationNames() throws SQLException { throw unsupported(); }
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException { throw unsupported(); }
	public boolean supportsTransactions() throws SQLException { throw unsupported(); }
	public boolean supportsUnion() throws SQLException { throw unsupported(); }
	public boolean supportsUnionAll() throws SQLException { throw unsupported(); }
	public boolean updatesAreDetected(int type) throws SQLException { throw unsupported(); }
	public boolean usesLocalFilePerTable() throws SQLException { throw unsupported(); }
	public boolean usesLocalFiles() throws SQLException { throw unsupported(); }
}
