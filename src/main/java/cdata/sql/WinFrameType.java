package cdata.sql;

public enum WinFrameType {
    ROWS,
    RANGE
}
