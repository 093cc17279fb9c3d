package cdata.sql;

import java.math.BigDecimal;
import java.math.MathContext;

/** left op right for arithmetic and string concatenation. */
public class SqlOperationExpression extends SqlExpression {
    private final SqlOperationType operator;
    private final SqlExpression left;
    private final SqlExpression right;

    public SqlOperationExpression(SqlOperationType operator, SqlExpression left, SqlExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public SqlOperationType getOperator() {
        return operator;
    }

    public String getOperatorAsString() {
        switch (operator) {
            case PLUS: return "+";
            case MINUS: return "-";
            case MULTIPLY: return "*";
            case DIVIDE: return "/";
            case MODULUS: return "%";
            case CONCAT: return "||";
            case BITAND: return "&";
            case BITOR: return "|";
            default: return "^";
        }
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlExpression getRight() {
        return right;
    }

    @Override
    public boolean isEvaluatable() {
        return left != null && right != null && left.isEvaluatable() && right.isEvaluatable();
    }

    /** NULL on either side gives NULL; so does division by zero or a non-number in arithmetic. */
    @Override
    public SqlValue evaluate() {
        if (!isEvaluatable()) return SqlValue.getNullValueInstance();
        SqlValue l = left.evaluate(), r = right.evaluate();
        if (l.isNull() || r.isNull()) return SqlValue.getNullValueInstance();
        if (operator == SqlOperationType.CONCAT || (operator == SqlOperationType.PLUS
                && l.getValueType() == SqlValueType.STRING && r.getValueType() == SqlValueType.STRING)) {
            return new SqlValue(SqlValueType.STRING, l.getValueAsString("") + r.getValueAsString(""));
        }
        BigDecimal a = l.getValueAsDecimal(null), b = r.getValueAsDecimal(null);
        if (a == null || b == null) return SqlValue.getNullValueInstance();
        BigDecimal res;
        switch (operator) {
            case PLUS: res = a.add(b); break;
            case MINUS: res = a.subtract(b); break;
            case MULTIPLY: res = a.multiply(b); break;
            case DIVIDE:
                if (b.signum() == 0) return SqlValue.getNullValueInstance();
                res = a.scale() <= 0 && b.scale() <= 0 ? a.divideToIntegralValue(b) : a.divide(b, MathContext.DECIMAL64);
                break;
            case MODULUS:
                if (b.signum() == 0) return SqlValue.getNullValueInstance();
                res = a.remainder(b);
                break;
            case BITAND: res = BigDecimal.valueOf(a.longValue() & b.longValue()); break;
            case BITOR: res = BigDecimal.valueOf(a.longValue() | b.longValue()); break;
            case BITXOR: res = BigDecimal.valueOf(a.longValue() ^ b.longValue()); break;
            default: return SqlValue.getNullValueInstance();
        }
        return new SqlValue(SqlValueType.NUMBER, res.stripTrailingZeros().toPlainString());
    }

    @Override
    public Object clone() {
        return new SqlOperationExpression(operator, left == null ? null : (SqlExpression) left.clone(), right == null ? null : (SqlExpression) right.clone());
    }

    @Override
    protected void copyFrom(SqlExpression expr) {
    }
}
