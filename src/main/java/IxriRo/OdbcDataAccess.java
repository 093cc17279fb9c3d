package IxriRo;

import cdata.jdbc.jdbcodbc.IntegerRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.Pointer;
import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedParameterInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCallSPStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.TableInfo;
import cdata.sql.TokenKind;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * The last layer of the data access chain: runs the engine's SQL on the ODBC source through
 * OdbcConnection and OdbcStatement, and answers metadata through the ODBC catalog functions. The
 * ODBC connection string comes from the connection's properties.
 */
public class OdbcDataAccess implements IDataAccess {
	/** Connection property, ODBC connection string key. */
	private static final String[][] CONNECTION_KEYS = {{"Driver", "DRIVER"}, {"DSN", "DSN"}, {"User", "UID"}, {"Password", "PWD"},
			{"DatabaseName", "DATABASE"}, {"Server", "SERVER"}, {"Port", "PORT"}, {"CharSet", "charset"}, {"IgnoreTypes", "ignoretypes"}};

	/** The marker of an OUT parameter's place in a call. */
	private static final String OUTPUT = "@odbc_output";

	private final IDataConnection connection;
	private final Map<IDataStatement, OdbcStatement> running = new WeakHashMap<>();
	private OdbcConnection odbc;
	private String quotePattern;

	public OdbcDataAccess(IDataConnection connection) {
		this.connection = connection;
	}

	/** The ODBC connection string: the connection's ODBC properties, a value holding ';' in braces. */
	String getConnectionString() {
		StringBuilder sb = new StringBuilder();
		for (String[] key : CONNECTION_KEYS) {
			String value = connection.getConnectionProperty(key[0]);
			if (!StringUtils.isNullOrEmpty(value)) {
				sb.append(key[1]).append('=').append(value.indexOf(';') >= 0 ? "{" + value + "}" : value).append(';');
			}
		}
		return sb.toString();
	}

	private synchronized OdbcConnection open() throws Exception {
		if (odbc == null || odbc.isClosed()) {
			odbc = new OdbcConnection(getConnectionString());
			// SQL_IDENTIFIER_QUOTE_CHAR (29): a blank answer means identifiers are not quoted.
			String quote = odbc.getInfo(29);
			quotePattern = quote == null || quote.trim().isEmpty() ? "%s" : quote + "%s" + quote;
			Object options = ((EngineConnectionContext) connection).getService(IProviderOptionsExtension.class);
			if (options instanceof ProviderRegistry.SourceOptions) {
				// SQL_CATALOG_NAME (10003) is Y or N; SQL_SCHEMA_TERM (39) is blank without schemas.
				((ProviderRegistry.SourceOptions) options).catalogs = "Y".equals(odbc.getInfo(10003));
				((ProviderRegistry.SourceOptions) options).schemas = !StringUtils.isNullOrEmpty(odbc.getInfo(39));
			}
		}
		return odbc;
	}

	public void connect() throws Exception {
		open();
	}

	public synchronized void disconnect() throws Exception {
		if (odbc != null) {
			odbc.close();
			odbc = null;
		}
	}

	public void testConnection() throws Exception {
		open();
	}

	public void reset() throws Exception {
	}

	public IDataAccess getNext() throws Exception {
		return null;
	}

	public boolean getAutoCommit() throws Exception {
		return open().getAutoCommit();
	}

	public void setAutoCommit(boolean autoCommit) throws Exception {
		open().setAutoCommit(autoCommit);
	}

	public void beginTransaction() throws Exception {
		open().setAutoCommit(false);
	}

	public void commitTransaction() throws Exception {
		open().commit();
		odbc.setAutoCommit(true);
	}

	public void rollbackTransaction() throws Exception {
		open().rollback();
		odbc.setAutoCommit(true);
	}

	public int getIsolationLevel() throws Exception {
		return open().getTransactionIsolation();
	}

	public void setIsolationLevel(int level) throws Exception {
		open().setTransactionIsolation(level);
	}

	public IDataStatement createStatement(SQLQuery query) throws Exception {
		return new StatementWrapper(connection, query);
	}

