package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * For a source that does not resolve table aliases: the aliases of the query's tables are dropped
 * and the columns qualified by an alias are qualified by the table's name instead
 * (SELECT t.a FROM Account t becomes SELECT Account.a FROM Account). A table that appears more
 * than once keeps its alias; derived tables and nested joins keep theirs. Nothing is removed when
 * the source resolves aliases.
 */
public class AliasRemover extends SqlModifier {
	private final boolean sourceResolvesAliases;
	private final Hashtable<String, SqlTable> removed = new Hashtable<>();

	public AliasRemover(SqlParser parser, boolean sourceResolvesAliases) {
		this.sourceResolvesAliases = sourceResolvesAliases;
		SqlStatement statement = parser.getStatement();
		if (statement == null || sourceResolvesAliases)
			return;
		HashMap<String, Integer> nameCounts = new HashMap<>();
		HashMap<String, SqlTable> aliased = new HashMap<>();
		java.util.List<SqlTable> tables = new java.util.ArrayList<>();
		if (statement instanceof cdata.sql.SqlQueryStatement)
			tables.addAll(((cdata.sql.SqlQueryStatement) statement).getTables());
		else if (statement.getTable() != null)
			tables.add(statement.getTable());
		for (SqlTable table : tables) {
			for (SqlTable t = table; t != null; ) {
				if (t.getName() != null && t.getQuery() == null && t.getNestedJoin() == null && t.getTableValueFunction() == null) {
					nameCounts.merge(key(t.getName()), 1, Integer::sum);
					if (t.hasAlias())
						aliased.put(key(t.getAlias()), t);
				}
				SqlJoin join = t.getJoin();
				t = join == null ? null : join.getTable();
			}
		}
		for (java.util.Map.Entry<String, SqlTable> entry : aliased.entrySet()) {
			SqlTable t = entry.getValue();
			if (nameCounts.get(key(t.getName())) == 1)
				removed.put(entry.getKey(), SqlTable.createBuilder(t.getCatalog(), t.getSchema(), t.getName()).build());
		}
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean modify(SqlParser parser) throws Exception {
		if (sourceResolvesAliases || removed.isEmpty())
			return false;
		super.modify(parser);
		return true;
	}

	private SqlTable replacementFor(SqlTable qualifier) {
		if (qualifier == null || qualifier.getValidName() == null)
			return null;
		return removed.get(key(qualifier.getValidName()));
	}

	@Override
	protected SqlTable modifyTable(SqlTable table) throws Exception {
		SqlTable modified = super.modifyTable(table);
		if (modified != null && modified.hasAlias() && removed.containsKey(key(modified.getAlias())))
			return SqlTable.createBuilder(modified).setAlias(null).build();
		return modified;
	}

	@Override
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
		SqlTable replacement = replacementFor(column.getTable());
		if (replacement != null) {
			if (column instanceof SqlWildcardColumn)
				return new SqlWildcardColumn(replacement);
			if (column instanceof SqlGeneralColumn && column.getValueExpr() == null)
				return new SqlGeneralColumn(replacement, column.getColumnName(), column.getAlias(), null, column.hasAlias());
		}
		return super.modifyColumn(column);
	}
}
