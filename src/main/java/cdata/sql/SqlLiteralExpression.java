package cdata.sql;

/** A word kept verbatim, such as the unit in EXTRACT(YEAR FROM d). */
public class SqlLiteralExpression extends SqlExpression {
    private final String literalValue;

    public SqlLiteralExpression(String literalValue) {
        this.literalValue = literalValue;
    }

    public String getLiteralValue() {
        return literalValue;
    }

    @Override
    public boolean isEvaluatable() {
        return true;
    }

    @Override
    public SqlValue evaluate() {
        return new SqlValue(SqlValueType.STRING, literalValue);
    }

    @Override
    public Object clone() {
        return new SqlLiteralExpression(literalValue);
    }

    @Override
    protected void copyFrom(SqlExpression expr) {
    }
}
