package cdata.sql;

/**
 * The steps of a query in the order they apply, from none to all of it. Callers compare ranks
 * with compareTo, so the declaration order is the meaning: a lower rank applies earlier.
 */
public enum OperationRank {
    None,
    SubSelect,
    Join,
    Where,
    Grouping,
    Having,
    SelectListItem,
    NoTableSelectListItem,
    Union,
    OrderBy,
    Offset,
    Limit,
    Full
}
