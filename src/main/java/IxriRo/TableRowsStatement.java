/*
 * A select-type statement that carries a fixed grid of string rows together with the table
 * definition that describes them.
 */
package IxriRo;

import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

class TableRowsStatement extends SelectStatementMarker {

  private String[][] rows;
  private SqlTable table;

  public TableRowsStatement(String[][] rows, SqlTable tableDef) {
    super(1);
    this.rows = rows;
    this.table = tableDef;
  }

  @Override
  public Object clone() {
    // The clone shares the same rows array and table with the original. Each child query statement
    // is cloned, and the remaining state is copied with copyFrom.
    TableRowsStatement trsCopy = new TableRowsStatement(this.rows, this.table);
    for (SqlQueryStatement childStatement : this.statements()) {
      trsCopy.addStatement((SqlQueryStatement) childStatement.clone());
    }
    trsCopy.copyFrom((SqlStatement) this);
    return trsCopy;
  }

  public SqlTable getTable() {
    return this.table;
  }

  public String[][] getRows() {
    return this.rows;
  }

}
