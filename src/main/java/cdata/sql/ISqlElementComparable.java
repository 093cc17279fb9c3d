package cdata.sql;

/** Compares a column with the one it holds: 0 on a match. */
public interface ISqlElementComparable<T extends SqlColumn> {
    int compareColumn(T other);
}
