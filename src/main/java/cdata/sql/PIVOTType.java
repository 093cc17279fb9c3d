package cdata.sql;

public enum PIVOTType {
    PIVOT,
    UNPIVOT
}
