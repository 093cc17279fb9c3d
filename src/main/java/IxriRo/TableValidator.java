package IxriRo;

import cdata.sql.SqlTable;

/**
 * Is shown each table of a statement (TableClauseModifier, ColumnModifierAdapter) and may reject it
 * by throwing, as BaseStatement's NameValidator does for wrong catalog or schema names.
 */
interface TableValidator {
  void validate(TableVisitContext context, SqlTable table) throws Exception;
}
