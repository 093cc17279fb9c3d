package cdata.sql;

/** The clause of a statement that a SqlModifier is in. */
public enum CLAUSE_TYPE {
    NONE,
    COLUMNS,
    TABLE,
    CRITERIA,
    GROUPBY,
    HAVING,
    ORDERBY,
    LIMIT,
    OFFSET,
    WITH,
    VALUES,
    NESTED_QUERY
}
