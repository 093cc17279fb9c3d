/*
 * Normalizes a SQL statement by running a StatementRewriter over it with the metadata and the
 * collected error list. Whether a statement is normalized at all is left to canApply.
 */
package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

final class StatementNormalizer extends NormalizerBase {

	public StatementNormalizer(IDataMetadata metadata, List<Exception> exceptions, NormalizationOptions options) {
		super(options, metadata, exceptions);
	}

	@Override
	public void normalize(SqlStatement sqlStatement, CteScope queryContext) {
		// A new rewriter is created on each call and shares this normalizer's error list.
		new StatementRewriter(null, errors).rewrite(sqlStatement, metadata, queryContext);
	}
	
	@Override
    protected boolean isApplicable(SqlStatement sqlStatement) {
        // Whether a statement can be normalized is decided entirely by canApply.
        return canApply(sqlStatement);
    }
		
}
