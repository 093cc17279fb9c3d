package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * A local operator that ExtendedDataAccess.createJoin hands the evaluator: the rows of one table
 * source (TableSource), or of a UNION, INTERSECT or EXCEPT of two queries (UnionOperator and its
 * subclasses). open positions it before its first row, next appends the values of its next row
 * to the given row and returns it, or returns null when no row is left.
 */
public interface JoinResult {
	ColumnInfo[] open(PlanState plan, EvaluatorRow outerRow, int behaviour) throws Exception;

	EvaluatorRow next(EvaluatorRow row) throws Exception;

	ColumnInfo[] getMetadata();

	void close() throws Exception;
}
