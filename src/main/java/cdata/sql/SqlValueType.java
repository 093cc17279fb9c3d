package cdata.sql;

/** The kind of a literal value in a statement. UNKNOWN marks text kept verbatim. */
public enum SqlValueType {
    NULL,
    STRING,
    NUMBER,
    BOOLEAN,
    DATETIME,
    DATE,
    TIME,
    BINARY,
    UNKNOWN
}
