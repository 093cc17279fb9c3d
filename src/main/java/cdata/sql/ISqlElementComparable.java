package cdata.sql;

/** Compares a model element with the one it holds: 0 on a match. */
public interface ISqlElementComparable {
    int compareTo(ISqlElement element);
}
