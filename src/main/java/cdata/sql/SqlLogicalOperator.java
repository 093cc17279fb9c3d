package cdata.sql;

public enum SqlLogicalOperator {
    And,
    Or,
    Unknown
}
