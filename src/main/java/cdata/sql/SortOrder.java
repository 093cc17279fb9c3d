package cdata.sql;

public enum SortOrder {
    Asc,
    Desc
}
