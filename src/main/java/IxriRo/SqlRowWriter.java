package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the rows of an INSERT into one of the connection's own tables: VALUES rows (parameters
 * taken from the statement's collection) or the rows of a query. Each value is converted to the
 * type of its column where the column's metadata is known.
 */
class SqlRowWriter {
  private final JdbcConnection connection;
  private final TempTable table;
  private final List<String> columns = new ArrayList<String>();
  private final List<Integer> types = new ArrayList<Integer>();

  public SqlRowWriter(JdbcConnection connection, TempTable table) {
    this.connection = connection;
    this.table = table;
  }

  /** The columns written, in order, each with the type its metadata gives (none when unknown). */
  public void prepareConverters(SqlCollection<SqlColumn> cols, ColumnInfo[] infos) {
    columns.clear();
    types.clear();
    for (SqlColumn col : cols) {
      Integer type = null;
      for (int i = 0; infos != null && i < infos.length; i++) {
        if (infos[i] != null && StringUtils.equalsIgnoreCase(infos[i].getColumnName(), col.getColumnName())) {
          type = infos[i].getDataType();
        }
      }
      columns.add(col.getColumnName());
      types.add(type);
    }
  }

  public int insertValues(SqlCollection<SqlColumn> cols, SqlCollection<?> values, QueryParameterCollection parameters) throws Exception {
    int count = 0;
    for (Object row : values) {
      SqlExpression[] exprs = (SqlExpression[]) row;
      List<Object> rowValues = new ArrayList<Object>();
      for (int i = 0; i < exprs.length; i++) {
        rowValues.add(convert(i, valueOf(exprs[i], parameters)));
      }
      count += table.insert(columns, rowValues);
    }
    return count;
  }

  /** Runs the query on the connection and writes each of its rows. */
  public int insertFromQuery(SqlQueryStatement select, QueryParameterCollection parameters) throws Exception {
    SqlBuilder builder = SqlBuilder.createBuilder();
    builder.getBuildOptions().setResolveParameterValues(true);
    BaseStatement statement = new StatementFactory().create(connection, 1, builder.build(select));
    IResultSet rs = null;
    int count = 0;
    try {
      rs = statement.execute(parameters);
      while (rs.next()) {
        List<Object> rowValues = new ArrayList<Object>();
        for (int i = 0; i < columns.size() && i < rs.getColumnCount(); i++) {
          rowValues.add(convert(i, rs.getValue(i)));
        }
        count += table.insert(columns.subList(0, rowValues.size()), rowValues);
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      statement.close();
    }
    return count;
  }

  private static Object valueOf(SqlExpression expr, QueryParameterCollection parameters) {
    if (expr instanceof SqlValueExpression && ((SqlValueExpression) expr).isParameter() && parameters != null) {
      String name = ((SqlValueExpression) expr).getParameterName();
      for (int i = 0; i < parameters.size(); i++) {
        QueryParameter p = parameters.get(i);
        if (p != null && p.getName() != null && StringUtils.equalsIgnoreCase(p.getName().replaceFirst("^@", ""), name.replaceFirst("^@", ""))) {
          return p.getOriginalValue();
        }
      }
    }
    return expr.evaluate().getValueAsObject();
  }

  private Object convert(int index, Object value) {
    Integer type = index < types.size() ? types.get(index) : null;
    if (type == null || value == null) {
      return value;
    }
    return new SqlValue(type, value, connection.getTimeFormats()).getValueAsObject();
  }
}
