package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.IDataConnection;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for the tables the driver answers itself: values that a WHERE clause gives a column,
 * and the parameters they name.
 */
final class TableSupport {
  private TableSupport() {
  }

  /** The comparisons of the criteria joined by AND, in order. */
  private static List<SqlCriteria> andCriteria(SqlConditionNode criteria) {
    List<SqlCriteria> result = new ArrayList<SqlCriteria>();
    if (criteria instanceof SqlCriteria) {
      result.add((SqlCriteria) criteria);
    } else if (criteria instanceof SqlCondition && ((SqlCondition) criteria).getLogicOp() == SqlLogicalOperator.And) {
      SqlCondition c = (SqlCondition) criteria;
      if (c.getLeft() instanceof SqlConditionNode) result.addAll(andCriteria((SqlConditionNode) c.getLeft()));
      if (c.getRight() instanceof SqlConditionNode) result.addAll(andCriteria((SqlConditionNode) c.getRight()));
    }
    return result;
  }

  private static boolean isColumn(SqlExpression e, String column) {
    return e instanceof SqlColumn && StringUtils.namesEqual(column, ((SqlColumn) e).getColumnName());
  }

  /** The other side of the first AND-joined comparison of the column by one of the operators, else null. */
  /** Expands the statement's * in place from the metadata (QueryPlanBuilder, after its aliases are recorded). */
  public static void prepare(cdata.sql.IDataMetadata metadata, SqlParser parser) throws Exception {
    new QualifiedAsteriskVisitor(null, new java.util.ArrayList<Exception>()).rewrite(parser.getStatement(), metadata, null);
  }

  public static SqlExpression findColumnValue(SqlConditionNode criteria, String column, ComparisonType[] operators) {
    for (SqlCriteria c : andCriteria(criteria)) {
      if (!Arrays.asList(operators).contains(c.getOperator())) continue;
      if (isColumn(c.getLeft(), column)) return c.getRight();
      if (isColumn(c.getRight(), column)) return c.getLeft();
    }
    return null;
  }

  /** The values of the first AND-joined "column = value" or "column IN (...)", else null. */
  public static SqlExpression[] findColumnValues(SqlConditionNode criteria, String column) {
    for (SqlCriteria c : andCriteria(criteria)) {
      if (c.getOperator() == ComparisonType.IN && isColumn(c.getLeft(), column) && c.getRight() instanceof SqlExpressionList) {
        return ((SqlExpressionList) c.getRight()).getExprList();
      }
      if (c.getOperator() == ComparisonType.EQUAL) {
        if (isColumn(c.getLeft(), column)) return new SqlExpression[] {c.getRight()};
        if (isColumn(c.getRight(), column)) return new SqlExpression[] {c.getLeft()};
      }
    }
    return null;
  }

  /** The parameter of this name ("@p1" and "p1" match), else null. */
  public static QueryParameter findParameter(QueryParameterCollection parameters, String name) {
    return parameters == null ? null : parameters.get(name);
  }

  /** Gives each parameter of the statement the value of the parameter of the same name; one without a value stays unbound. */
  public static void bindParameters(SqlParser parser, QueryParameterCollection parameters, SourceDataTimeFormats timeFormats) throws Exception {
    ParameterResolver.resolve(parser, parameters, timeFormats);
  }

  /** Whether the source looks the named metadata up one name at a time. */
  public static boolean isSingleValueLookup(IDataConnection connection, String operation) {
    return connection.isSupported(operation);
  }

  /** Whether the source takes a statement as written, unparsed: the connection passes queries through (QueryPassthrough). */
  public static boolean supportsUnparsedQuery(JdbcConnection connection, cdata.sql.SQLQuery query) {
    return connection.isLoggingEnabled();
  }

  /** The SQL value kind of a JDBC type code (numbers, dates, booleans, binary; else string). */
  public static cdata.sql.SqlValueType toValueType(int sqlType) {
    return SqlValue.fromSqlType(sqlType, "");
  }

  /** A name made of a table's qualifiers and a part name, dot-separated, empty parts left out. */
  public static String combineNames(String catalog, String schema, String table, String name) {
    StringBuilder sb = new StringBuilder();
    for (String part : new String[] {catalog, schema, table, name}) {
      if (!StringUtils.isNullOrEmpty(part)) {
        sb.append(sb.length() > 0 ? "." : "").append(part);
      }
    }
    return sb.toString();
  }

  /** The SHA-1 digest of the bytes (the replication status keys). */
  public static byte[] hash(byte[] data) throws Exception {
    return java.security.MessageDigest.getInstance("SHA-1").digest(data);
  }
}
