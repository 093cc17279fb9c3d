package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

/** The key columns of an UPDATE by default: the key columns of its table, as its metadata reports them. */
public class DefaultUpdateKeyColumnProvider implements ColumnResolver
{
  public SqlCollection<SqlColumn> resolveColumns(ConnectionBase conn, IDataMetadata resultMetadata, SqlStatement query) throws Exception
  {
    SqlCollection<SqlColumn> keys = new SqlCollection<SqlColumn>();
    SqlTable table = query == null ? null : query.getTable();
    if (table == null || resultMetadata == null) return keys;
    ColumnInfo[] columns = resultMetadata.getColumnMetadata(table.getCatalog(), table.getSchema(), table.getName());
    for (int i = 0; columns != null && i < columns.length; i++)
    {
      if (columns[i].getIsKey()) keys.add(new SqlGeneralColumn(columns[i].getColumnName(), columns[i].getColumnName()));
    }
    return keys;
  }
}
