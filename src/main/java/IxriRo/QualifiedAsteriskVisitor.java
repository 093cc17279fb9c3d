package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

/**
 * Replaces t.* (and *) in a select list by the columns of t, from the metadata for a source or pivoted table,
 * from the select list of a derived table and from the columns of a VALUES table. A wildcard whose
 * columns can't be found stays.
 */
final class QualifiedAsteriskVisitor extends BaseStatementRewriter {

    public QualifiedAsteriskVisitor(BaseStatementRewriter parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope scope) throws Exception {
        if (!(statement instanceof SqlQueryStatement)) return;
        if (statement instanceof SqlSelectUnionStatement) {
            rewrite(((SqlSelectUnionStatement) statement).getLeft(), metadata, scope);
            rewrite(((SqlSelectUnionStatement) statement).getRight(), metadata, scope);
            return;
        }
        new ScopeTracker(this, errors, metadata, scope).process(statement);
        SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
        boolean changed = false;
        for (SqlColumn c : statement.getColumns()) {
            SqlCollection<SqlColumn> expanded = c instanceof SqlWildcardColumn ? expand((SqlWildcardColumn) c, statement, metadata, scope) : null;
            if (expanded == null) columns.add(c);
            else columns.addAll(expanded);
            changed |= expanded != null;
        }
        if (changed) statement.setColumns(columns);
    }

    private SqlCollection<SqlColumn> expand(SqlWildcardColumn w, SqlStatement statement, IDataMetadata metadata, CteScope scope) throws Exception {
        SqlCollection<SqlColumn> out = new SqlCollection<SqlColumn>();
        for (SqlTable t : SqlUtilities.getTables(statement)) {
            if (w.getTable() != null && !StringUtils.equalsIgnoreCase(w.getTable().getValidName(), t.getValidName())) continue;
            SqlTable qualifier = SqlTable.createPseudoTable(t.getValidName());
            if (t.isNestedQueryTable() && t.getPivot() == null) {
                for (SqlColumn c : t.getQuery().getColumns()) {
                    if (c instanceof SqlWildcardColumn) return null;
                    out.add(new SqlGeneralColumn(qualifier, c.getAlias()));
                }
            } else if ((t.isSourceTable() || t.getPivot() != null) && metadata != null && !ExpressionRewriter.isCteName(t.getName(), scope)) {
                ColumnInfo[] infos = metadata.getColumnMetadata(t.getCatalog(), t.getSchema(), t.getName());
                if (infos == null || infos.length == 0) return null;
                for (ColumnInfo i : infos) out.add(new SqlGeneralColumn(qualifier, i.getColumnName()));
            } else if (SqlUtilities.isValuesDerivedTable(t)) {
                for (ColumnInfo i : TableValuesResultSet.fromTableValues(t.getTableValueFunction()).getMetadata()) out.add(new SqlGeneralColumn(qualifier, i.getColumnName()));
            } else {
                return null;
            }
        }
        return out.size() == 0 ? null : out;
    }
}
