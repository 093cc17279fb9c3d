/*
 * Represents an IS [NOT] DISTINCT FROM test as a column that can compute its own value. It holds
 * two operand expressions and a flag for the NOT form. evaluate compares the operands with NULL
 * treated as an ordinary, comparable value, and it gives NULL when either operand is absent or
 * can't be evaluated. clone builds a twin that reuses the same operand objects.
 */
package cdata.sql;

public final class SqlDistinctFromColumn extends SqlColumn {

    private final SqlExpression left, right;
    private final boolean notDistinct;

    public SqlDistinctFromColumn(String columnName, String alias, SqlExpression left, SqlExpression right, boolean notDistinct) {
        // The third argument records whether an alias was supplied.
        super(columnName, alias, alias != null);
        this.left = left;
        this.right = right;
        this.notDistinct = notDistinct;
    }

    public SqlDistinctFromColumn(String columnName, SqlExpression left, SqlExpression right, boolean notDistinct) {
        // The column name doubles as the alias, so the alias flag is set whenever the name is
        // non-null.
        this(columnName, columnName, left, right, notDistinct);
    }

    @Override
    public SqlExpression getValueExpr() {
        // The column is its own value expression, so asking for its value leads to evaluate below.
        return this;
    }

    public SqlExpression getLeft() {
        return this.left;
    }

    public SqlExpression getRight() {
        return this.right;
    }

    public boolean isNotDistinct() {
        return this.notDistinct;
    }

    @Override
    public boolean isEvaluatable() {
        if (this.left == null || this.right == null) return false;
        return this.left.isEvaluatable() && this.right.isEvaluatable();
    }

    @Override
    public SqlValue evaluate() {
        // Missing or non-evaluatable operands give SQL NULL, not false.
        if (!isEvaluatable()) return SqlValue.getNullValueInstance();

        SqlValue leftValue = this.left.evaluate();
        SqlValue rightValue = this.right.evaluate();

        boolean isDistinct;
        // A Java null and a NULL-typed value both count as NULL.
        boolean isLeftNull = leftValue == null || SqlValueType.NULL == leftValue.getValueType();
        boolean isRightNull = rightValue == null || SqlValueType.NULL == rightValue.getValueType();

        // NULL vs NULL is not distinct, NULL vs 5 is distinct, and 5 vs 5 falls through to equals.
        // With notDistinct set, 5 vs 5 therefore returns true.
        if (isLeftNull && isRightNull) {
            // Equal.
            isDistinct = false;
        } else if (isLeftNull != isRightNull) {
            // Not equal.
            isDistinct = true;
        } else {
            // Compare.
            isDistinct = !leftValue.equals(rightValue);
        }
        if (this.notDistinct) {
            // Invert.
            isDistinct = !isDistinct;
        }

        return isDistinct ? SqlValue.getTrueValueInstance() : SqlValue.getFalseValueInstance();
    }

    @Override
    public Object clone() {
        SqlDistinctFromColumn clone = new SqlDistinctFromColumn(
                getColumnName(), getAlias(), this.left, this.right, this.notDistinct);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    public boolean equals(String other) {
        // Only the column name is matched, case-insensitively, and the alias is ignored, so "ID"
        // matches a column named id.
        if (other == null) {
            return false;
        }
        // Must refer to this column by its name.
        return other.equalsIgnoreCase(getColumnName());
    }
}
