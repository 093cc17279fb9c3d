/*
 * An SqlModifier that marks its pass as the TABLE clause and runs the TableValidator on tables
 * before the base modification. Select statements hand their table collection to modifyCollection,
 * while other statements hand their single table, if any, to modifyTable.
 */
package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

final class TableClauseModifier extends SqlModifier {
  private TableValidator validator;

  public TableClauseModifier(TableValidator aValidator) {
    validator = aValidator;
    
  }
  
  public void modifyColumns(SqlStatement aStatement) throws Exception {
    clause = CLAUSE_TYPE.TABLE;
    if (aStatement instanceof SqlSelectStatement) {
      modifyCollection(((SqlSelectStatement) aStatement).getTables());
    } else if (aStatement.getTable() != null) {
      modifyTable(aStatement.getTable());
    }
  }

  public void modifyFormulaColumn(SqlFormulaColumn aColumn) throws Exception {
    // Formula columns are routed through the plain column handling by the cast.
    modifyColumn((SqlColumn) aColumn);
  }
  
  @Override
  protected SqlTable modifyTable(SqlTable aTable) throws Exception {
    // The validator runs with a null first argument before super.modifyTable, so a throwing check
    // stops the table from being modified.
    validator.validate(null, aTable);
    return super.modifyTable(aTable);
  }
}
