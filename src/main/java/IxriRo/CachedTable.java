package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SortOrder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A table of the metadata cache database: its column definitions and the select, delete and
 * insert templates that subclasses build from them, and the statements that create and empty it.
 * Every row carries the driver's version and edition.
 */
abstract class CachedTable {
  protected List<SqlColumnDefinition> columnDefinitions;
  protected SqlSelectStatement selectStatement;
  protected SqlDeleteStatement deleteStatement;
  protected SqlInsertStatement insertStatement;
  protected final SqlValueExpression versionValue = new SqlValueExpression(SqlValueType.STRING, DriverConfig.getMetadataValue("Version"));
  protected final SqlValueExpression editionValue = new SqlValueExpression(SqlValueType.STRING, DriverConfig.getMetadataValue("Edition"));
  private SqlTable table;
  private long expireMillis;
  private Object createTime;

  protected void initTable(SqlTable table, int columnCount) {
    this.table = table;
    this.columnDefinitions = new ArrayList<SqlColumnDefinition>(columnCount);
  }

  protected void initialize(SqlTable table, int columnCount) {
    initTable(table, columnCount);
  }

  /** A nullable column of the given type; a null size gives the type without a length. */
  protected SqlColumnDefinition defineColumn(String name, String dataType, String size) {
    SqlColumnDefinition d = new SqlColumnDefinition();
    d.ColumnName = name;
    d.DataType = dataType;
    d.ColumnSize = size;
    d.IsNullable = true;
    return d;
  }

  protected SqlColumnDefinition createColumn(String name, String dataType, String size) {
    return defineColumn(name, dataType, size);
  }

  public SqlTable getTable() {
    return table;
  }

  public void setExpireMillis(long expireMillis) {
    this.expireMillis = expireMillis;
  }

  public long getExpireMillis() {
    return expireMillis;
  }

  /** Records the creation time read with the rows. */
  protected void checkCreateTime(Object time) {
    this.createTime = time;
  }

  protected void setCreateTime(Object time) {
    checkCreateTime(time);
  }

  /** SELECT columns with where columns equal to where values (literals), ordered by orderBy. */
  protected SqlSelectStatement buildSelect(String[] columns, String[] whereColumns, Object[] whereValues, String[] orderBy) {
    SqlSelectStatement stmt = new SqlSelectStatement(null);
    stmt.setTable(table);
    SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
    for (String c : columns) cols.add(new SqlGeneralColumn(c));
    stmt.setColumns(cols);
    stmt.setCriteria(literalCriteria(whereColumns, whereValues));
    if (orderBy != null) {
      SqlCollection<SqlOrderSpec> order = new SqlCollection<SqlOrderSpec>();
      for (String c : orderBy) order.add(new SqlOrderSpec(new SqlGeneralColumn(c), SortOrder.Asc));
      stmt.setOrderBy(order);
    }
    return stmt;
  }

  protected SqlDeleteStatement buildDelete(String[] whereColumns, Object[] whereValues) {
    SqlDeleteStatement stmt = new SqlDeleteStatement(null);
    stmt.setTable(table);
    stmt.setCriteria(literalCriteria(whereColumns, whereValues));
    return stmt;
  }

  /** INSERT of the columns; a value is an expression (such as a parameter) or a literal. */
  protected SqlInsertStatement buildInsert(String[] columns, Object[] values) {
    SqlInsertStatement stmt = new SqlInsertStatement(null);
    stmt.setTable(table);
    SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
    SqlExpression[] row = new SqlExpression[columns.length];
    for (int i = 0; i < columns.length; i++) {
      cols.add(new SqlGeneralColumn(columns[i]));
      row[i] = values[i] instanceof SqlExpression ? (SqlExpression) values[i] : literal(values[i]);
    }
    stmt.setColumns(cols);
    SqlCollection<SqlExpression[]> rows = new SqlCollection<SqlExpression[]>();
    rows.add(row);
    stmt.setValues(rows);
    return stmt;
  }

  /** The parameters that the statement is run with. */
  protected QueryParameterCollection bindParameters(SqlStatement stmt, QueryParameterCollection parameters) {
    return parameters;
  }

  private static SqlValueExpression literal(Object value) {
    if (value == null) return new SqlValueExpression(new SqlValue(SqlValueType.NULL, null));
    return new SqlValueExpression(new SqlValue(value instanceof Number ? SqlValueType.NUMBER : SqlValueType.STRING, value));
  }

