package cdata.sql;

/**
 * A literal value or a parameter. A parameter has a name ("?" or "@name") and, once bound, a
 * value; an unbound parameter cannot be evaluated.
 */
public class SqlValueExpression extends SqlExpression {
    private String parameterName;
    private SqlValue value;

    public SqlValueExpression(String parameterName) {
        this(parameterName, null);
    }

    public SqlValueExpression(String parameterName, SqlValue value) {
        this.parameterName = parameterName;
        this.value = value;
    }

    public SqlValueExpression(SqlValue value) {
        this(null, value);
    }

    public SqlValueExpression(SqlValueType type, String text) {
        this(null, new SqlValue(type, text));
    }

    public static SqlValueExpression getNullValueInstance() {
        return new SqlValueExpression(SqlValue.getNullValueInstance());
    }

    public static SqlValueExpression getTrueValueInstance() {
        return new SqlValueExpression(SqlValue.getTrueValueInstance());
    }

    public static SqlValueExpression getFalseValueInstance() {
        return new SqlValueExpression(SqlValue.getFalseValueInstance());
    }

    public static SqlValueExpression getFalseInstance() {
        return getFalseValueInstance();
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String name) {
        this.parameterName = name;
    }

    public boolean isParameter() {
        return parameterName != null;
    }

    public SqlValue getValue() {
        return value == null ? SqlValue.getNullValueInstance() : value;
    }

    public void setValue(SqlValue value) {
        this.value = value;
    }

    /** The bound value as the driver was given it; null when unbound. */
    public Object getParameterValue() {
        return value == null ? null : value.getOriginalValue();
    }

    public void setParameterValue(SqlValue value) {
        this.value = value;
    }

    /** The JDBC type (java.sql.Types) of the bound value; Types.NULL when unbound. */
    public int getParameterDataType() {
        return value == null ? java.sql.Types.NULL : value.getDataType();
    }

    public String getParameterValueAsString() {
        return value == null ? null : value.getValueAsString(null);
    }

    /** The parameter as written: @name, or ? for a positional one. */
    public String getValueAsNamedParameter(RebuildOptions options) {
        return parameterName;
    }

    public void updateValue(SqlValue value) {
        this.value = value;
    }

    public boolean hasValue() {
        return value != null;
    }

    @Override
    public boolean isEvaluatable() {
        return !isParameter() || value != null;
    }

    @Override
    public SqlValue evaluate() {
        return getValue();
    }

    /** A copy under another parameter name. */
    public SqlValueExpression clone(String newParameterName) {
        return new SqlValueExpression(newParameterName, value);
    }

    /**
     * A parameter is a slot of its statement: a clone of the statement shares it, so the clone's
     * parameter list and its expressions stay the same objects and binding one binds the other.
     * Literals are copied.
     */
    @Override
    public Object clone() {
        if (isParameter()) return this;
        SqlValueExpression e = new SqlValueExpression(parameterName, value);
        e.copyFrom(this);
        return e;
    }

    @Override
    protected void copyFrom(SqlExpression expr) {
        SqlValueExpression o = (SqlValueExpression) expr;
        this.parameterName = o.parameterName;
        this.value = o.value;
    }

    @Override
    public String toString() {
        return isParameter() && value == null ? parameterName : SqlTokenizer.Quote(getValue());
    }
}
