package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.IFunctionResolver;
import cdata.sql.IResultSet;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Resolves the IN (SELECT ...) conditions over a lookup column that the source could answer for a
 * list of values (LookupResult EvaluativeIn tips of the query's evaluation): each sub-query runs
 * first and its values replace it (column IN (v1, v2 ...)), so the rewritten query can go to the
 * source. Null when the query has no such condition.
 */
public class InSubqueryResolver extends ResolverFactory {
	public InSubqueryResolver(DataStore storage, IFunctionResolver functionResolver) {
		super(storage, functionResolver);
	}

	/**
	 * The rewrite needs the access to run the sub-queries, so it is done in processQuery.
	 */
	@Override
	protected SqlQueryStatement rewriteQuery(DataStore storage) {
		return null;
	}

	@Override
	protected MockQueryExecutor processQuery(ExtendedDataAccess access, DataStore storage, boolean fallback) throws Exception {
		SqlParser parser = storage.getQuery().getQuery();
		if (!(parser.getSelect() instanceof SqlSelectStatement))
			return super.processQuery(access, storage, fallback);
		Hashtable<Object, Object> tips = access.executeStatement(storage).getExecutionTips();
		List<SqlConditionInSelect> lookups = new ArrayList<>();
		if (tips != null)
			for (Object key : tips.keySet())
				if (key instanceof SqlConditionInSelect && tips.get(key) instanceof LookupResult
						&& ((LookupResult) tips.get(key)).getMode() == LookupResult.LookupMode.EvaluativeIn)
					lookups.add((SqlConditionInSelect) key);
		if (lookups.isEmpty())
			return super.processQuery(access, storage, fallback);

		boolean modified = false;
		for (SqlConditionInSelect inSelect : lookups) {
			DataStore sub = access.prepareStatement(storage, new SqlParser(inSelect.getRightQuery()), storage.getQueryParameters(), null);
			List<SqlExpression> values = new ArrayList<>();
			IResultSet rs = access.executeQuery(sub, sub.getQueryParameters(), 0);
			try {
				int type = rs.getMetadata()[0].getDataType();
				while (rs.next())
					values.add(new SqlValueExpression(new SqlValue(type, rs.getValue(0), null)));
			} finally {
				rs.close();
			}
			SqlCriteria list = new SqlCriteria(inSelect.getLeft(), ComparisonType.IN,
					new SqlExpressionList(values.toArray(new SqlExpression[values.size()])));
			modified |= new SubqueryListModifier(inSelect, list).modify(parser);
		}
		if (!modified)
			return super.processQuery(access, storage, fallback);
		ExecModel.tracerFor(storage).log("IN sub-queries over lookup columns replaced by their values: " + parser.getSelect(), LogLevel.INFO);
		DataStore mocked = access.prepareStatement(storage, new SqlParser(new RecursiveSelect((SqlSelectStatement) parser.getSelect())),
				storage.getQueryParameters(), storage.getTransaction());
		return new MockQueryExecutor(access, mocked, false);
	}
}
