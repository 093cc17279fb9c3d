package cdata.sql;

/** CROSS APPLY (or OUTER APPLY) of a table expression; applies form a chain. */
public class SqlCrossApply {
    private final SqlTable pseudoTable;
    private final boolean outer;
    private final SqlCrossApply next;

    public SqlCrossApply(SqlTable pseudoTable, boolean outer, SqlCrossApply next) {
        this.pseudoTable = pseudoTable;
        this.outer = outer;
        this.next = next;
    }

    public SqlTable getPseudoTable() {
        return pseudoTable;
    }

    public boolean isOuter() {
        return outer;
    }

    public SqlCrossApply getCrossApply() {
        return next;
    }
}
