package cdata.sql;

public enum SqlAlterOptions {
    ADD_COLUMN,
    ALTER_COLUMN,
    DROP_COLUMN,
    RENAME_COLUMN,
    RENAME_TABLE,
    DROP_CONSTRAINT
}