	/** The statement's parameters, in the order of the parser's parameter list. */
	public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
		List<PreparedParameterInfo> parameters = new ArrayList<>();
		SqlParser parser = statement.getQuery().getQuery();
		if (parser.getStatement() != null && parser.getStatement().getParameterList() != null) {
			for (SqlValueExpression p : parser.getStatement().getParameterList()) {
				if (p.isParameter()) {
					parameters.add(new PreparedParameterInfo(p.getParameterName(), 1, p.getParameterDataType(), 0, 0, 0, true));
				}
			}
		}
		return new PreparedResult(parameters);
	}

	public void cancelQuery(IDataStatement statement) throws Exception {
		OdbcStatement st;
		synchronized (running) {
			st = running.get(statement);
		}
		if (st != null && !st.isClosed()) {
			st.cancel();
		}
	}

	/**
	 * Builds the statement's SQL with the source's identifier quotes; each parameter becomes a '?'
	 * bound to its value (from the statement's parameters, else from the given collection). Pass
	 * through sends the original text. Rows come back as a result set; otherwise the update count. A
	 * call goes as {call ...}; null when the source lists no such procedure.
	 */
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int fetchPolicy) throws Exception {
		OdbcConnection conn = open();
		SqlParser parser = statement.getQuery().getQuery();
		if (parser.getStatement() instanceof SqlInsertStatement && ((SqlInsertStatement) parser.getStatement()).getSelect() != null
				&& SqlUtilities.isTempTable(((SqlInsertStatement) parser.getStatement()).getSelect().getTableName())) {
			return insertStaged(conn, (SqlInsertStatement) parser.getStatement());
		}
		SqlQueryStatement staged = parser.getUpdate() != null ? parser.getUpdate().getSelect() : parser.getDelete() != null ? parser.getDelete().getSelect() : null;
		if (staged != null && SqlUtilities.isTempTable(staged.getTableName())) {
			return changeStaged(conn, parser.getStatement(), staged);
		}
		List<Object> values = new ArrayList<>();
		String sql;
		if (statement.getQueryPassThrough() || parser.getStatement() == null) {
			sql = parser.getOriginal();
		} else {
			SqlTable sp = parser.getStatement() instanceof SqlCallSPStatement ? parser.getStatement().getTable() : null;
			if (sp != null) {
				// A name the source does not list is no procedure of it.
				if (getProcedures(sp.getCatalog(), sp.getSchema(), sp.getName()).length == 0) {
					return null;
				}
				markOutputs(parser.getStatement().getParameterList(), getProcedureParameters(sp.getCatalog(), sp.getSchema(), sp.getName()));
			}
			SqlBuilder builder = SqlBuilder.createBuilder();
			builder.setBuildOptions(new RebuildOptions(quotePattern));
			sql = bindParameters(builder.build(parser.getStatement()), parser, parameters != null ? parameters : statement.getQueryParameters(), values);
			if (sp != null) {
				// ODBC's form of a call.
				sql = "{" + sql + "}";
			}
		}
		OdbcStatement st = new OdbcStatement(conn);
		synchronized (running) {
			running.put(statement, st);
		}
		try {
			if (statement.getTimeout() > 0) {
				st.setQueryTimeout(statement.getTimeout());
			}
			boolean rows = values.isEmpty() ? st.execute(sql) : executePrepared(st, sql, values);
			ResultSetWrapper result = rows ? new ResultSetWrapper(st.getResultSet()) : new ResultSetWrapper(null, st.getUpdateCount());
			result.attach(st, null);
			return result;
		} catch (Exception e) {
			st.close();
			throw e;
		}
	}

	/**
	 * A bulk insert (capability bulkinsert): INSERT INTO t (columns) SELECT columns FROM t#TEMP, the
	 * rows staged in the connection's own temp table. Each row goes to the source as an INSERT with
	 * parameters and gets its LastResultInfo row, which InsertExecutor sums.
	 */
	private IResultSet insertStaged(OdbcConnection conn, SqlInsertStatement insert) throws Exception {
		SqlBuilder builder = SqlBuilder.createBuilder();
		builder.setBuildOptions(new RebuildOptions(quotePattern));
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < insert.getColumns().size(); i++) {
			marks.append(i == 0 ? "?" : ", ?");
		}
		String sql = "INSERT INTO " + builder.buildTable(insert.getTable()) + " (" + builder.buildColumns(insert.getColumns()) + ") VALUES (" + marks + ")";
		List<String> columns = new ArrayList<>();
		for (SqlColumn column : insert.getSelect().getColumns()) {
			columns.add(column.getColumnName());
		}
		return runStaged(conn, sql, insert.getSelect().getTableName(), columns);
	}

	/**
	 * A bulk update or delete (capabilities bulkupdate, bulkdelete): UPDATE t (columns) (SELECT
	 * columns FROM t#TEMP) or DELETE FROM t WHERE EXISTS (SELECT keys FROM t#TEMP), each staged row
	 * naming a row of t by its primary key (the staged columns of an update that are not keys are its
	 * new values). Each row goes to the source as an UPDATE or DELETE with parameters.
	 */
	private IResultSet changeStaged(OdbcConnection conn, SqlStatement change, SqlQueryStatement staged) throws Exception {
		SqlTable table = change.getTable();
		Set<String> keys = new HashSet<>();
		for (PrimaryKeyInfo key : getPrimaryKeys(table.getCatalog(), table.getSchema(), table.getName())) {
			keys.add(key.getColumnName().toLowerCase());
		}
		SqlBuilder builder = SqlBuilder.createBuilder();
		builder.setBuildOptions(new RebuildOptions(quotePattern));
		List<String> sets = new ArrayList<>();
		List<String> wheres = new ArrayList<>();
		StringBuilder set = new StringBuilder();
		StringBuilder where = new StringBuilder();
		for (SqlColumn column : staged.getColumns()) {
			boolean key = change instanceof SqlDeleteStatement || keys.contains(column.getColumnName().toLowerCase());
			(key ? wheres : sets).add(column.getColumnName());
			(key ? where.append(where.length() == 0 ? "" : " AND ") : set.append(set.length() == 0 ? "" : ", ")).append(builder.quoteIdentifier(column.getColumnName())).append(" = ?");
		}
		sets.addAll(wheres);
		String target = builder.buildTable(table);
		return runStaged(conn, (change instanceof SqlDeleteStatement ? "DELETE FROM " + target : "UPDATE " + target + " SET " + set) + " WHERE " + where, staged.getTableName(), sets);
	}

	/** Runs sql once a row of the staged table, bound to the named columns; each row gets its LastResultInfo row, which the executor sums. */
	private IResultSet runStaged(OdbcConnection conn, String sql, String stagedTable, List<String> columns) throws Exception {
		BatchContext context = ((EngineConnectionContext) connection).getBatchContext();
		BulkResultReader reader = context.openReader(stagedTable);
		int total = 0;
		try {
			while (reader.next()) {
				List<Object> values = new ArrayList<>();
				for (String column : columns) {
					values.add(reader.getString(reader.getColumnIndex(column)));
				}
				OdbcStatement st = new OdbcStatement(conn);
				int count;
				try {
					executePrepared(st, sql, values);
					count = st.getUpdateCount();
				} finally {
					st.close();
				}
				total += count;
				context.addRow(BatchContext.LAST_RESULT_INFO, new Vector<Object>(Arrays.asList("true", null, null, null, String.valueOf(count))));
			}
		} finally {
			reader.close();
		}
		return new ResultSetWrapper(null, total);
	}

	/** The place of an OUT parameter in a call: a marker that the source fills (SQL_PARAM_OUTPUT) instead of the value given there. */
	private static void markOutputs(SqlCollection<SqlValueExpression> arguments, SpParameterInfo[] parameters) {
		int place = 0;
		for (SpParameterInfo p : parameters) {
			if (p.getParamType() == 1 || p.getParamType() == 2 || p.getParamType() == 4) {
				if (p.getParamType() == 4 && place < arguments.size() && !arguments.get(place).isParameter()) {
					arguments.set(place, new SqlValueExpression(OUTPUT));
				}
				place++;
			}
		}
	}

	/** Replaces each parameter of the statement in the SQL text by '?' and collects its value. */
	static String bindParameters(String sql, SqlParser parser, QueryParameterCollection parameters, List<Object> values) throws Exception {
		List<SqlValueExpression> known = new ArrayList<>();
		if (parser.getStatement().getParameterList() != null) {
			for (SqlValueExpression p : parser.getStatement().getParameterList()) {
				known.add(p);
			}
		}
		StringBuilder out = new StringBuilder();
		int copied = 0;
		SqlTokenizer tokenizer = new SqlTokenizer(sql);
		while (!tokenizer.EOF()) {
			SqlToken token = tokenizer.NextToken();
			if (token.Kind != TokenKind.Parameter) {
				continue;
			}
			SqlValueExpression match = null;
			for (SqlValueExpression p : known) {
				if (p.isParameter() && token.Value.equalsIgnoreCase(p.getParameterName())) {
					match = p;
				}
			}
			QueryParameter given = parameters == null ? null : parameters.get(token.Value);
			if (match == null && given == null) {
				continue;
			}
			Object value = OUTPUT.equals(token.Value) ? OUTPUT : match != null && match.hasValue() ? match.getValue().getValueAsObject() : given != null ? given.getOriginalValue() : null;
			if (value instanceof DateTimeValue) {
				value = ((DateTimeValue) value).toJdbcValue();
			}
			values.add(value);
			out.append(sql, copied, token.Position).append('?');
			copied = token.Position + token.Value.length();
		}
		return out.append(sql.substring(copied)).toString();
	}

	private static boolean executePrepared(OdbcStatement st, String sql, List<Object> values) throws SQLException {
		st.checkError(OdbcSql.SQLPrepare(st.getHandle(), sql, st.getCharset()));
		List<Pointer> buffers = new ArrayList<>();
		try {
			IntegerRef rc = new IntegerRef();
			for (int i = 0; i < values.size(); i++) {
				for (Pointer p : values.get(i) == OUTPUT ? OdbcSql.bindOutput(st.getHandle(), i + 1, rc) : OdbcSql.bindValue(st.getHandle(), i + 1, values.get(i), st.getCharset(), rc)) {
					buffers.add(p);
				}
				st.checkError((short) rc.getValue());
			}
			st.checkError(OdbcSql.SQLExecute(st.getHandle()));
			OdbcSql.SQLFreeStmt(st.getHandle(), 3);
		} finally {
			for (Pointer p : buffers) {
				p.free();
			}
		}
		return st.handleResults();
	}

	/** Reads every row of an ODBC catalog function's result, each row as its column values (1-based list index 0). */
	private List<Object[]> catalog(String function, Object... args) throws Exception {
		OdbcStatement st = new OdbcStatement(open());
		try {
			st.checkError(OdbcSql.SQLCatalog(st.getHandle(), function, st.getCharset(), args));
			List<Object[]> rows = new ArrayList<>();
			if (st.handleResults()) {
				ResultSet rs = st.getResultSet();
				int count = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++) {
						row[i] = rs.getString(i + 1);
					}
					rows.add(row);
				}
			}
			return rows;
		} finally {
			st.close();
		}
	}

	private static String text(Object[] row, int column) {
		return (String) row[column - 1];
	}

	private static int number(Object[] row, int column) {
		String s = text(row, column);
		return s == null || s.isEmpty() ? 0 : (int) Double.parseDouble(s);
	}

	public CatalogInfo[] getCatalogs() throws Exception {
		List<CatalogInfo> list = new ArrayList<>();
		for (Object[] row : catalog("SQLTables", "%", "", "", null)) {
			if (text(row, 1) != null) {
				list.add(new CatalogInfo(text(row, 1), null));
			}
		}
		return list.toArray(new CatalogInfo[0]);
	}

	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		List<SchemaInfo> list = new ArrayList<>();
		for (Object[] row : catalog("SQLTables", "", "%", "", null)) {
			if (text(row, 2) != null && (catalog == null || catalog.equals(text(row, 1)) || text(row, 1) == null)) {
				list.add(new SchemaInfo(text(row, 1), text(row, 2), null));
			}
		}
		return list.toArray(new SchemaInfo[0]);
	}

	/** types: table types such as TABLE and VIEW, all types when null or empty. */
	public TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
		String typeList = types == null || types.length == 0 ? null : String.join(",", types);
		List<TableInfo> list = new ArrayList<>();
		for (Object[] row : catalog("SQLTables", catalog, schemaPattern, tableNamePattern == null ? "%" : tableNamePattern, typeList)) {
			list.add(new TableInfo(text(row, 1), text(row, 2), text(row, 3), text(row, 4), null, text(row, 5), false, null));
		}
		return list.toArray(new TableInfo[0]);
	}

	/** SQLColumns; a column of the table's primary key is marked as key. */
	public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
		List<ColumnInfo> list = new ArrayList<>();
		Map<List<String>, Set<String>> keys = new java.util.HashMap<>();
		for (Object[] row : catalog("SQLColumns", catalog, schemaPattern, tableNamePattern == null ? "%" : tableNamePattern, columnNamePattern == null ? "%" : columnNamePattern)) {
			String table = text(row, 3);
			List<String> id = Arrays.asList(text(row, 1), text(row, 2), table);
			if (!keys.containsKey(id)) {
				Set<String> names = new HashSet<>();
				for (PrimaryKeyInfo key : getPrimaryKeys(text(row, 1), text(row, 2), table)) {
					names.add(key.getColumnName());
				}
				keys.put(id, names);
			}
			int size = number(row, 7);
			list.add(new ColumnInfo(number(row, 17), text(row, 1), text(row, 2), table, text(row, 4), OdbcTypes.toJdbcType(number(row, 5), true), 0, size,
					size, number(row, 9), false, false, false, number(row, 11) != 0, false, keys.get(id).contains(text(row, 4)),
					false, text(row, 12), null, null));
		}
		return list.toArray(new ColumnInfo[0]);
	}

	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		List<PrimaryKeyInfo> list = new ArrayList<>();
		for (Object[] row : catalog("SQLPrimaryKeys", catalog, schema, table)) {
			list.add(new PrimaryKeyInfo(number(row, 5), text(row, 6), text(row, 1), text(row, 2), text(row, 3), text(row, 4), null));
		}
		return list.toArray(new PrimaryKeyInfo[0]);
	}

	/** scope 2: the keys of other tables that point at this table; else this table's own foreign keys. */
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int scope) throws Exception {
		List<Object[]> rows = scope == 2 ? catalog("SQLForeignKeys", catalog, schema, table, null, null, null)
				: catalog("SQLForeignKeys", null, null, null, catalog, schema, table);
		List<ForeignKeyInfo> list = new ArrayList<>();
		for (Object[] row : rows) {
			list.add(new ForeignKeyInfo(text(row, 1), text(row, 2), text(row, 3), text(row, 4), text(row, 5), text(row, 6), text(row, 7),
					text(row, 8), number(row, 9), text(row, 12), text(row, 13), null));
		}
		return list.toArray(new ForeignKeyInfo[0]);
	}

	/** SQLStatistics with all indexes (SQL_INDEX_ALL 1, SQL_QUICK 0); the table statistics rows are left out. */
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		Set<String> primary = new HashSet<>();
		for (PrimaryKeyInfo key : getPrimaryKeys(catalog, schema, table)) {
			primary.add(key.getColumnName());
		}
		List<IndexInfo> list = new ArrayList<>();
		for (Object[] row : catalog("SQLStatistics", catalog, schema, table, 1, 0)) {
			if (number(row, 7) != 0) {
				list.add(new IndexInfo(text(row, 1), text(row, 2), text(row, 3), text(row, 6), text(row, 9), number(row, 4) == 0,
						primary.contains(text(row, 9)), number(row, 7), text(row, 10), number(row, 8), null));
			}
		}
		return list.toArray(new IndexInfo[0]);
	}

	public SpInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
		List<SpInfo> list = new ArrayList<>();
		for (Object[] row : catalog("SQLProcedures", catalog, schemaPattern, procedureNamePattern == null ? "%" : procedureNamePattern)) {
			list.add(new SpInfo(text(row, 1), text(row, 2), text(row, 3), text(row, 8), text(row, 7), null));
		}
		return list.toArray(new SpInfo[0]);
	}

	public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
		List<SpParameterInfo> list = new ArrayList<>();
		for (Object[] row : catalog("SQLProcedureColumns", catalog, schemaPattern, procedureNamePattern == null ? "%" : procedureNamePattern, null)) {
			list.add(new SpParameterInfo(row.length >= 18 ? number(row, 18) : list.size(), text(row, 4), text(row, 1), text(row, 2), text(row, 3), text(row, 4),
					number(row, 5), OdbcTypes.toJdbcType(number(row, 6), true), number(row, 8), number(row, 8), number(row, 10), number(row, 12) != 0,
					false, text(row, 7), text(row, 13), null));
		}
		return list.toArray(new SpParameterInfo[0]);
	}

	/** ODBC has no catalog function for functions. */
	public SpInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
		return new SpInfo[0];
	}

	public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
		return new SpParameterInfo[0];
	}
}
