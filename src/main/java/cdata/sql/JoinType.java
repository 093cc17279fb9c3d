package cdata.sql;

public enum JoinType {
    NONE,
    INNER,
    LEFT,
    RIGHT,
    FULL,
    CROSS,
    LEFT_SEMI,
    NATURAL,
    COMMA
}
