package cdata.sql;

public enum StatementType {
    UNKNOWN,
    UNPARSED,
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    UPSERT,
    MERGE,
    EXEC,
    CALL,
    SP,
    CREATE,
    DROP,
    ALTER,
    USE,
    GETDELETED,
    CACHE,
    REPLICATE,
    ST_TABLE,
    ST_VIEW,
    NATIVE,
    OTHER
}
