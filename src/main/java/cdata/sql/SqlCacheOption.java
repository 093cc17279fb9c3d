package cdata.sql;

/** name [= value] in the WITH list of CACHE and REPLICATE. */
public class SqlCacheOption {
    private final String opName;
    private final SqlExpression opValue;

    public SqlCacheOption(String opName, SqlExpression opValue) {
        this.opName = opName;
        this.opValue = opValue == null ? SqlValueExpression.getTrueValueInstance() : opValue;
    }

    public String getOpName() {
        return opName;
    }

    public SqlExpression getOpValue() {
        return opValue;
    }
}
