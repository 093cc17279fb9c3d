package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

/**
 * Cache table of function parameters (sys_metadata_funcparams): the same columns and statements
 * as the procedure parameters table, the function's name in ProcedureName.
 */
class FuncParamTable extends SpParamsTable {
  public FuncParamTable(SqlTable table) {
    super(table);
  }

  public StatementExecutor selectFuncParams(String catalog, String schema, String function) {
    return selectParams(catalog, schema, function);
  }

  public StatementExecutor deleteFuncParams(String catalog, String schema, String function) {
    return deleteParams(catalog, schema, function);
  }

  public SqlParser paramInsertParser() {
    return getInsertParser();
  }

  public SpParameterInfo[] readFuncParams(IResultSet rs) throws Exception {
    return readParameters(rs);
  }
}
