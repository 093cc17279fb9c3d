/*
 * Holds an immutable window frame specification: a frame type plus start and end options, set once
 * by the constructor and read through getters.
 */
package cdata.sql;

public final class SqlFrameClause {

    private final WinFrameType type;
    private final WinFrameOption startOption;
    private final WinFrameOption endOption;

    public SqlFrameClause(WinFrameType type, WinFrameOption startOption, WinFrameOption endOption) {
        this.type = type;
        this.startOption = startOption;
        this.endOption = endOption;
    }

    public WinFrameOption getStartOption() {
        return startOption;
    }

    public WinFrameOption getEndOption() {
        return endOption;
    }

    public WinFrameType getType() {
        return type;
    }
}
