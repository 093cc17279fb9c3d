package IxriRo;

import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;

import java.util.Hashtable;
import java.util.List;

/**
 * The meta-query evaluation of QueryPushdownChecker. A query that reads none of the engine's
 * metadata tables is None (the data source answers it); one that reads them is Complete when the
 * metadata access can answer all of it and Partial otherwise. A query with no table at all keeps
 * the evaluation the checker was given.
 */
public class MetaQueryEvaluation implements IQueryEvaluationResult {
	private final IQueryEvaluationResult base;
	private final IQueryEvaluationResult evaluated;
	private final boolean usesTable;
	private final boolean noTables;

	public MetaQueryEvaluation(IQueryEvaluationResult base, IQueryEvaluationResult evaluated, boolean usesTable, boolean noTables) {
		this.base = base;
		this.evaluated = evaluated;
		this.usesTable = usesTable;
		this.noTables = noTables;
	}

	private IQueryEvaluationResult source() {
		return noTables && base != null ? base : evaluated;
	}

	@Override
	public ResultInfo getResultInfo() {
		if (noTables)
			return base != null ? base.getResultInfo() : ResultInfo.None;
		if (!usesTable)
			return ResultInfo.None;
		return evaluated.getResultInfo() == ResultInfo.Complete ? ResultInfo.Complete : ResultInfo.Partial;
	}

	@Override
	public List<Object> getUnsupportedElements() {
		return source().getUnsupportedElements();
	}

	@Override
	public Hashtable<OperationRank, List<Object>> getUnsupportedOperations() {
		return source().getUnsupportedOperations();
	}

	@Override
	public Hashtable<Object, Object> getExecutionTips() {
		return source().getExecutionTips();
	}
}
