/*
 * Turns parsed SQL statement trees from the cdata.sql library into text pieces: whole SQL strings,
 * column lists, WHERE criteria, ORDER BY and GROUP BY lists, limit and offset numbers, parameter
 * lists, and column lists for DML statements. Whole statements go through buildStatementSql, which
 * picks a SqlBuilder dialect from configuration. The two criteria writers walk the condition tree
 * recursively: one emits optionally bracketed names with simple quoting, the other uses
 * RebuildOptions and each column's JDBC type to emit typed literals. The class holds only static
 * constants, so one instance can serve any number of calls. When the statement type does not
 * match, the four get...SelectQuery methods return null and most other methods return an empty
 * string.
 */
package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.ErrorSource;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SortOrder;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGetDeletedStatement;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class QueryTextBuilder {

		public static final String tableName = "Table";
		public static final String joinTableName = "JoinTable";
		public static final String tempSelectTableName = "TempSelectTable";
		public static final String queryName = "Query";
		public static final String insertSelectName = "InsertSelect";
		public static final String upsertSelectName = "UpsertSelect";
		public static final String updateSelectName = "UpdateSelect";
		public static final String deleteSelectName = "DeleteSelect";
		public static final String aliasedQueryName = "AliasedQuery";
		public static final String msQueryName = "MSQuery";
		public static final String criteriaName = "Criteria";
		public static final String criteriaQName = "Criteriaq";
		public static final String criteriaTempDbName = "CriteriaTempDB";
		public static final String orderByName = "OrderBy";
		public static final String orderByQName = "OrderByq";
		public static final String groupByName = "GroupBy";
		public static final String groupByQName = "GroupByq";
		public static final String limitName = "Limit";
		public static final String offsetName = "Offset";
		public static final String selectColumnsName = "SelectColumns";
		public static final String parameterNamesName = "ParameterNames";
		public static final String parameterValuesName = "ParameterValues";
		public static final String parameterDataTypesName = "ParameterDataTypes";
		public static final String isJoinName = "IsJoin";
		public static final String isSchemaOnlyName = "IsSchemaOnly";
		public static final String nullUpdatesName = "NullUpdates";
		public static final String bulkOperationColumnsName = "BulkOperationColumns";
		public static final String tempTableColumnsName = "TempTableColumns";
	
	public QueryTextBuilder() {
	}
	
	/**
	 * Returns SQL text for the SELECT that feeds an INSERT ... SELECT, or null when the statement
	 * is not an insert or has no source select. The same pattern repeats below for upsert, update
	 * and delete.
	 */
	public String getInsertSelectQuery(SqlStatement statement) throws CodedException {
		if ((statement instanceof SqlInsertStatement) && ((SqlInsertStatement)statement).getSelect() != null) {
			return buildStatementSql(((SqlInsertStatement)statement).getSelect());
		}
		return null;
	}

	public String getUpsertSelectQuery(SqlStatement statement) throws CodedException {
		if ((statement instanceof SqlUpsertStatement) && ((SqlUpsertStatement)statement).getSelect() != null) {
			return buildStatementSql(((SqlUpsertStatement)statement).getSelect());
		}
		return null;
	}

	public String getUpdateSelectQuery(SqlStatement statement) throws CodedException {
		if ((statement instanceof SqlUpdateStatement) && ((SqlUpdateStatement)statement).getSelect() != null) {
			return buildStatementSql(((SqlUpdateStatement)statement).getSelect());
		}
		return null;
	}

	public String getDeleteSelectQuery(SqlStatement statement) throws CodedException {
		if ((statement instanceof SqlDeleteStatement) && ((SqlDeleteStatement)statement).getSelect() != null) {
			return buildStatementSql(((SqlDeleteStatement)statement).getSelect());
		}
		return null;
	}

	/**
	 * Returns the table read by the nested select of a DML statement. The branches are tested in
	 * the order insert, delete, update, upsert, and the result stays "" when none of them has a
	 * select.
	 */
	public String getSelectTableName(SqlStatement statement) throws CodedException {
		String tableName = "";
		if ((statement instanceof SqlInsertStatement) && ((SqlInsertStatement)statement).getSelect() != null) {
      tableName = ((SqlInsertStatement)statement).getSelect().getTableName();
    } else if ((statement instanceof SqlDeleteStatement) && ((SqlDeleteStatement)statement).getSelect() != null) {
			tableName = ((SqlDeleteStatement)statement).getSelect().getTableName();
    } else if ((statement instanceof SqlUpdateStatement) && ((SqlUpdateStatement)statement).getSelect() != null) {
			tableName = ((SqlUpdateStatement)statement).getSelect().getTableName();
    } else if ((statement instanceof SqlUpsertStatement) && ((SqlUpsertStatement)statement).getSelect() != null) {
			tableName = ((SqlUpsertStatement)statement).getSelect().getTableName();
    }
		return tableName;
	}

	public String buildSql(SqlStatement statement) throws CodedException {
			return buildStatementSql(statement);
	}

	/**
	 * Parses the text and reformats it with the shared driver formatter. Any parse or format
	 * exception is swallowed and the input is returned unchanged, so a parse failure does not
	 * reach callers.
	 */
	public String rewriteSql (String aliasedSql) throws CodedException {
			String rewrittenQuery;
			try {
				  SqlParser parser = SqlParser.Parse(aliasedSql);
					rewrittenQuery = DriverInstance.sqlFormatter.format(parser);
			} catch (Exception e) {
					rewrittenQuery = aliasedSql;
			}
			return rewrittenQuery;
	}
	
	/**
	 * Builds a comma-separated column list for a SELECT. Constant columns are dropped. A formula
	 * column is kept whole as name(args) when functionSupport reports it as server-side, and
	 * otherwise is replaced by the plain columns it references. Plain columns are deduplicated.
	 * Example: SELECT A, UPPER(B), A, with UPPER not server-side, gives "A,B".
	 */
	public String getSelectColumnList(AbstractRecordList functionSupport, SqlStatement statement) throws CodedException {
		StringBuffer strColumnList = new StringBuffer();
		if ((statement instanceof SqlSelectStatement) && statement.getColumns() != null) {
				ArrayList<String> selectColumns = new ArrayList<String>();
				for (SqlColumn column : statement.getColumns()) {
						if (column instanceof SqlConstantColumn) {
								continue;
						}
						if (column instanceof SqlFormulaColumn) {
								if (functionSupport.isServerSideFunction(statement.getTable(), (SqlFormulaColumn)column, false)) {
										appendFormulaExpression((SqlFormulaColumn)column, strColumnList);
								} else {
										appendFormulaColumnNames((SqlFormulaColumn)column, strColumnList, selectColumns);
								}
						} else {
							// selectColumns is shared with appendFormulaColumnNames, so a column
							// used both directly and inside a formula is listed once. Server-side
							// formula text is never recorded in it.
							if (!selectColumns.contains(column.getColumnName())) {
								selectColumns.add(column.getColumnName());
								if (strColumnList.length() > 0) {
									strColumnList.append(",");
								}
								strColumnList.append(column.getColumnName());
							}
						}
				}
		}
		// This is also reached for non-select statements, or when only constants were selected, so
		// the caller gets a select-all.
		if (strColumnList.length() == 0) {
				strColumnList.append("*");
		}
		return strColumnList.toString();
	}

	/**
	 * Produces a WHERE body with its outer parentheses removed. appendCriteria wraps every node,
	 * so "((A = x) AND (B = y))" becomes "(A = x) AND (B = y)". A string of two characters or
	 * fewer, including "", is returned as is.
	 */
	public String getCriteriaClause(SqlStatement statement, ColumnProperties columnProps, boolean useQuotedStrings) throws CodedException {
		StringBuilder criteriaClause = new StringBuilder();
		if ((statement instanceof SqlSelectStatement) && statement.getCriteria() != null) {
			appendCriteria(statement.getCriteria(), criteriaClause, columnProps, statement.getColumns(), useQuotedStrings);
		}
		String tempCriteria = criteriaClause.toString();
		if (tempCriteria.length() > 2) {
				tempCriteria = tempCriteria.substring(1, tempCriteria.length() - 1);
		}
		return tempCriteria;
	}
		
	public String getCriteriaSql(SqlStatement statement, ColumnProperties columnProps) throws CodedException {
			StringBuilder criteriaClause = new StringBuilder();
			if ((statement instanceof SqlSelectStatement) && statement.getCriteria() != null) {
					// Uses the driver's default RebuildOptions, which the side writers pass on to
					// the tokenizer when quoting literals and writing named parameters.
					appendCriteriaWithOptions(statement.getCriteria(), criteriaClause, DriverInstance.optionsHolder.defaultOptions(), statement.getColumns(), columnProps);
			}
			return criteriaClause.toString();
	}

	/**
	 * Recursively writes a condition tree. Each AND/OR node becomes "(left OP right)" and each
	 * leaf becomes "(name OPERATOR value)", with the name in square brackets when useQuotedStrings
	 * is set.
	 */
	private void appendCriteria(SqlExpression expr, StringBuilder criteriaClause, ColumnProperties columnProps, SqlCollection<SqlColumn> columns, boolean useQuotedStrings) throws CodedException {
			if (expr instanceof SqlCondition) {
					SqlCondition cond = (SqlCondition)expr;
					criteriaClause.append("(");
					appendCriteria(cond.getLeft(), criteriaClause, columnProps, columns, useQuotedStrings);
					criteriaClause.append(" ");
					// Or falls through into default, which only breaks. Any other logic operator
					// therefore adds nothing between the two sides.
					switch (cond.getLogicOp()) {
							case And:
								criteriaClause.append("AND ");
								break;
							case Or:
								criteriaClause.append("OR ");
							default:
								break;
					}
					appendCriteria(cond.getRight(), criteriaClause, columnProps, columns, useQuotedStrings);
					criteriaClause.append(")");
			} else {
					// Any node that is not a condition is cast to a criteria leaf; any other
					// expression type here raises ClassCastException.
					SqlCriteria criteria = (SqlCriteria)expr;
					
					String leftName = criteria.getResolvedLeftName();
					// Maps a select alias back to its source column name, skipping formula
					// columns. The loop does not stop on a match, so later columns are compared
					// against the already mapped name.
					for (SqlColumn column : columns) {
							if (!(column instanceof SqlFormulaColumn) && column.getAlias().equals(leftName)) {
									leftName = column.getColumnName();
							}
					}
					criteriaClause.append("(");
					if (useQuotedStrings) {
              criteriaClause.append("["+leftName+"]");
          } else {
              criteriaClause.append(leftName);
          }
					criteriaClause.append(" ").append(criteria.getOperatorAsString().toUpperCase()).append(" ");
					SqlExpression right = criteria.getRight();
					// A parameter with a bound value is turned into a literal. It is typed NUMBER
					// when the column properties give the column a system data type other than
					// "string", and STRING otherwise. Example: Id with SystemDataType Int and
					// value 5 becomes the NUMBER literal 5.
					if (criteria.isRightParameter()) {
							SqlValueExpression rightValue = (SqlValueExpression)criteria.getRight();
							if ((rightValue != null) && (rightValue.getParameterValue() != null)) {
									SqlValueType valueType = SqlValueType.STRING;
									String systemDataType = "string";
									if (columnProps.hasDataType(leftName)) {
                			systemDataType = columnProps.getColumnProperty(leftName, "SystemDataType").toLowerCase();
                	}
                	if (!systemDataType.equals("string")) {
 											valueType = SqlValueType.NUMBER;
                	}
									right = new SqlValueExpression(valueType, rightValue.getParameterValueAsString());
							}
					}
					// Only a parameter still lacking a value is written by name. Everything else
					// is evaluated and quoted by the tokenizer, and evaluation errors are rethrown
					// as CORE coded errors.
					if (SqlParseHelpers.isParameter(right)) {
							criteriaClause.append(((SqlValueExpression)right).getParameterName());
					} else {
							try {
									criteriaClause.append(SqlTokenizer.Quote(right.evaluate()));
							} catch (Exception exception) {
									throw ErrorFactory.wrapError(exception, ErrorSource.CORE);
							}
					}
					criteriaClause.append(")");
			}
	}

	/**
	 * Typed variant of appendCriteria. It brackets the tree recursively in the same way, but
	 * writes each leaf's sides through appendCriteriaLeft and appendCriteriaRight using the
	 * column's JDBC type.
	 */
	private void appendCriteriaWithOptions(SqlExpression expr, StringBuilder criteriaClause, RebuildOptions options, SqlCollection<SqlColumn> columns, ColumnProperties columnProps) throws CodedException {
			if (expr instanceof SqlCondition) {
					SqlCondition cond = (SqlCondition)expr;
					criteriaClause.append("(");
					appendCriteriaWithOptions(cond.getLeft(), criteriaClause, options, columns, columnProps);
					criteriaClause.append(" ");
					switch (cond.getLogicOp()) {
							case And:
								criteriaClause.append("AND ");
								break;
							case Or:
								criteriaClause.append("OR ");
							default:
								break;
					}
					appendCriteriaWithOptions(cond.getRight(), criteriaClause, options, columns, columnProps);
					criteriaClause.append(")");
			} else {
					SqlCriteria criteria = (SqlCriteria)expr;
					
					// The left side is cast to SqlColumn and its raw column name is taken, then
					// mapped from alias to real name. The null check skips the comparison when
					// that name is absent.
					String leftName = ((SqlColumn)criteria.getLeft()).getColumnName();
					for (SqlColumn column : columns) {
							if (column instanceof SqlFormulaColumn) {
									continue;
							}
							if (leftName != null) {
									if (leftName.equals(column.getAlias())) {
											leftName = column.getColumnName();
									}
							}
					}
					// A column without a known type is treated as VARCHAR, which leads both side
					// writers to plain quoted output.
					int dataType = Types.VARCHAR;
					if (columnProps.hasDataType(leftName)) {
							dataType = columnProps.getDataType5(leftName);
					}
					criteriaClause.append("(");
					appendCriteriaLeft(criteria, criteriaClause, options, dataType);
					// With no operator, only the left side is written inside the parentheses.
					if (criteria.getOperatorAsString() != null && criteria.getOperatorAsString().length() > 0) {
							criteriaClause.append(" ").append(criteria.getOperatorAsString().toUpperCase()).append(" ");
							appendCriteriaRight(criteria, criteriaClause, criteria.getRight(), options, dataType);
					}
					criteriaClause.append(")");
			}
	}

	/**
	 * Writes the left side of a leaf. A formula column is rendered by a fresh SqlBuilder, a
	 * parameter becomes a named parameter, and anything else is evaluated to a literal.
	 */
	private void appendCriteriaLeft(SqlCriteria criteria, StringBuilder criteriaClause, RebuildOptions options, int dataType) throws CodedException {
			if (criteria.getLeft() instanceof SqlFormulaColumn) {
					SqlBuilder sqlBuilder;
					try {
							sqlBuilder = SqlBuilder.createBuilder();
							sqlBuilder.buildExpr(criteria.getLeft());
					} catch (Exception exception) {
							throw ErrorFactory.wrapError(exception, ErrorSource.CORE);
					}
					try {
							criteriaClause.append(sqlBuilder.build());
					} catch (Exception exception) {
							throw ErrorFactory.wrapError(exception, ErrorSource.CORE);
					}
			} else if (criteria.isLeftParameter()) {
					criteriaClause.append(((SqlValueExpression)criteria.getLeft()).getValueAsNamedParameter(options));
			} else {
					Object leftValue = null;
					try {
							leftValue = criteria.getLeft().evaluate();
					} catch (Exception exception) {
							throw ErrorFactory.wrapError(exception, ErrorSource.CORE);
					}
					// When a literal is compared with a literal right side, a DATE or TIMESTAMP
					// column wraps the left value in TIMESTAMP(...) and a TIME column wraps it in
					// TIME(...), so both sides carry matching typed literals. When the right side
					// is a parameter or a formula, the value is quoted plainly.
					if ((dataType != Types.DATE && dataType != Types.TIMESTAMP) || criteria.isRightParameter() || criteria.getRight() instanceof SqlFormulaColumn) {
						if (dataType == Types.TIME && !criteria.isRightParameter() && !(criteria.getRight() instanceof SqlFormulaColumn)) {
							criteriaClause.append("TIME("+SqlTokenizer.Quote((SqlValue)leftValue, options)+")");
						} else {
							criteriaClause.append( SqlTokenizer.Quote((SqlValue)leftValue, options));
						}
					} else {
							criteriaClause.append("TIMESTAMP("+SqlTokenizer.Quote((SqlValue)leftValue, options)+")");
					}
			}
	}
	
	/**
	 * Writes the right side of a leaf. The caller passes criteria.getRight() as right, so the
	 * formula test and the parameter test look at the same expression.
	 */
	private void appendCriteriaRight(SqlCriteria criteria, StringBuilder criteriaClause, SqlExpression right, RebuildOptions options, int dataType) throws CodedException {
			if (criteria.getRight() instanceof SqlFormulaColumn) {
					Object expressionSql = null;
					try {
							SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
							expressionSql = sqlBuilder.buildExpr(criteria.getRight());
					} catch (Exception exception) {
							throw ErrorFactory.wrapError(exception, ErrorSource.CORE);
					}
					criteriaClause.append(expressionSql);
			} else if (SqlParseHelpers.isParameter(right)) {
					criteriaClause.append(((SqlValueExpression)right).getValueAsNamedParameter(options));
			} else {
					Object evaluated = null;
					try {
							evaluated = right.evaluate();
					} catch (Exception exception) {
							throw ErrorFactory.wrapError(exception, ErrorSource.CORE);
					}
					SqlValue rightValue = (SqlValue)evaluated;
					// A boolean column gets an unquoted 1 or 0. Example: a literal true is written
					// as 1.
					if (dataType == Types.BOOLEAN) {
							try {
									rightValue = new SqlValue(SqlValueType.BOOLEAN, (rightValue.getValueAsBool(false) ? "1" : "0"));
							} catch (Exception exception) {
									throw ErrorFactory.wrapError(exception, ErrorSource.CORE);
							}
							criteriaClause.append(rightValue.getValueAsString(""));
					} else if ((dataType == Types.DATE || dataType == Types.TIMESTAMP || dataType == Types.TIME) && !criteria.isRightParameter() && !(criteria.getRight() instanceof SqlFormulaColumn)) {
							DateTimeValue dtv = DateTimeValue.parse(rightValue.getValueAsString(""));
							try {
									rightValue = new SqlValue(SqlValueType.STRING, ((DateTimeValue)dtv).format("yyyy-MM-dd HH:mm:ss"));
							} catch (Exception exception) {
									throw ErrorFactory.wrapError(exception, ErrorSource.CORE);
							}
							if (dataType == Types.DATE || dataType == Types.TIMESTAMP) {
									criteriaClause.append("TIMESTAMP("+SqlTokenizer.Quote(rightValue, options)+")");
							} else {
									criteriaClause.append("TIME("+SqlTokenizer.Quote(rightValue, options)+")");
							}
					} else {
							criteriaClause.append(SqlTokenizer.Quote(rightValue, options));
					}
			}
	}

	/**
	 * Joins ORDER BY items as "name ASC" or "name DESC" separated by ", ". Example: two specs with
	 * brackets on give "[A] ASC, [B] DESC". Any order other than Asc is written as DESC.
	 */
	public String getOrderBySql(SqlStatement statement, boolean colNamesInBrackets) throws CodedException {
		StringBuilder sql = new StringBuilder();
		if (statement instanceof SqlQueryStatement) {            
			SqlQueryStatement queryStmt = (SqlQueryStatement)statement;
			if (queryStmt.getOrderBy() != null) {
				int index = 0;
				for (SqlOrderSpec spec : (SqlCollection<SqlOrderSpec>)queryStmt.getOrderBy()) {
					if (index++ != 0) {
						sql.append(", ");
					}
					if (colNamesInBrackets) {
            sql.append("["+spec.getResolvedColumnName()+"]");
          } else {
              sql.append(spec.getResolvedColumnName());
          }
					sql.append(" " + (spec.getOrder() == SortOrder.Asc ? "ASC" : "DESC"));
				}
			}
		}
		return sql.toString();
	}

	/**
	 * Lists GROUP BY columns in the same format, without a sort direction. Non-column expressions
	 * are skipped, and the separator counter advances only for columns, so no stray comma appears.
	 */
	public String getGroupBySql(SqlStatement statement, boolean colNamesInBrackets) throws CodedException {
		StringBuilder sql = new StringBuilder();
		if (statement instanceof SqlSelectStatement) {
			SqlSelectStatement selectStmt = (SqlSelectStatement)statement;
			if (selectStmt.getGroupBy() != null) {
				int index = 0;
				for (SqlExpression expr : (SqlCollection<SqlExpression>)selectStmt.getGroupBy()) {
					if (expr instanceof SqlColumn) {
						if (index++ != 0) {
							sql.append(", ");
						}
						if (colNamesInBrackets) {
						  sql.append("["+((SqlColumn)expr).getColumnName()+"]");
            } else {
						  sql.append(((SqlColumn)expr).getColumnName());
            }
					}
				}
			}
		}
		return sql.toString();
	}

	/**
	 * Returns the limit as decimal text, or "" when the limit is negative. Example: a limit of 10
	 * gives "10", and -1 gives "".
	 */
	public String getLimitText(SqlStatement statement) throws CodedException {
			String limitText = "";
			if ((statement instanceof SqlQueryStatement) && (statement instanceof SqlSelectStatement)) {
					SqlQueryStatement queryStatement = (SqlQueryStatement)statement;
					if (queryStatement.getLimit() >= 0) {
							limitText = (new StringBuilder().append("").append(queryStatement.getLimit())).toString();
					}
			}
			return limitText;
	}
	
	/**
	 * Same rule for the offset. Example: 20 gives "20", and a negative offset gives "".
	 */
	public String getOffsetText(SqlStatement statement) throws CodedException {
			String limitText = "";
			if ((statement instanceof SqlQueryStatement) && (statement instanceof SqlSelectStatement)) {
					SqlQueryStatement queryStatement = (SqlQueryStatement)statement;
					if (queryStatement.getOffset() >= 0) {
							limitText = (new StringBuilder().append("").append(queryStatement.getOffset())).toString();
					}
			}
			return limitText;
	}

	/**
	 * Comma-joins parameter names in collection order; a null collection gives "".
	 */
	public String getParameterNames(QueryParameterCollection parameters) throws CodedException {
			String parameterNames = "";
			int parametersCount = ((parameters == null) ? 0 : parameters.size());
			if (parameters == null) {
					return parameterNames;
			}
			for (int j = 0; j < parametersCount; j++) {
					if (j > 0) {
							parameterNames += ",";
					}
					QueryParameter parameter = parameters.get(j);
					parameterNames += parameter.getName();
			}
			return parameterNames;
	}

	/**
	 * Collects each parameter value as a string and joins the values with StringUtils.join; a null
	 * collection gives "".
	 */
	public String getParameterValues(QueryParameterCollection parameters) throws CodedException {
			String parameterValues = "";
			if (parameters == null) {
					return parameterValues;
			}
			
			int parametersCount = (parameters == null) ? 0 : parameters.size();
			String[] values = new String[parametersCount];
			for (int j = 0; j < parametersCount; j++) {
					values[j] = parameters.get(j).getValueAsString();
			}
			parameterValues = StringUtils.join(",", values, true);
			return parameterValues;
	}
	
	/**
	 * Comma-joins each parameter's type name from DataTypes.toTypeName, in collection order; a
	 * null collection gives "".
	 */
	public String getParameterDataTypes(QueryParameterCollection parameters) throws CodedException {
			String parameterDataTypes = "";
			int parametersCount = ((parameters == null) ? 0 : parameters.size());
			if (parameters == null) {
					return parameterDataTypes;
			}
			for (int j = 0; j < parametersCount; j++) {
					if (j > 0) {
							parameterDataTypes += ",";
					}
					QueryParameter parameter = parameters.get(j);
					parameterDataTypes += DataTypes.toTypeName(parameter.getDataType());
			}
			return parameterDataTypes;
	}

	/**
	 * Each listed statement kind returns its own table name; any other type yields "".
	 */
	public String getTargetTableName(SqlStatement statement) throws CodedException {
			if (statement instanceof SqlSelectStatement) {
					return statement.getTableName();
			} else if (statement instanceof SqlInsertStatement) {
					return statement.getTableName();
			} else if (statement instanceof SqlUpsertStatement) {
        return statement.getTableName();
			} else if (statement instanceof SqlDeleteStatement) {
					return statement.getTableName();
			} else if (statement instanceof SqlUpdateStatement) {
					return statement.getTableName();
			} else if (statement instanceof SqlGetDeletedStatement) {
					return statement.getTableName();
			} else {
					return "";
			}
	}

	/**
	 * Returns the text "true" or "false" rather than a boolean; a select whose join collection is
	 * null or empty gives "false".
	 */
	public String hasJoins(SqlStatement statement) throws CodedException {
			String returnVal = "false";
			if ((statement instanceof SqlSelectStatement) && ((SqlSelectStatement)statement).getJoins() != null && ((SqlSelectStatement)statement).getJoins().size() > 0) {
					returnVal = "true";
			}
			return returnVal;
	}

	/**
	 * Returns the comma-joined table names of the joins, in join order.
	 */
	public String getJoinTableNames(SqlStatement statement) throws CodedException {
			String returnVal = "";
			if ((statement instanceof SqlSelectStatement) && ((SqlSelectStatement)statement).getJoins() != null && ((SqlSelectStatement)statement).getJoins().size() > 0) {
				for (SqlJoin join : ((SqlSelectStatement)statement).getJoins()) {
						if (returnVal.length() > 0) {
							returnVal += ",";
						}
						returnVal += join.getTableName();
				}
			}
			return returnVal;
	}

	/**
	 * Lists update columns whose new value is null: either a literal NULL, or a parameter with no
	 * expression or no bound value. Example: SET A = NULL, B = ?, C = 1 with B unbound gives
	 * "A,B".
	 */
	public String getNullUpdateColumns(SqlStatement statement) throws CodedException {
			StringBuffer nullColumns = new StringBuffer(200);
			if (statement instanceof SqlUpdateStatement) {
					for (SqlColumn column : ((SqlUpdateStatement)statement).getColumns()) {
							boolean isNull = false;
							if (column.isValueNull() == true) {
									isNull = true;
							} else if (column.isValueParameter() == true) {
									SqlValueExpression rightExpr = (SqlValueExpression)column.getValueExpr();
									if ((rightExpr == null) || (rightExpr.getParameterValue() == null)) {
											isNull = true;
									}
							}
							if (isNull) {
									if (nullColumns.length() > 0) {
										nullColumns.append(",");
									}
									nullColumns.append(column.getColumnName());
							}
					}
			}
			return nullColumns.toString();
	}

	/**
	 * Lists update columns whose value evaluates to an empty string; columns with no value
	 * expression are skipped.
	 */
	public String getEmptyValueColumns(SqlStatement statement) throws CodedException {
			StringBuilder emptyColumns = new StringBuilder(256);
			if (statement instanceof SqlUpdateStatement) {
				for (SqlColumn column : ((SqlUpdateStatement)statement).getColumns()) {
					if (column.getValueExpr() != null) {
							SqlValue value = column.getValueExpr().evaluate();
							if(value != null && "".equals(value.getValueAsString(""))) {
									emptyColumns.append(column.getColumnName()).append(",");
							}
					}
				}
			}
			// Every name is followed by a comma, so the last character is trimmed off. Example:
			// "A,B," becomes "A,B".
			return ((emptyColumns.length() > 0) ? emptyColumns.substring(0, emptyColumns.length() - 1) : "");
	}

	/**
	 * Returns bracketed, comma-joined column names for a DML statement that has a source select.
	 * For insert, update and upsert the names come from the statement itself; for delete they come
	 * from its select. Example: INSERT INTO T (A, B) SELECT ... gives "[A],[B]".
	 */
	public String getDmlColumnNames(SqlStatement statement) throws CodedException {
			SqlCollection<String> columns = null;
    	if ((statement instanceof SqlInsertStatement) && ((SqlInsertStatement)statement).getSelect() != null) {
        columns = ((SqlInsertStatement) statement).GetColumnNames();
      } else if ((statement instanceof SqlUpdateStatement) && ((SqlUpdateStatement)statement).getSelect() != null) {
        columns = ((SqlUpdateStatement) statement).GetColumnNames();
      } else if ((statement instanceof SqlUpsertStatement) && ((SqlUpsertStatement)statement).getSelect() != null) {
        columns = ((SqlUpsertStatement) statement).GetColumnNames();
      } else if ((statement instanceof SqlDeleteStatement) && ((SqlDeleteStatement)statement).getSelect() != null) {
        columns = ((SqlDeleteStatement) statement).getSelect().GetColumnNames();
      }
			if (columns != null) {
				StringBuilder builtColumns = new StringBuilder();
				for (String column : columns) {
					if (builtColumns.length() > 0) {
						builtColumns.append(",");
					}
					builtColumns.append("["+column+"]");
				}
				return builtColumns.toString();
			} else {
				return "";
			}
	}

	/**
	 * Same format, but the names are always taken from the nested select, such as the columns
	 * produced by the SELECT of an INSERT ... SELECT.
	 */
	public String getSelectColumnNames(SqlStatement statement) throws CodedException {
			SqlCollection<String> columns = null;
    	if ((statement instanceof SqlInsertStatement) && ((SqlInsertStatement)statement).getSelect() != null) {
        columns = ((SqlInsertStatement) statement).getSelect().GetColumnNames();
      } else if ((statement instanceof SqlUpdateStatement) && ((SqlUpdateStatement)statement).getSelect() != null) {
        columns = ((SqlUpdateStatement) statement).getSelect().GetColumnNames();
      } else if ((statement instanceof SqlUpsertStatement) && ((SqlUpsertStatement)statement).getSelect() != null) {
        columns = ((SqlUpsertStatement) statement).getSelect().GetColumnNames();
      } else if ((statement instanceof SqlDeleteStatement) && ((SqlDeleteStatement)statement).getSelect() != null) {
        columns = ((SqlDeleteStatement) statement).getSelect().GetColumnNames();
      }
			if (columns != null) {
				StringBuilder builtColumns = new StringBuilder();
				for (String column : columns) {
					if (builtColumns.length() > 0) {
						builtColumns.append(",");
					}
					builtColumns.append("["+column+"]");
				}
				return builtColumns.toString();
			} else {
				return "";
			}
	}

	/////////////////
	// private methods
	/////////////////
	
	private void appendFormulaColumnNames(SqlFormulaColumn formulaColumn, StringBuffer strColumnList, List selectColumns) {
			// Flattens a formula into the plain columns it uses, recursing into nested formulas.
			// Non-column parameters such as constants add nothing, and names already in
			// selectColumns are not repeated. Example: CONCAT(A, UPPER(B), 'x') adds A and B.
			for (SqlExpression expression : formulaColumn.getParameters()) {
					if (expression instanceof SqlColumn) {
							SqlColumn column = (SqlColumn)expression;
							if (column instanceof SqlFormulaColumn) {
									appendFormulaColumnNames((SqlFormulaColumn)column, strColumnList, selectColumns);
							} else {
								if (!selectColumns.contains(column.getColumnName())) {
									selectColumns.add(column.getColumnName());
									if (strColumnList.length() > 0) {
											strColumnList.append(",");
									}
									strColumnList.append(column.getColumnName());
								}
							}
					}
			}
	}

	/**
	 * Writes a formula as name(arg,...), preceded by a comma when the list is not empty. Nested
	 * formulas are rendered into their own empty buffer, so the inner call adds no leading comma,
	 * and non-column parameters are left out. Example: CONCAT(A, UPPER(B)) gives
	 * "CONCAT(A,UPPER(B))".
	 */
	private void appendFormulaExpression(SqlFormulaColumn formulaColumn, StringBuffer strColumnList) {
			if (strColumnList.length() > 0) {
					strColumnList.append(",");
			}
			boolean isFirst = true;
			strColumnList.append(formulaColumn.getColumnName()+"(");
			for (SqlExpression expression : formulaColumn.getParameters()) {
					if (expression instanceof SqlColumn) {
							SqlColumn column = (SqlColumn)expression;
							if (column instanceof SqlFormulaColumn) {
									if (!isFirst) {
											strColumnList.append(",");
									} else {
										isFirst = false;
									}
									StringBuffer innerCall = new StringBuffer();
									appendFormulaExpression((SqlFormulaColumn)column, innerCall);
									strColumnList.append(innerCall);
							} else {
									if (!isFirst) {
											strColumnList.append(",");
									} else {
										isFirst = false;
									}
									strColumnList.append(column.getColumnName());
							}
					}
			}
			strColumnList.append(")");
	}
	
	/**
	 * Renders a whole statement with the configured dialect. With no setting the Sqlite builder is
	 * used, a Dialect value is used directly, and any other value is cast to a dialect name
	 * string. Every failure, including a failed cast, is rethrown as a CORE coded error.
	 */
	private String buildStatementSql(SqlStatement statement) throws CodedException {
		try {
			Object dialect = ConfigHolder.settings.getConfigAsObject(DbOptions.Dialect);
			if (null == dialect) {
				return SqlBuilder.createBuilder("Sqlite").build(statement);				
			} else if (dialect instanceof Dialect){
				return SqlBuilder.createBuilder((Dialect) dialect).build(statement);
			} else {
				return SqlBuilder.createBuilder((String) dialect).build(statement);
			}
		} catch (Exception ex) {
			throw ErrorFactory.wrapError(ex, ErrorSource.CORE);
		}
	}
	
}
