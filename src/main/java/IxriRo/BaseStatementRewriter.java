package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * One normalization step over a statement. Steps are chained: each one is built around the step
 * that runs before it (parent), and run() runs the chain in that order. A failing step puts its
 * exception into the shared errors list and the next step still runs.
 */
public abstract class BaseStatementRewriter {
    protected final BaseStatementRewriter parent;
    protected final List<Exception> errors;

    protected BaseStatementRewriter(BaseStatementRewriter parent, List<Exception> errors) {
        this.parent = parent;
        this.errors = errors;
    }

    /** Rewrites the statement in place; nested statements go through a ScopeTracker. */
    public abstract void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope scope) throws Exception;

    public void run(SqlStatement statement, IDataMetadata metadata, CteScope scope) {
        if (parent != null) parent.run(statement, metadata, scope);
        try {
            rewrite(statement, metadata, scope);
        } catch (Exception e) {
            errors.add(e);
        }
    }
}
