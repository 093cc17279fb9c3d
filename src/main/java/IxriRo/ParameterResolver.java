package IxriRo;

import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SqlCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

/**
 * Binds the values of a statement's parameters into its parsed query, so the parts that ExecModel
 * pushes to the source carry the values. A parameter is matched by name (QueryParameter.hasName: a
 * leading '@' and case ignored); one with no value is left unbound for the source.
 */
public final class ParameterResolver {
	private ParameterResolver() {
	}

	/**
	 * Returns whether any parameter was bound.
	 */
	public static boolean resolve(SqlParser parser, QueryParameterCollection parameters, SourceDataTimeFormats timeFormats) {
		if (parser == null || parser.getStatement() == null || parameters == null || parameters.isEmpty())
			return false;
		SqlCollection<SqlValueExpression> paramList = parser.getStatement().getParameterList();
		if (paramList == null)
			return false;
		boolean bound = false;
		for (SqlValueExpression param : paramList) {
			if (!param.isParameter())
				continue;
			QueryParameter value = parameters.get(param.getParameterName());
			if (value != null) {
				param.updateValue(new SqlValue(value.getDataType(), value.getOriginalValue(), timeFormats));
				bound = true;
			}
		}
		return bound;
	}
}
