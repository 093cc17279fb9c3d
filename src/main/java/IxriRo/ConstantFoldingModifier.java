/*
 * Walks a parsed SQL statement as an SqlModifier and replaces formulas, operations and
 * SqlDistinctFromColumn items with literal values when their resolved expression reports itself
 * constant. evaluateFormula decides whether an item can be folded, using the connection's
 * FormulaConverter, and evaluates it in a context built lazily from the statement being modified.
 * In the select list, an EXISTS subquery is built into SQL, run once on the connection and
 * replaced by a boolean literal, but only if it passes the semantic check and reads only tables it
 * declares. Anything that can't be folded goes back to the base SqlModifier unchanged.
 */
package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFunction;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultDataType;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Replaces SQL formulas and operations that have constant values with literal values. In the
 * select list it also runs EXISTS subqueries that read no outer table and replaces them with their
 * boolean outcome.
 */
public class ConstantFoldingModifier extends SqlModifier {

	/**
	 * Runs folded EXISTS subqueries and supplies the time formats for the literals built from
	 * evaluated results.
	 */
	private final JdbcConnection connection;
	/**
	 * Created on first use by getEvaluationContext and kept for the life of this modifier.
	 */
	private FormulaEvaluationContext evaluationContext;
	/**
	 * Turns SQL expression nodes into Expression objects that can be tested for constancy and
	 * evaluated.
	 */
	private FormulaConverter resolver;
	
	public ConstantFoldingModifier(JdbcConnection connection) {
		this.connection = connection;
		resolver = connection.getFormulaConverter();
	}
	
	@Override
	protected SqlExpression modifyExpression(SqlExpression expression) throws Exception {
		if (expression instanceof SqlFormulaColumn || 
			expression instanceof SqlOperationColumn ||
			expression instanceof SqlOperationExpression) {
			SqlValueExpression constantExpr = evaluateFormula(expression);
			if (constantExpr != null) {
				return constantExpr;
			}
		}
		else if(expression instanceof SqlConditionExists  && clause== CLAUSE_TYPE.COLUMNS){
			SqlQueryStatement query=((SqlConditionExists)expression).getSubQuery();
			if(query!=null){
				try{
					// A subquery that fails the semantic check is left for the engine to run or
					// reject, rather than being run here.
					SqlUtilities.checkQuerySemantic(query);
				}
				catch(Exception ignored){
					return  super.modifyExpression(expression);// only evaluate the expression if correct query
				}
				// A correlated sub-query has no one outcome: the engine runs it for each row.
				if (readsUndeclaredTable(query)) {
					return super.modifyExpression(expression);
				}
				SqlBuilder bldr=SqlBuilder.createBuilder();
				// Parameter values are written into the SQL text because the statement below runs
				// with a null parameter collection.
				bldr.getBuildOptions().setResolveParameterValues(true);
				bldr.setStatement(query);
				String sqlquery=bldr.build();
				BaseStatement stm=new StatementFactory().create(connection,1, sqlquery);
				IResultSet rs=null;
				try {
					// An exception from execution is not caught here, so it propagates out of
					// modifyExpression. The finally block below still closes whatever was opened.
					rs=stm.execute((QueryParameterCollection) null);
					// The result depends only on whether a first row exists: one row or more gives
					// true, and none gives false.
					if(rs.next()){
						return new SqlValueExpression(SqlValueType.BOOLEAN, "true");
					}
					else{
						return new SqlValueExpression(SqlValueType.BOOLEAN, "false");
					}
				}
				finally{
					// Close failures are swallowed so they can't replace the boolean already being
					// returned or the exception already propagating.
					if(rs!=null)
						try {
							rs.close();
						} catch (Exception ignored) {
						}
					try {
						stm.close();
					} catch (Exception ignored) {
					}
				}
			}
		}
		return super.modifyExpression(expression);
	}
	
