package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.util.List;

/**
 * Drops a lone dummy table (DUMMY, #dummy, DUAL) from the FROM of a query and its nested queries,
 * so SELECT 1 FROM DUAL runs as SELECT 1.
 */
final class DummyTableRewriter extends BaseStatementRewriter {

    public DummyTableRewriter(BaseStatementRewriter parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope scope) {
        try {
            if (!(statement instanceof SqlQueryStatement)) return;
            if (statement instanceof SqlSelectUnionStatement) {
                rewrite(((SqlSelectUnionStatement) statement).getLeft(), metadata, scope);
                rewrite(((SqlSelectUnionStatement) statement).getRight(), metadata, scope);
                return;
            }
            new ScopeTracker(this, errors, metadata, scope).process(statement);
            SqlTable t = statement.getTable();
            if (SqlUtilities.isSimpleTable(t) && SqlUtilities.isDummyTable(t.getName())) statement.setTable(null);
        } catch (Exception e) {
            errors.add(e);
        }
    }
}
