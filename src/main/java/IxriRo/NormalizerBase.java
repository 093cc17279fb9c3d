package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.IDataConnection;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOption;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * A normalization that one NormalizationOptions value turns on. Failures go to the shared error
 * list instead of being thrown.
 */
public abstract class NormalizerBase {
    protected final NormalizationOptions options;
    protected final IDataMetadata metadata;
    protected final List<Exception> errors;

    protected NormalizerBase(NormalizationOptions options, IDataMetadata metadata, List<Exception> errors) {
        this.options = options;
        this.metadata = metadata;
        this.errors = errors;
    }

    public abstract void normalize(SqlStatement statement, CteScope scope) throws Exception;

    /** Whether this normalization applies to the statement; by default canApply. */
    protected boolean isApplicable(SqlStatement statement) {
        return canApply(statement);
    }

    /** Queries, and statements with a WHERE clause. */
    protected boolean canApply(SqlStatement statement) {
        return statement instanceof SqlQueryStatement || (statement != null && statement.getCriteria() != null);
    }

    public void apply(SqlStatement statement, CteScope scope) {
        try {
            if (isApplicable(statement)) normalize(statement, scope);
        } catch (Exception e) {
            errors.add(e);
        }
    }

    /**
     * Runs the normalizations that the options turn on over the statement, in place. context is
     * the statement's IDataMetadata and/or IDataConnection (MinMaxOrderRewriter asks the connection
     * whether the source runs its rewrite). The errors are kept in the returned list; with metadata
     * to look columns up in, an unknown or ambiguous column is thrown.
     */
    public static List<Exception> normalizeAll(SqlStatement statement, NormalizationOption option, Object context) throws Exception {
        List<Exception> errors = new ArrayList<Exception>();
        IDataMetadata metadata = context instanceof IDataMetadata ? (IDataMetadata) context : null;
        List<NormalizerBase> steps = new ArrayList<NormalizerBase>();
        if (option.has(NormalizationOptions.DummyTable)) steps.add(new DummyTableHandler(errors));
        if (option.has(NormalizationOptions.FixUniqueAlias)) steps.add(new StatementNormalizer(metadata, errors, NormalizationOptions.FixUniqueAlias));
        if (option.has(NormalizationOptions.Criteria)) steps.add(new CriteriaNormalizer(metadata, errors));
        if (option.has(NormalizationOptions.MinimizeIsnullKeyColumn)) steps.add(new IsnullNormalizer(metadata, errors));
        if (option.has(NormalizationOptions.ReplaceOrLogicalOperatorWithInClause)) steps.add(new OrToInClauseNormalizer(metadata, errors));
        if (option.has(NormalizationOptions.Distinct)) steps.add(new DistinctStatementRewriter(metadata, errors));
        if (context instanceof IDataConnection) {
            for (NormalizationOptions o : new NormalizationOptions[] {NormalizationOptions.TransformMinFunction, NormalizationOptions.TransformMaxFunction}) {
                if (option.has(o)) steps.add(new MinMaxOrderRewriter(o, (IDataConnection) context, metadata, errors));
            }
        }
        CteScope scope = CteScope.of(statement);
        for (NormalizerBase step : steps) step.apply(statement, scope);
        for (Exception e : errors) {
            if (metadata != null && e instanceof DriverException && "Column Ambiguous Exception".equals(((DriverException) e).findFirstProperty("exception.code"))) throw e;
        }
        return errors;
    }
}
