package cdata.sql;

import java.util.regex.Pattern;

/**
 * A comparison: left op right, with a custom operator text for CUSTOM and an escape for LIKE.
 * IS/IS_NOT take NULL on the right, IN/NOT_IN an SqlExpressionList, TRUE/FALSE stand alone, and
 * NONE uses the left side as a boolean. Evaluation follows SQL's three-valued logic: a NULL
 * operand gives the null value.
 */
public class SqlCriteria extends SqlConditionNode {
    private final SqlExpression left;
    private final ComparisonType operator;
    private final String customOp;
    private final SqlExpression right;
    private final SqlExpression escape;

    public SqlCriteria(SqlExpression left, ComparisonType operator, SqlExpression right) {
        this(left, operator, null, right, null);
    }

    public SqlCriteria(SqlExpression left, ComparisonType operator, String customOp, SqlExpression right) {
        this(left, operator, customOp, right, null);
    }

    public SqlCriteria(SqlExpression left, ComparisonType operator, String customOp, SqlExpression right, SqlExpression escape) {
        this.left = left;
        this.operator = operator;
        this.customOp = customOp;
        this.right = right;
        this.escape = escape;
    }

    /** A criteria that is always false. */
    public static final SqlCriteria FALSE_CRITERIA = new SqlCriteria(null, ComparisonType.FALSE, null);

    public boolean isLeftParameter() {
        return left instanceof SqlValueExpression && ((SqlValueExpression) left).isParameter();
    }

    public boolean isRightParameter() {
        return right instanceof SqlValueExpression && ((SqlValueExpression) right).isParameter();
    }

