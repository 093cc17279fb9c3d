package cdata.sql;

/** One bound of a window frame: its kind and, for n PRECEDING/FOLLOWING, the expression n. */
public final class WinFrameOption {
    private final WinFrameOptionType type;
    private final SqlExpression expr;

    public WinFrameOption(WinFrameOptionType type, SqlExpression expr) {
        this.type = type;
        this.expr = expr;
    }

    public WinFrameOptionType getType() {
        return type;
    }

    public SqlExpression getExpr() {
        return expr;
    }
}
