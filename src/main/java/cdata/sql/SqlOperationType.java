package cdata.sql;

/** Binary arithmetic and string operators. */
public enum SqlOperationType {
    PLUS,
    MINUS,
    MULTIPLY,
    DIVIDE,
    MODULUS,
    CONCAT,
    BITAND,
    BITOR,
    BITXOR
}
