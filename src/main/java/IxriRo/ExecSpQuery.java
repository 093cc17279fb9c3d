/*
 * Runs a stored procedure named by the first argument of an ExecSP table-valued function. fetch
 * first calls prepare, which fills procedureTable, procedureName and parameterValues from the
 * function arguments; the later helpers read those fields, so prepare must run first. For
 * direction 2 it first tries a rowless result whose schema comes from the procedure's parameter
 * metadata. Otherwise it parses a CALL statement with one placeholder per remaining argument,
 * binds the arguments as parameters and has a ProcedureQuery execute it.
 */
package IxriRo;

import cdata.sql.ErrorSource;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCallSPStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;

public class ExecSpQuery extends ResultSetProvider {
	/**
	 * All function arguments: index 0 holds the procedure name, and indexes 1 and up are the
	 * values bound to the CALL placeholders.
	 */
	private SqlCollection<SqlExpression> parameterValues;
	
	private String procedureName;
	private SqlTable procedureTable;
	
	public ExecSpQuery(JdbcConnection owner) {
		super(owner);
	}
	
	@Override
	public IResultSet fetch(int direction) throws Exception {
		prepare();

		// A null from execSpResultSet means the schema-only path was declined, so control falls
		// through to real execution.
		if (direction == 2) {
			IResultSet rs = execSpResultSet(owner, this.query.getQuery(), procedureTable);
			if (rs != null) {
				return rs;
			}
		}
		
		SqlParser callSql = buildCallQuery();
		SQLQuery sqlQuery = new SQLQuery(callSql, query.getCommandType(), query.getQueryId(), query.getBatchId());

		parameters = buildParameters();
		
		ProcedureQuery procQuery = new ProcedureQuery();
		procQuery.setConnection(owner);
		procQuery.setParser(sqlQuery.getQuery());
		procQuery.setOptions(1);
		procQuery.refreshTable();
		
		return procQuery.execute(parameters);
	}
	
