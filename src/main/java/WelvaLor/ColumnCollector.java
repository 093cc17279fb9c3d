package WelvaLor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the column information reported while parsing SQL text. 
 */
class ColumnCollector implements ColumnListener {

   // The collected columns.
   List<ColumnInfo> columns;

   // Constructs a ColumnCollector
   ColumnCollector() {
      super();
      columns = new ArrayList<ColumnInfo>();
   }

   /**
    * Every reported column is kept in report order, duplicates included.
    */
   @Override
   public void columnFound(SqlParseContext context, SqlTable table, SqlColumn col,
      ColumnInfo ci) {
      columns.add(ci);
   }

   /**
    * Failures are ignored, so columns that fail are simply absent from the list.
    */
   @Override
   public void columnFailed(SqlParseContext context, SqlTable table, SqlColumn col,
      ScriptException xe, boolean[] method) {
   }
}
