package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.ICoreTypeConverter;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlStatement;

/**
 * The context a formula tree is evaluated in for a statement of a connection: the columns of the
 * rows it reads (found by alias or name, case-insensitively), the functions the connection
 * resolves for the statement, and the engine's converters and comparer (case-sensitive when the
 * connection's QueryEngineMode is CaseSensitive).
 */
public class StatementEvaluationContext extends FormulaEvaluationContext {
  private final IDataConnection connection;
  private final SqlStatement statement;
  private final ColumnInfo[] metadata;
  private final DefaultEvaluationContext functions;

  public StatementEvaluationContext(IDataConnection connection, SqlStatement statement, ColumnInfo[] metadata) {
    this.connection = connection;
    this.statement = statement;
    this.metadata = metadata;
    this.functions = new DefaultEvaluationContext(connection);
  }

  @Override
  public IDataConnection getConnection() {
    return connection;
  }

  @Override
  public IValueConverter getConverter() {
    return functions.getConverter();
  }

  @Override
  public IValueConverter getClientConverter() {
    return functions.getClientConverter();
  }

  @Override
  public ICoreTypeConverter getInvariantTypeConverter() {
    return functions.getInvariantTypeConverter();
  }

  @Override
  public IValueComparer getComparer() {
    return functions.getComparer();
  }

  /**
   * The column of the rows with the column's alias or name (and table alias, when both have one);
   * null when there is none. An item of the statement's select list takes the column at its own
   * place when that one has its name, so a.name and b.name of a self-join read each side; a function
   * that the source evaluates is read at its place whatever the source named it.
   */
  @Override
  public ColumnInfo getMetadata(SqlColumn column) throws Exception {
    if (metadata == null || column == null) return null;
    String table = column.getTable() == null ? null : column.getTable().getAlias();
    int at = -1;
    for (int i = 0; statement != null && statement.getColumns() != null && i < statement.getColumns().size(); i++) {
      if (statement.getColumns().get(i) == column) at = i;
    }
    ColumnInfo own = at >= 0 && at < metadata.length ? metadata[at] : null;
    if (own != null && column instanceof SqlFormulaColumn) {
      IFunction f = getFunction((SqlFormulaColumn) column);
      if (f != null && f.isServerSideFunction()) return own;
    }
    for (String name : new String[] {column.getAlias(), column.getColumnName()}) {
      if (name == null) continue;
      if (own != null && matches(own, name, table)) return own;
      for (ColumnInfo info : metadata) {
        if (matches(info, name, table)) return info;
      }
    }
    return null;
  }

  private static boolean matches(ColumnInfo info, String name, String table) {
    return name.equalsIgnoreCase(info.getColumnName())
        && (table == null || info.getTableAlias() == null || table.equalsIgnoreCase(info.getTableAlias()));
  }

  @Override
  public IFunction getFunction(SqlFormulaColumn column) throws Exception {
    IFunctionResolver resolver = connection == null ? null : connection.getFunctionResolver(statement);
    return resolver == null ? null : resolver.resolveFunction(column, false);
  }
}
