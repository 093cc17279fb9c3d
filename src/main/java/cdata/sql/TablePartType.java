package cdata.sql;

/** The part of a FROM item a table stands for. */
public enum TablePartType {
    SimpleTable,
    JoinPart,
    NestedJoin,
    NestedQuery,
    TVF,
    Pivot
}