    /** The column name on the left, or null when the left side is not a column. */
    public String getResolvedLeftName() {
        return left instanceof SqlColumn ? ((SqlColumn) left).getColumnName() : null;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlExpression getRight() {
        return right;
    }

    public ComparisonType getOperator() {
        return operator;
    }

    public String getCustomOp() {
        return customOp;
    }

    public SqlExpression getEscape() {
        return escape;
    }

    public String getOperatorAsString() {
        return operatorText(operator, customOp);
    }

    public static String operatorText(ComparisonType op, String customOp) {
        switch (op) {
            case EQUAL: return "=";
            case BIGGER_EQUAL: return ">=";
            case BIGGER: return ">";
            case SMALLER_EQUAL: return "<=";
            case SMALLER: return "<";
            case NOT_EQUAL: return "<>";
            case IS_NOT: return "IS NOT";
            case IS: return "IS";
            case LIKE: return "LIKE";
            case IN: return "IN";
            case NOT_IN: return "NOT IN";
            case CONTAINS: return "CONTAINS";
            case DISTINCT_FROM: return "IS DISTINCT FROM";
            case NOT_DISTINCT_FROM: return "IS NOT DISTINCT FROM";
            case TRUE: return "TRUE";
            case FALSE: return "FALSE";
            case CUSTOM: return customOp;
            default: return "";
        }
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public void prepare() throws Exception {
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public boolean isEvaluatable() {
        return isEvaluatable(false);
    }

    @Override
    public boolean isEvaluatable(boolean allowMappedColumns) {
        switch (operator) {
            case TRUE: case FALSE: return true;
            case CONTAINS: case CUSTOM: return false;
            default: break;
        }
        if (!SqlUtilities.isExpressionEvaluatable(left, allowMappedColumns)) return false;
        if (operator == ComparisonType.NONE) return true;
        if (right instanceof SqlExpressionList) {
            for (SqlExpression e : ((SqlExpressionList) right).getExprList())
                if (!SqlUtilities.isExpressionEvaluatable(e, allowMappedColumns)) return false;
            return true;
        }
        return SqlUtilities.isExpressionEvaluatable(right, allowMappedColumns)
                && (escape == null || SqlUtilities.isExpressionEvaluatable(escape, allowMappedColumns));
    }

    @Override
    public SqlValue evaluate() {
        return evaluate(false);
    }

    @Override
    public SqlValue evaluate(boolean allowMappedColumns) {
        if (!isEvaluatable(allowMappedColumns)) return SqlValue.getNullValueInstance();
        if (operator == ComparisonType.TRUE) return SqlValue.getTrueValueInstance();
        if (operator == ComparisonType.FALSE) return SqlValue.getFalseValueInstance();
        SqlValue l = SqlUtilities.evaluateExpression(left, allowMappedColumns);
        if (operator == ComparisonType.NONE) return l.isNull() ? l : bool(l.getValueAsBool(false));
        if (operator == ComparisonType.IN || operator == ComparisonType.NOT_IN) {
            if (l.isNull()) return SqlValue.getNullValueInstance();
            boolean sawNull = false;
            SqlExpression[] list = right instanceof SqlExpressionList ? ((SqlExpressionList) right).getExprList() : new SqlExpression[]{right};
            for (SqlExpression e : list) {
                SqlValue v = SqlUtilities.evaluateExpression(e, allowMappedColumns);
                if (v.isNull()) sawNull = true;
                else if (l.compareTo(v) == 0) return bool(operator == ComparisonType.IN);
            }
            return sawNull ? SqlValue.getNullValueInstance() : bool(operator == ComparisonType.NOT_IN);
        }
        SqlValue r = SqlUtilities.evaluateExpression(right, allowMappedColumns);
        switch (operator) {
            case IS: return bool(r.isNull() ? l.isNull() : !l.isNull() && l.getValueAsBool(false) == r.getValueAsBool(false));
            case IS_NOT: return bool(r.isNull() ? !l.isNull() : l.isNull() || l.getValueAsBool(false) != r.getValueAsBool(false));
            case DISTINCT_FROM: return bool(!sameOrBothNull(l, r));
            case NOT_DISTINCT_FROM: return bool(sameOrBothNull(l, r));
            default: break;
        }
        if (l.isNull() || r.isNull()) return SqlValue.getNullValueInstance();
        if (operator == ComparisonType.LIKE) {
            String esc = escape == null ? null : SqlUtilities.evaluateExpression(escape, allowMappedColumns).getValueAsString(null);
            return bool(likeToPattern(r.getValueAsString(""), esc).matcher(l.getValueAsString("")).matches());
        }
        int c = l.compareTo(r);
        switch (operator) {
            case EQUAL: return bool(c == 0);
            case NOT_EQUAL: return bool(c != 0);
            case BIGGER: return bool(c > 0);
            case BIGGER_EQUAL: return bool(c >= 0);
            case SMALLER: return bool(c < 0);
            case SMALLER_EQUAL: return bool(c <= 0);
            default: return SqlValue.getNullValueInstance();
        }
    }

    private static boolean sameOrBothNull(SqlValue l, SqlValue r) {
        if (l.isNull() || r.isNull()) return l.isNull() && r.isNull();
        return l.compareTo(r) == 0;
    }

    private static SqlValue bool(boolean b) {
        return b ? SqlValue.getTrueValueInstance() : SqlValue.getFalseValueInstance();
    }

    /** LIKE pattern to regex: % any run, _ one character, the escape character makes the next one literal. */
    public static Pattern likeToPattern(String like, String escape) {
        StringBuilder sb = new StringBuilder();
        char esc = escape == null || escape.isEmpty() ? 0 : escape.charAt(0);
        for (int i = 0; i < like.length(); i++) {
            char ch = like.charAt(i);
            if (esc != 0 && ch == esc && i + 1 < like.length()) {
                sb.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            } else if (ch == '%') {
                sb.append(".*");
            } else if (ch == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    @Override
    public Object clone() {
        return new SqlCriteria(left == null ? null : (SqlExpression) left.clone(), operator, customOp,
                right == null ? null : (SqlExpression) right.clone(), escape == null ? null : (SqlExpression) escape.clone());
    }
}