	@Override
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
		// Column-level folding applies only to the select list. In other clauses columns go
		// straight to the base class.
		if (clause == CLAUSE_TYPE.COLUMNS) {
			if (column instanceof SqlGeneralColumn) {
				SqlGeneralColumn generalColumn = (SqlGeneralColumn) column;
				SqlExpression valueExpr = generalColumn.getValueExpr();
				// The wrapped formula is passed through modifyExpression and rewrapped under the
				// same table and column name. If it can't be folded, the formula comes back
				// unchanged inside a new wrapper.
				if (valueExpr != null && valueExpr instanceof SqlFormulaColumn) {
					return new SqlGeneralColumn(generalColumn.getTable(), generalColumn.getColumnName(), modifyExpression(valueExpr));
				}
				// A folded EXISTS item is a constant that keeps the item's name.
				if (valueExpr instanceof SqlConditionExists) {
					SqlExpression folded = modifyExpression(valueExpr);
					if (folded instanceof SqlValueExpression) {
						return new SqlConstantColumn(column.getAlias(), (SqlValueExpression) folded);
					}
					// If nothing changed, the original column object is kept. Otherwise the
					// rewritten expression is rewrapped under the same table and column name.
					return folded == valueExpr ? column : new SqlGeneralColumn(generalColumn.getTable(), generalColumn.getColumnName(), folded);
				}
			}
			else if (column instanceof SqlFormulaColumn || column instanceof SqlOperationColumn || column instanceof SqlDistinctFromColumn) {
				SqlValueExpression constantExpr = evaluateFormula(column);
				if (constantExpr != null) {
					return new SqlConstantColumn(column.getAlias(), constantExpr);
				}
			}
		}
		return super.modifyColumn(column);
	}

	/**
	 * Returns a literal for the column, or null when it can't be folded. Any failure while
	 * evaluating also yields null, so callers keep the original expression.
	 */
	private SqlValueExpression evaluateFormula(SqlExpression column) throws Exception {
		Expression expr = resolver.resolve(column);
		boolean isConstant = false;
		if (column instanceof SqlFormulaColumn) {
			IFunction f = null;
			try {
				f = expr.getFunction(getEvaluationContext());
			}
			catch (Exception ignored) {
			}
			// A formula counts as constant only if its function resolves and is neither
			// server-side nor aggregate, and the expression reports itself constant. A lookup
			// failure leaves f null, which means not constant.
			isConstant = f != null && !f.isServerSideFunction() && !f.isAggregateFunction() && expr.isConstant();
		}
		else if(column instanceof SqlOperationColumn|| column instanceof SqlOperationExpression) {
			isConstant = expr.isConstant();
		}
		else if(column instanceof SqlDistinctFromColumn ) {
			isConstant = expr.isConstant();
		}
		if (isConstant) {
			Object result = null;
			try {
				if (column instanceof SqlFormulaColumn) {
					SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;
					// A formula with no parameters whose name has a pre-evaluated value uses that
					// value. A stored null still falls through to normal evaluation.
					if (formulaColumn.getParameters().size() == 0 && 
					getEvaluationContext().getPreEvaluateValues().containsKey(formulaColumn.getColumnName())) {
						result = getEvaluationContext().getPreEvaluateValues().get(formulaColumn.getColumnName());
					}
				}
				if (result == null) {
					result = expr.evaluate(getEvaluationContext(), null);
				}
				// For a cast, the result type is also passed as the conversion type. For every
				// other expression the conversion type is null.
				ResultDataType type =expr.getResultType(getEvaluationContext());
				ResultDataType conversionType = null;
				 if(expr instanceof CastFormula) {
					 conversionType = type;
				 }
				return new SqlValueExpression(new SqlValue(type.DataType, result, connection.getTimeFormats(),conversionType));
			}
			catch (Exception e) {
				// not foldable, leave the expression as it is
			}
		}
		return null;
	}
	
	/** Whether the query reads a column under a table name or alias that it doesn't declare. */
	private static boolean readsUndeclaredTable(SqlQueryStatement query) throws Exception {
		// Collects declared table names and aliases, plus the table aliases of every general
		// column read, all in lower case. It walks the query with an anonymous SqlModifier that
		// records names as it goes.
		final Set<String> declared = new HashSet<String>();
		final List<String> read = new ArrayList<String>();
		new SqlModifier() {
			@Override
			protected SqlTable modifyTable(SqlTable table) throws Exception {
				if (table != null) {
					// Both alias and name are recorded, so a column may qualify itself with either
					// one.
					declared.add(String.valueOf(table.getAlias()).toLowerCase());
					declared.add(String.valueOf(table.getName()).toLowerCase());
				}
				return super.modifyTable(table);
			}

			@Override
			protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
				if (column instanceof SqlGeneralColumn && column.getTable() != null) {
					read.add(String.valueOf(column.getTable().getAlias()).toLowerCase());
				}
				return super.modifyColumn(column);
			}
		}.modify(new SqlParser(query));
		// Example: declared {o, orders} and read {o, c} returns true because c is not declared.
		// That marks the subquery as correlated.
		return !declared.containsAll(read);
	}

	/**
	 * The context is bound to currentStatement as it is at the first call, and later calls reuse
	 * it.
	 */
	private FormulaEvaluationContext getEvaluationContext() {
		if (evaluationContext == null) {
			evaluationContext = new StatementEvaluationContext(connection, currentStatement, null);
		}
		return evaluationContext;
	}

}
