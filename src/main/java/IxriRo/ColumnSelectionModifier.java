package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Rewrites the outermost select list. Constant columns are dropped unless keepConstants is set or
 * the statement has no table, and a fallback column is added when nothing would be left.
 */
public final class ColumnSelectionModifier
  extends SqlModifier
{
  private SqlParser parser;
  private boolean keepConstants;
  private IDataConnection connection;
  private boolean noTable;
  
  public ColumnSelectionModifier(SqlParser parser, boolean keepConstants, IDataConnection connection)
  {
    this.parser = parser;
    this.keepConstants = keepConstants;
    this.connection = connection;
    // With no real table, constant columns are the only thing to select, so they are kept.
    if ((parser.getStatement() != null) && ((parser.getStatement().getTable() == null) || (SqlUtilities.isNoTable(parser.getStatement().getTable().getName())))) {
      noTable = true;
    }
  }
  
  @Override
  protected <T> SqlCollection<T> modifyCollection(SqlCollection<T> collection)
    throws Exception
  {
    if (clause != CLAUSE_TYPE.COLUMNS) {
      return collection;
    }
    // Nested column lists, where the stack top has a clause other than NONE, are left as they are.
    if ((!statusStack.empty()) && (statusStack.peek().Clause != CLAUSE_TYPE.NONE)) {
      return collection;
    }
    SqlCollection result = new SqlCollection();
    boolean removedConstant = false;
    for (Object column : collection) {
      if (((column instanceof SqlConstantColumn)) && (!keepConstants) && (!noTable)) {
        removedConstant = true;
      } else {
        result.add(column);
      }
    }
    // An originally empty list also takes the fallback path.
    if ((removedConstant) || (collection.size() == 0))
    {
      if (result.size() > 0) {
        return result;
      }
      // nothing left to select: fall back to a single column of the table
      SqlTable table = parser.getStatement().getTable();
      // Without a connection no column lookup is possible, so a constant 1 named COLUMN0 is
      // selected. This check runs before the null-table check.
      if (connection == null)
      {
        result.add(new SqlConstantColumn("COLUMN0", new SqlValueExpression(SqlValueType.NUMBER, "1")));
        return result;
      }
      // With a connection but no table, the result stays empty.
      if (null == table) {
        return result;
      }
      if (table.isSourceTable())
      {
        // Prefers the first key column, then the first column, then the constant COLUMN0.
        ColumnInfo[] columns = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
        SqlColumn selected = null;
        for (ColumnInfo info : columns) {
          if (info.getIsKey())
          {
            selected = new SqlGeneralColumn(table, info.getColumnName(), info.getColumnName());
            break;
          }
        }
        if (selected == null) {
          if (columns.length > 0) {
            selected = new SqlGeneralColumn(table, columns[0].getColumnName(), columns[0].getColumnName());
          } else {
            selected = new SqlConstantColumn("COLUMN0", new SqlValueExpression(SqlValueType.NUMBER, "1"));
          }
        }
        result.add(selected);
      }
      else
      {
        // For a derived table, the alias of its query's first column is used. If that query has no
        // columns, the result stays empty.
        SqlCollection queryColumns = table.getQuery().getColumns();
        if ((queryColumns != null) && (queryColumns.size() > 0))
        {
          SqlColumn firstColumn = (SqlColumn)queryColumns.get(0);
          result.add(new SqlGeneralColumn(table, firstColumn.getAlias()));
        }
      }
      return result;
    }
    return collection;
  }
}
