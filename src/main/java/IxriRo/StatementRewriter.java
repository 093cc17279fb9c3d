package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * The statement normalization, in this order: flattens derived tables, merges redundant range
 * criteria (on the column names as written), qualifies columns and expands *, puts select aliases
 * into GROUP BY, ORDER BY and HAVING, folds aggregates of constants, turns COUNT(DISTINCT x) into
 * COUNT_DISTINCT(x), names unnamed columns and shortens generated aliases. Each step's failure goes
 * to errors.
 */
final class StatementRewriter extends BaseStatementRewriter {

    public StatementRewriter(BaseStatementRewriter parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope scope) {
        BaseStatementRewriter step = new NestedQueryNormalizer(null, errors);
        step = new CriteriaMerger(step, errors, statement);
        step = new ColumnQualifier(step, errors);
        step = new AliasRewriter(step, errors, CLAUSE_TYPE.GROUPBY);
        step = new AliasRewriter(step, errors, CLAUSE_TYPE.ORDERBY);
        step = new AliasRewriter(step, errors, CLAUSE_TYPE.HAVING);
        step = new AggregateRewriter(step, errors);
        step = new CountDistinctRewriter(step, errors);
        step = new AliasAssigningVisitor(step, errors);
        step = new AliasLengthRewriter(step, errors);
        step.run(statement, metadata, scope);
    }
}
