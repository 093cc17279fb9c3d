/*
 * Table matcher that accepts and unwinds every table for every part type. When it creates a table,
 * it rebuilds it from its catalog, schema, name and alias, and carries over the table-valued
 * function only when the part type is TVF.
 */
package IxriRo;

import cdata.sql.ITableMatch;
import cdata.sql.SqlTable;
import cdata.sql.TablePartType;

public final class DefaultTableMatch implements ITableMatch {

    @Override
    public SqlTable create(SqlTable table, TablePartType partType) {
        if (TablePartType.TVF == partType) {
            return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setTableValueFunction(table.getTableValueFunction()).setAlias(table.getAlias()).build();
        }
        
        return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).build();
    }

    @Override
    public boolean accept(SqlTable table, TablePartType partType) {
        return true;
    }

    @Override
    public boolean unwind(SqlTable table, TablePartType partType) {
        return true;
    }
}
