/*
 * Rewrites DISTINCT in a query statement through a chain of three visitors, but only when
 * DistinctSupportChecker accepts the statement. Exceptions from the check are added to the shared
 * error list rather than thrown.
 */
package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class DistinctStatementRewriter extends NormalizerBase
{
	public DistinctStatementRewriter(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.Distinct, metadata, errors);
	}
	
	@Override
	public void normalize(SqlStatement stmt, CteScope queryContext)
	{
		// Convert QualifiedAsterisks to list of projection columns.
		QualifiedAsteriskVisitor qualifiedAsteriskVisitor = new QualifiedAsteriskVisitor(null, super.errors);
		
		// Rewrite Aggregate functions
		AggregateRewriter aggregateFunctionsVisitor = new AggregateRewriter(qualifiedAsteriskVisitor, super.errors);
		
		// Convert select DISTINCT to GROUPBY
		DistinctVisitor distinctVisitor = new DistinctVisitor(aggregateFunctionsVisitor, super.errors, true);
		// Each visitor is handed the one built before it, so rewrite starts from the distinct
		// visitor with the other two chained behind it. A statement that is not a
		// SqlQueryStatement fails here with ClassCastException.
		distinctVisitor.rewrite((SqlQueryStatement)stmt, metadata, queryContext);
	}
	
	@Override
	protected boolean isApplicable(SqlStatement stmt)
	{
		DistinctSupportChecker checker = new DistinctSupportChecker();

		try
		{
			// If check throws, the exception is recorded and isSupported still decides the result
			// from whatever state the checker holds.
			checker.check(stmt);
		}catch(Exception e) {this.errors.add(e);}

		if (checker.isSupported())
		{
			return true;
		}
		else
			return false;
	}
}