  private static SqlConditionNode literalCriteria(String[] columns, Object[] values) {
    if (columns == null) return null;
    List<SqlConditionNode> conditions = new ArrayList<SqlConditionNode>();
    for (int i = 0; i < columns.length; i++) {
      conditions.add(new SqlCriteria(new SqlGeneralColumn(columns[i]), ComparisonType.EQUAL, literal(values[i])));
    }
    return SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And);
  }

  /**
   * The AND of one condition per column, each value bound as a parameter: a collection of values
   * gives IN, a null value no condition or, with nullIsValue, IS NULL.
   */
  protected SqlConditionNode where(String[] columns, Object[] values, boolean nullIsValue, QueryParameterCollection parameters) {
    List<SqlConditionNode> conditions = new ArrayList<SqlConditionNode>();
    for (int i = 0; i < columns.length; i++) {
      SqlGeneralColumn column = new SqlGeneralColumn(columns[i]);
      Object value = values[i];
      if (value == null) {
        if (nullIsValue) conditions.add(new SqlCriteria(column, ComparisonType.IS, literal(null)));
      } else if (value instanceof Collection) {
        List<SqlExpression> items = new ArrayList<SqlExpression>();
        for (Object item : (Collection<?>) value) items.add(parameter(item, parameters));
        conditions.add(new SqlCriteria(column, ComparisonType.IN, new SqlExpressionList(items.toArray(new SqlExpression[0]))));
      } else {
        conditions.add(new SqlCriteria(column, ComparisonType.EQUAL, parameter(value, parameters)));
      }
    }
    return SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And);
  }

  private static SqlValueExpression parameter(Object value, QueryParameterCollection parameters) {
    String name = "w" + parameters.size();
    parameters.add(new QueryParameter(name, value));
    return new SqlValueExpression("@" + name);
  }

  /** The select template's rows that match the columns' values (see where). */
  protected StatementExecutor select(String[] columns, Object[] values, boolean nullIsValue) {
    SqlSelectStatement stmt = new SqlSelectStatement(null);
    stmt.setTable(selectStatement.getTable());
    stmt.setColumns(selectStatement.getColumns());
    QueryParameterCollection parameters = new QueryParameterCollection();
    stmt.setCriteria(where(columns, values, nullIsValue, parameters));
    stmt.setOrderBy(selectStatement.getOrderBy());
    return new StatementExecutor(new SqlParser(stmt), parameters);
  }

  /** Deletes the rows that match the columns' values (see where). */
  protected StatementExecutor delete(String[] columns, Object[] values, boolean nullIsValue) {
    SqlDeleteStatement stmt = new SqlDeleteStatement(null);
    stmt.setTable(table);
    QueryParameterCollection parameters = new QueryParameterCollection();
    List<SqlConditionNode> criteria = new ArrayList<SqlConditionNode>();
    criteria.add(deleteStatement == null ? null : deleteStatement.getCriteria());
    criteria.add(where(columns, values, nullIsValue, parameters));
    stmt.setCriteria(SqlUtilities.joinConditions(criteria, SqlLogicalOperator.And));
    return new StatementExecutor(new SqlParser(stmt), parameters);
  }

  protected SqlParser insertParser() {
    return new SqlParser(insertStatement);
  }

  public StatementExecutor createTable() {
    SqlCreateTableStatement stmt = new SqlCreateTableStatement(null);
    stmt.setTable(table);
    stmt.setColumnDefinition(new SqlCollection<SqlColumnDefinition>(columnDefinitions));
    return new StatementExecutor(new SqlParser(stmt), new QueryParameterCollection());
  }

  /** Deletes every row. */
  public StatementExecutor resetStatement() {
    SqlDeleteStatement stmt = new SqlDeleteStatement(null);
    stmt.setTable(table);
    return new StatementExecutor(new SqlParser(stmt), new QueryParameterCollection());
  }

  protected static String readString(IResultSet rs, int column, String defaultValue) throws Exception {
    Object v = rs.getValue(column, java.sql.Types.VARCHAR);
    return v == null ? defaultValue : v.toString();
  }

  protected static int readInt(IResultSet rs, int column, int defaultValue) throws Exception {
    Object v = rs.getValue(column, java.sql.Types.INTEGER);
    return v == null ? defaultValue : ((Number) v).intValue();
  }

  protected static boolean readBoolean(IResultSet rs, int column, boolean defaultValue) throws Exception {
    Object v = rs.getValue(column, java.sql.Types.BOOLEAN);
    if (v == null) return defaultValue;
    return v instanceof Boolean ? (Boolean) v : ((Number) v).intValue() != 0;
  }
}
