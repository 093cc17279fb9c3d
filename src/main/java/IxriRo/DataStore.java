/*
 * Extends a data statement with state that a caller sets and reads back: a transaction callback,
 * the current table, named parameters, per-table filters and a nested cache. It also binds results
 * to SQL text, looks them up again by that text, and lists tables and their columns.
 */
package IxriRo;

import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;

public interface DataStore extends IDataStatement {

  void setTransaction(SubQueryBinding callback);
  SubQueryBinding getTransaction();

  boolean isOpen();

  void setTable(SqlTable table);
  SqlTable getTable();

  void setParameter(String name, ParameterValue value);
  ParameterValue getParameter(String name);

  IDataStatement getSourceStatement();
  Hashtable<Object, Hashtable<String, Object>> getCache();

  void setFilter(SqlTable table, SqlExpression filter);
  SqlExpression getFilter(SqlTable table);

  ExtendedResultSet loadResults(String sql, IResultSet results) throws Exception;
  ExtendedResultSet getResults(String sql);

  List<SqlTable> getTables();
  List<SqlColumn> getColumns(String tableName);

}
