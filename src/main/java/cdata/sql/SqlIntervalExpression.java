package cdata.sql;

/** INTERVAL [sign] value start_field [TO end_field]; sign is "+" or "-". */
public class SqlIntervalExpression extends SqlExpression {
    private final String sign;
    private final SqlExpression ivValue;
    private final String startField;
    private final String endField;

    public SqlIntervalExpression(String sign, SqlExpression ivValue, String startField, String endField) {
        this.sign = sign;
        this.ivValue = ivValue;
        this.startField = startField;
        this.endField = endField;
    }

    public String getSign() {
        return sign;
    }

    public SqlExpression getIvValue() {
        return ivValue;
    }

    public String getStartField() {
        return startField;
    }

    public String getEndField() {
        return endField;
    }

    @Override
    public boolean isEvaluatable() {
        return false;
    }

    @Override
    public SqlValue evaluate() {
        return SqlValue.getNullValueInstance();
    }

    @Override
    public Object clone() {
        return new SqlIntervalExpression(sign, ivValue == null ? null : (SqlExpression) ivValue.clone(), startField, endField);
    }

    @Override
    protected void copyFrom(SqlExpression expr) {
    }
}
