package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.SqlIntervalExpression;
import cdata.sql.SqlLiteralExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts parsed SQL expression trees into Expression objects; the static instance is shared, and
 * the class keeps no state of its own.
 */
public class ExpressionConverter implements FormulaConverter {
    public static ExpressionConverter instance = new ExpressionConverter();

    @Override
    public Expression convert(SqlExpression source) throws Exception {
        if (source instanceof SqlValueExpression) {
            SqlValueExpression sve = (SqlValueExpression) source;
            return new ConstantFormula(sve.evaluate());
        }
        if (source instanceof SqlOperationExpression) {
            final SqlOperationExpression formula = (SqlOperationExpression) source;
            final Expression left = this.convert(formula.getLeft());
            final SqlOperationType operator = formula.getOperator();
            final Expression right = this.convert(formula.getRight());
            return new ArithmeticExpression(left, operator, right);
        }
        if (source instanceof SqlCriteria) {
            return this.convertCriteria((SqlCriteria) source);
        }
        if (source instanceof SqlDistinctFromColumn) {
            SqlDistinctFromColumn distinctFromColumn = (SqlDistinctFromColumn) source;
            return this.convertDistinctFrom(distinctFromColumn);
        }
        if (source instanceof SqlFormulaColumn) {
            final SqlFormulaColumn formula = (SqlFormulaColumn) source;
            return this.convertFormula(formula);
        }
        if (source instanceof SqlGeneralColumn || source instanceof SqlWildcardColumn) {
            return new ColumnReferenceFormula((SqlColumn) source);
        }
        if (source instanceof SqlConstantColumn) {
            return this.convertConstant((SqlConstantColumn) source);
        }
        if (source instanceof SqlOperationColumn) {
            return this.convert(((SqlOperationColumn) source).getExpr());
        }
        if (source instanceof SqlConditionNot) {
            return new ConditionNotFormula(this.convert(((SqlConditionNot) source).getCondition()));
        }
        if (source instanceof SqlCondition) {
            final SqlCondition condition = (SqlCondition) source;
            final Expression left =this.convert(condition.getLeft());
            final SqlLogicalOperator op = condition.getLogicOp();
            final Expression right = this.convert(condition.getRight());
            return new ConditionFormula(left, op, right);
        }
        if (source instanceof SqlSubQueryColumn) {
            return new SubQueryColumnFormula((SqlSubQueryColumn) source);
        }
        if (source instanceof SqlSubQueryExpression) {
            return new SubQueryColumnFormula(new SqlSubQueryColumn((SqlSubQueryExpression) source));
        }
        // Interval expressions are converted only when the SupportIntervalExpressions option is
        // on. Otherwise they fall through to the later checks and, if none match, to the
        // unsupported-expression error.
        if (source instanceof SqlIntervalExpression && ConfigHolder.config.getConfigAsBoolean(DbOptions.SupportIntervalExpressions, false)) {
            return new IntervalFormula((SqlIntervalExpression) source);
        }
        if (source instanceof SqlLiteralExpression) {
            final SqlLiteralExpression literal = (SqlLiteralExpression)source;
            return new LiteralFormula(literal.getLiteralValue());
        }
        if (source instanceof SqlConditionExists) {
            final SqlConditionExists exists = (SqlConditionExists)source;
            final SqlSubQueryExpression subQuery = new SqlSubQueryExpression(exists.getSubQuery());
            final SqlSubQueryColumn column = new SqlSubQueryColumn(subQuery);
            return new ColumnReferenceFormula(column);
        }
        // instanceof is false for null, so a null source reaches this point and returns null
        // instead of throwing.
        if (source == null) {
            return null;
        }
        throw DriverExceptionFactory.createErrorWithSource(ErrorSource.SQL, "Unsupported expression.");
    }

    /**
     * Parameters are laid out as [compare, when1, then1, when2, then2, ..., else?]. For example, 5
     * parameters give the compare expression and two WHEN/THEN pairs, and 6 parameters add an
     * ELSE.
     */
    protected Expression convertCase(SqlFormulaColumn formulaColumn) throws Exception {
        final SqlCollection params = formulaColumn.getParameters();
        if (params.size() == 0) {
            throw DriverExceptionFactory.createErrorWithSource(ErrorSource.SQL, "Invalid CASE clause.");
        }

        // the first item is the comparison expression, which may be null
        Expression compare = null;
        // Sized for the WHEN/THEN pairs: (size - 1) / 2, so 5 parameters give 2.
        final List<WhenClause> whens = new ArrayList<WhenClause>((params.size() - 1) / 2);
        final SqlExpression exprThen = (SqlExpression)params.get(0);
        // A null compare expression is kept as null rather than converted, since convert would
        // also return null for it.
        if (exprThen != null) {
            compare = this.convert(exprThen);
        }
        WhenClause elseClause = null;

        int i = 1;
        // Pairs are consumed only while at least two parameters remain, so a single trailing
        // parameter is left for the ELSE.
        while (i + 1 < params.size()) {
            final Expression when = this.convert((SqlExpression)params.get(i++));
            if (i >= params.size()) {
                throw DriverExceptionFactory.createErrorWithSource(ErrorSource.SQL, "It expects the THEN clause.");
            }
            final Expression then = this.convert((SqlExpression)params.get(i++));
            whens.add(new WhenClause(when, then));
        }

        if (i < params.size()) {
            final Expression exprElse = this.convert((SqlExpression)params.get(i));
            // ELSE is stored as a clause whose condition is the constant TRUE.
            elseClause = new WhenClause(ConstantFormula.TRUE, exprElse);
        }

        return new CaseFormula(formulaColumn, compare, whens, elseClause);
    }