	/**
	 * Evaluates the expression to a string and parses it as a possibly qualified table name. The
	 * table is then rebuilt from catalog, schema and name only, so only those three parts carry
	 * over.
	 */
	public static SqlTable toProcedureTable(SqlExpression spName) throws Exception {
		String procedureName = spName.evaluate().getValueAsString(null);
		if (StringUtils.isNullOrEmpty(procedureName)) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE,
				"The first parameter of TabelValueFunction ExecSP should be the procedure name.");
		}
		
		SqlTable t = SqlParseHelpers.parseTable(new SqlTokenizer(procedureName));
		t = SqlTable.createBuilder(
			t.getCatalog(),
			t.getSchema(),
			t.getName()
		).build();
		
		return t;
	}
	
	/**
	 * Returns a rowless result whose columns come from the procedure's result metadata for the
	 * SELECT list. If that metadata is empty, it returns null when EnableExecSpSchemaOnlyQuery is
	 * on and raises an error when it is off.
	 */
	public static IResultSet execSpResultSet(JdbcConnection owner, SqlParser parser, SqlTable procedureTable) throws Exception {
		ColumnInfoList schema;
		schema = buildColumnMetadata(owner, procedureTable, parser.getSelect().getColumns());
		// Empty metadata arises, for example, when a wildcard finds no parameter of type 3; named
		// columns that match nothing have already thrown.
		if (schema.size() == 0) {
			if (owner.getBooleanSetting("EnableExecSpSchemaOnlyQuery", false)) {
				// fall back to normal handling
				return null;
			} else {
				throw ErrorFactory.createErrorWithSource(ErrorSource.CORE,
					"The procedure '{0}' is dynamic and must be executed multiple times to determine its " +
					"outputs. Enable the '{1}' connection property if you want to allow this.",
					new Object[] {procedureTable.getName(), "EnableExecSpSchemaOnlyQuery"}
				);
			}
		}
		
		EmptyResultFactory factory = new EmptyResultFactory(owner, null);
		return factory.setColumns(schema.toArray(), new java.util.Vector<java.util.Vector>()).build();
	}
	
	/**
	 * Maps each selected column to a type-3 entry from the exact-name parameter lookup. A wildcard
	 * adds every type-3 parameter and numbers the ordinals among those alone. A named column takes
	 * the first name match and uses its position in the full list. With parameters [in X, type-3
	 * A, type-3 B], a wildcard yields A=0 and B=1, while selecting B alone yields ordinal 2.
	 */
	private static ColumnInfoList buildColumnMetadata(JdbcConnection owner, SqlTable procedureTable, SqlCollection<SqlColumn> fieldList) throws CodedException {
		SpParameterInfo sp;
		ColumnInfoList columns;
		
		ProcedureParameterList pl = owner.getProcedureParameterListExact(
			procedureTable.getCatalog(),
			procedureTable.getSchema(),
			procedureTable.getName()
		);
		columns = new ColumnInfoList();
		for (SqlColumn field: fieldList) {
			if (field instanceof SqlWildcardColumn) {
				// return all result columns
				int ordinal = 0;
				for (SpParameterInfo pa: pl.getParameters()) {
					sp = pa;
					if (sp.getParamType() == 3) {
						columns.add(new MetaInfo(
							ordinal++,
							sp.getCatalogName(),
							sp.getSchemaName(),
							sp.getProcedureName(),
							sp.getProcedureName(),
							sp.getParameterName(),
							sp.getParameterName(),
							sp.getDataType(),
							0,
							sp.getColumnSize(),
							sp.getPrecision(),
							sp.getScale(),
							false,
							false,
							false,
							true,
							true,
							false,
							false,
							null,
							null,
							null
						));
					}
				}
				continue;
			}
			
			String colname = field.getColumnName();
			String label = StringUtils.isNullOrEmpty(field.getAlias()) ? colname : field.getAlias();
			
			boolean found = false;
			sp = null;
			for (int i = 0; i < pl.size(); i++) {
				sp = pl.getParameter(i);
				if (sp.getParamType() != 3) {
					continue;
				}
				if (StringUtils.isSameName(sp.getParameterName(), colname)) {
					columns.add(new MetaInfo(
						i,
						sp.getCatalogName(),
						sp.getSchemaName(),
						sp.getProcedureName(),
						sp.getProcedureName(),
						colname,
						label,
						sp.getDataType(),
						0,
						sp.getColumnSize(),
						sp.getPrecision(),
						sp.getScale(),
						false,
						false,
						false,
						true,
						true,
						false,
						false,
						null,
						null,
						null
					));
					found = true;
					break;
				}
			}
			// A selected name with no type-3 parameter of that name fails the whole query rather
			// than being skipped.
			if (!found) {
				throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The column [{0}] does not exist.", new Object[] {colname});
			}
		}
		
		return columns;
	}
	
	/**
	 * Argument 0 must evaluate to a non-empty name; the parsed table and its full name are then
	 * kept for the CALL text and the parameter lookup.
	 */
	private void prepare() throws Exception {
		SqlCollection<SqlExpression> parameters = query.getQuery().getSelect().getTable().getTableValueFunction().getValues();
		if (parameters.size() < 1) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "There are no parameters specified in the ExecSP TableValueFunction.");
		}
		String procedureName = parameters.get(0).evaluate().getValueAsString(null);
		if (StringUtils.isNullOrEmpty(procedureName)) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The first parameter of TableValueFunction ExecSP should be the procedure name.");
		}
		procedureTable = toProcedureTable(parameters.get(0));
		this.procedureName = procedureTable.getFullName();
		this.parameterValues = parameters;
	}
	
	/**
	 * Example: ExecSP('p', 1, 'x') has three arguments and yields CALL <full name> (?, ?), while a
	 * lone name yields CALL <full name> ().
	 */
	private SqlParser buildCallQuery() throws Exception {
		// CALL name (?, ?, ...) with one placeholder per argument after the procedure name
		StringBuilder sb = new StringBuilder();
		sb.append("CALL ");
		sb.append(this.procedureName);
		sb.append(" (");
		for (int i = 1; i < this.parameterValues.size(); i++) {
			if (i != 1) {
				sb.append(", ");
			}
			sb.append("?");
		}
		sb.append(")");
		SqlTokenizer t = new SqlTokenizer(sb.toString());
		return new SqlParser(
			sb.toString(),
			new SqlCallSPStatement(t, owner.getDialect()),
			StatementType.CALL
		);
	}
	
	/**
	 * Binds arguments 1 and up in order as parameters named "1", "2", and so on, matching
	 * placeholder order. NULL-typed values become Java null; all others keep their original value.
	 * Fewer arguments than the procedure has parameters are allowed. With 2 parameters, 3 values
	 * fail, and the error reports a limit of 3 that counts the name.
	 */
	private QueryParameterCollection buildParameters() throws Exception {
		QueryParameterCollection parameters = new QueryParameterCollection();
		ProcedureParameterList pl = getProcedureInfo(
			this.procedureTable.getCatalog(),
			this.procedureTable.getSchema(),
			this.procedureTable.getName()
		);
		if (this.parameterValues.size() - 1 > pl.size()) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE,
				"Invalid parameters. The table value function '{0}' should have no more than {1} parameters.",
				new Object[] {this.procedureTable.getName(), (pl.size() + 1)}
			);
		}
		for (int i = 1; i < this.parameterValues.size(); i++) {
			Object value;
			SqlExpression expression = this.parameterValues.get(i);
			SqlValue sv = expression.evaluate();
			if (sv.getValueType() == SqlValueType.NULL) {
				value = null;
			} else {
				value = sv.getOriginalValue();
			}
			QueryParameter parameter = new QueryParameter(i + "", value);
			parameter.setSourceDateTimeFormats(owner.getTimeFormats());
			parameters.add(parameter);
		}
		return parameters;
	}

	/**
	 * Uses the pattern-based lookup, unlike the exact lookup in buildColumnMetadata.
	 */
	private ProcedureParameterList getProcedureInfo(String catalog, String schema, String name) throws CodedException {
		return this.owner.getProcedureParameterListByPattern(
			catalog,
			schema,
			name
		);
	}
}
