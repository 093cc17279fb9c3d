package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorRecord;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Answers queries on the driver's own metadata tables (sys_tables ...) from their table
 * providers, without the data source. evaluate tells ExecModel how much of a query it can answer
 * (QueryPushdownChecker: the plain columns of one metadata table); executeQuery answers such a
 * query, the columns in the order the select list names them (* for all of them).
 */
public class MetaQueryExecutor extends ChainAccess implements PassiveAccess {
	private final IDataConnection session;

	public MetaQueryExecutor(IDataConnection session) {
		super(session, null);
		this.session = session;
	}

	@Override
	public IDataConnection getConnection() {
		return session;
	}

	public IQueryEvaluationResult evaluate(IDataStatement statement) throws Exception {
		QueryPushdownChecker checker = new QueryPushdownChecker(null);
		checker.setConnection(session);
		return checker.canExecute(statement);
	}

	/**
	 * The provider of a metadata table, or null for a table that has none.
	 */
	static AbstractTableInfo providerFor(String table) throws Exception {
		if (StringUtil.equalsIgnoreCase(table, "sys_tables")) {
			AbstractTableInfo provider = new SysTablesTable();
			provider.initialize();
			return provider;
		}
		return null;
	}

	/**
	 * The columns of a metadata table, those whose name matches column (a name or LIKE pattern;
	 * null for all); none for a table that has no provider.
	 */
	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		AbstractTableInfo provider = providerFor(table);
		if (provider == null)
			return new ColumnInfo[0];
		SearchFilter filter = SearchFilter.create(column, "ColumnName", false);
		List<ColumnInfo> matching = new ArrayList<>();
		for (ColumnInfo c : provider.getColumns(this))
			if (filter.matches(c.getColumnName()))
				matching.add(c);
		return matching.toArray(new ColumnInfo[0]);
	}

	@Override
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int maxLength) throws Exception {
		SqlQueryStatement select = statement.getQuery().getQuery().getSelect();
		SqlTable table = select == null ? null : select.getTable();
		AbstractTableInfo provider = table == null ? null : providerFor(table.getName());
		if (provider == null)
			throw DriverErrors.toDriverException(new ErrorRecord(393220, "Provider doesn't support query: " + statement.getQuery().getQuery().getOriginal()));
		ColumnInfo[] columns = provider.getColumns(this);
		List<Row> rows = provider.fetchRows(this, select, parameters == null ? statement.getQueryParameters() : parameters);

		List<Integer> picked = new ArrayList<>();
		for (SqlColumn column : select.getColumns()) {
			if (column instanceof SqlWildcardColumn || "*".equals(column.getColumnName())) {
				for (int i = 0; i < columns.length; i++)
					picked.add(i);
				continue;
			}
			int found = -1;
			for (int i = 0; i < columns.length && found < 0; i++)
				if (StringUtil.equalsIgnoreCase(columns[i].getColumnName(), column.getColumnName()))
					found = i;
			if (found < 0)
				throw DriverErrors.toDriverException(new ErrorRecord(393217, "Unknown column name '" + column.getColumnName() + "'"));
			picked.add(found);
		}

		// Each picked column takes its place in the result as its ordinal, which the engine reads it by.
		ColumnInfo[] resultColumns = new ColumnInfo[picked.size()];
		for (int i = 0; i < resultColumns.length; i++)
			resultColumns[i] = ColumnInfoIndex.renumbered(columns[picked.get(i)], i);
		Vector<Vector> values = new Vector<>();
		for (Row row : rows) {
			Vector source = row.getVector();
			Vector<Object> value = new Vector<>();
			for (int index : picked)
				value.add(typed(source == null || index >= source.size() ? null : source.get(index), columns[index].getDataType()));
			values.add(value);
		}
		return new EmptyResultFactory((EngineConnectionContext) session, null).setColumns(resultColumns, values).build();
	}

	/**
	 * Providers keep their values as text; booleans and integers are handed on as such.
	 */
	private static Object typed(Object value, int sqlType) {
		if (!(value instanceof String))
			return value;
		switch (sqlType) {
			case Types.BIT:
			case Types.BOOLEAN:
				return Boolean.valueOf((String) value);
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				try {
					return Integer.valueOf((String) value);
				} catch (NumberFormatException e) {
					return value;
				}
			default:
				return value;
		}
	}
}