    protected Expression convertConstant(final SqlConstantColumn constantColumn) throws Exception {
        return new ConstantFormula(constantColumn.evaluate());
    }

    /**
     * CASE is dispatched before its parameters are converted because its parameters are positional
     * and the first may be null. All other names are matched case-insensitively, and unknown names
     * fall back to a generic function column that keeps the original name.
     */
    protected Expression convertFormula(final SqlFormulaColumn column) throws Exception {
        final String columnName = column.getColumnName();
        if (StringUtils.equalsIgnoreCase("CASE", columnName)) {
            return this.convertCase(column);
        }
        final SqlCollection params = column.getParameters();
        final List<Expression> paramList = new ArrayList<Expression>(params.size());
        for (int i = 0; i < params.size(); ++i) {
            paramList.add(this.convert((SqlExpression)params.get(i)));
        }
        if (StringUtils.equalsIgnoreCase("CAST", columnName)) {
            return new CastFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("GREATEST", columnName)) {
            return new GreatestFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("LEAST", columnName)) {
            return new LeastFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("ABS", columnName)) {
            return new AbsFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("POWER", columnName)) {
            return new PowerFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("EXPR", columnName)) {
            return new ExpressionFormulaColumn(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("ISNULL", columnName)) {
            return new IsNullFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("SUM", columnName)) {
            return new SumFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("AVG", columnName)) {
            return new AvgFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("NEGATE", columnName)) {
            return new NegateFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("_ROW_NUMBER_", columnName)) {
            return new RowNumberFormula();
        }
        if (StringUtils.equalsIgnoreCase("MOD", columnName)) {
            return new ModFormula(column, paramList);
        }
        if (StringUtils.equalsIgnoreCase("JSON_EXTRACT", columnName)
            || StringUtils.equalsIgnoreCase("JSON_COUNT", columnName)
            || StringUtils.equalsIgnoreCase("JSON_SUM", columnName)
            || StringUtils.equalsIgnoreCase("JSON_MIN", columnName)
            || StringUtils.equalsIgnoreCase("JSON_MAX", columnName)) {
            // The name is passed along because all five JSON variants share one class.
            return new JsonFormula(column, columnName, paramList);
        }
        return new FunctionFormulaColumn(column, column.getColumnName(), paramList);
    }

    private AbstractFormula convertCriteria(final SqlCriteria criteria) throws Exception {
        // A FALSE operator becomes the constant boolean FALSE without converting either operand.
        if (criteria.getOperator() == ComparisonType.FALSE) {
            return new ConstantFormula(new SqlValue(SqlValueType.BOOLEAN, "FALSE"));
        }
        final SqlExpression left = criteria.getLeft();
        final SqlExpression right = criteria.getRight();
        final ComparisonType type = criteria.getOperator();
        // These operators may take row-value lists on either side, so their operands go through
        // the list conversion; other operators convert single operands.
        if (type == ComparisonType.IN || type == ComparisonType.NOT_IN
            || type == ComparisonType.DISTINCT_FROM || type == ComparisonType.NOT_DISTINCT_FROM) {
            return this.convertComparison(left, right, type);
        }
        final Expression leftEx = this.convert(left);
        final Expression rightEx = this.convert(right);
        return new ComparisonExpression(leftEx, type, rightEx);
    }

    private ComparisonExpression convertDistinctFrom(final SqlDistinctFromColumn col) throws Exception {
        final ComparisonType operator = col.isNotDistinct() ? ComparisonType.NOT_DISTINCT_FROM : ComparisonType.DISTINCT_FROM;
        return this.convertComparison(col.getLeft(), col.getRight(), operator);
    }

    private ComparisonExpression convertComparison(final SqlExpression left, final SqlExpression right, final ComparisonType type) throws Exception {
        final List<Expression> leftList = this.toExpressionList(left);
        final List<List<Expression>> rightList = this.toExpressionListList(right);
        return new ComparisonExpression(leftList, type, rightList);
    }

    /**
     * Flattens one level of SqlExpressionList. Any other expression, including null, becomes a
     * one-element list.
     */
    private List<Expression> toExpressionList(final SqlExpression expr) throws Exception {
        if (expr instanceof SqlExpressionList) {
            final SqlExpression[] parts = ((SqlExpressionList)expr).getExprList();
            final List<Expression> result = new ArrayList<Expression>(parts.length);
            for (int i = 0; i < parts.length; ++i) {
                result.add(this.convert(parts[i]));
            }
            return result;
        }
        final List<Expression> result = new ArrayList<Expression>(1);
        result.add(this.convert(expr));
        return result;
    }

    /**
     * Shapes the right operand into rows: a single expression e gives [[e]], ((1,2),(3,4)) gives
     * [[1,2],[3,4]], and a flat (1,2,3) gives [[1,2,3]]. Only the first element decides whether
     * the list is read as a list of rows. An empty list gives one empty row.
     */
    private List<List<Expression>> toExpressionListList(final SqlExpression exprList) throws Exception {
        final List<List<Expression>> result = new ArrayList<List<Expression>>();
        if (!(exprList instanceof SqlExpressionList)) {
            final List<Expression> list = new ArrayList<Expression>(1);
            list.add(this.convert(exprList));
            result.add(list);
            return result;
        }
        final SqlExpression[] exprs = ((SqlExpressionList)exprList).getExprList();
        if (exprs.length > 0 && exprs[0] instanceof SqlExpressionList) {
            for (int i = 0; i < exprs.length; ++i) {
                result.add(this.toExpressionList(exprs[i]));
            }
        }
        else {
            result.add(this.toExpressionList(exprList));
        }
        return result;
    }
}
