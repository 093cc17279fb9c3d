package cdata.sql;

/** Decides which table parts a table collector keeps and how it records them. */
public interface ITableMatch {
    SqlTable create(SqlTable table, TablePartType partType);

    boolean accept(SqlTable table, TablePartType partType);

    boolean unwind(SqlTable table, TablePartType partType);
}
