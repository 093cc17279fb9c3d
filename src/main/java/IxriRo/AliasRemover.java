package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ISqlCloneable;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

/**
 * For a source that does not resolve select-list aliases in the other clauses: a reference in
 * GROUP BY, HAVING or ORDER BY to the alias of a select item is replaced by the item's expression
 * (SELECT a + b AS s FROM t ORDER BY s becomes ... ORDER BY a + b). An item that is a plain column
 * of the same name is left referenced as it is. Nothing changes when the source resolves aliases.
 */
public class AliasRemover extends SqlModifier {
	private final boolean sourceResolvesAliases;
	private boolean removed;

	public AliasRemover(SqlParser parser, boolean sourceResolvesAliases) {
		this.sourceResolvesAliases = sourceResolvesAliases;
	}

	@Override
	public boolean modify(SqlParser parser) throws Exception {
		if (sourceResolvesAliases)
			return false;
		removed = false;
		super.modify(parser);
		return removed;
	}

	private SqlColumn aliasedItem(SqlStatement statement, String name) {
		if (statement == null || statement.getColumns() == null || name == null)
			return null;
		for (SqlColumn item : statement.getColumns()) {
			if (item.hasAlias() && StringUtil.equalsIgnoreCase(item.getAlias(), name)) {
				boolean sameColumn = item instanceof SqlGeneralColumn && item.getValueExpr() == null
						&& StringUtil.equalsIgnoreCase(item.getColumnName(), name);
				return sameColumn ? null : item;
			}
		}
		return null;
	}

	@Override
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
		if ((clause == CLAUSE_TYPE.GROUPBY || clause == CLAUSE_TYPE.HAVING || clause == CLAUSE_TYPE.ORDERBY)
				&& column instanceof SqlGeneralColumn && column.getTable() == null && column.getValueExpr() == null) {
			SqlColumn item = aliasedItem(currentStatement, column.getColumnName());
			if (item != null) {
				SqlColumn expression = (SqlColumn) ((ISqlCloneable) item).clone();
				expression.setAlias(null);
				removed = true;
				return expression;
			}
		}
		return super.modifyColumn(column);
	}
}
