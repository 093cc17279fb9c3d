package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlStatement;

import java.util.Vector;

/**
 * Builds the result of a statement that returns no rows from the source, or rows it made itself:
 * the columns, the rows held in memory, and the count of rows it changed.
 */
public class EmptyResultFactory {
  private final EngineConnectionContext connection;
  private ColumnInfo[] columns = new ColumnInfo[0];
  private Vector<Vector> rows = new Vector<Vector>();
  private int rowsAffected = -1;
  private IResultSet resultSet;

  public EmptyResultFactory(EngineConnectionContext connection, IResultSet source) {
    this.connection = connection;
    this.resultSet = source;
  }

  public EmptyResultFactory setRowsAffected(int rowsAffected) {
    this.rowsAffected = rowsAffected;
    return this;
  }

  /** The columns and the rows, each row a Vector of values in column order. */
  public EmptyResultFactory setColumns(ColumnInfo[] columns, Vector<Vector> rows) {
    this.columns = columns;
    this.rows = rows;
    return this;
  }

  public EmptyResultFactory create(ColumnInfo[] columns, Vector<Vector> rows) {
    setColumns(columns, rows);
    resultSet = build();
    return this;
  }

  /**
   * The source result (given to the constructor) read through a statement's select list: each
   * item is converted to a formula and evaluated on the source's current row, so the columns and
   * values follow the statement. When the source already gives the statement's columns as they
   * are (sourceFormats) and every item is a plain column, the source is kept unchanged.
   */
  public EmptyResultFactory create(ExpressionConverter converter, SqlStatement statement, boolean sourceFormats) throws Exception {
    boolean plain = true;
    for (SqlColumn column : statement.getColumns()) {
      plain &= column.getClass() == SqlGeneralColumn.class;
    }
    if (!(sourceFormats && plain)) {
      resultSet = new FormulaResultSet(connection, converter, statement, resultSet);
    }
    return this;
  }

  public EmptyResultFactory noRows() {
    rows = new Vector<Vector>();
    return this;
  }

  public IResultSet getResultSet() {
    return resultSet;
  }

  public IResultSet build() {
    return new RowsResultSet(columns, rows, rowsAffected);
  }

  /** The rows of a source result set with the columns computed from a select list. */
  static final class FormulaResultSet extends cdata.sql.ResultSetBase {
    private final Expression[] expressions;
    private final ColumnInfo[] columns;
    private final StatementEvaluationContext context;

    FormulaResultSet(EngineConnectionContext connection, ExpressionConverter converter, SqlStatement statement, IResultSet source) throws Exception {
      super(source);
      ColumnInfo[] sourceColumns = source.getMetadata();
      ColumnInfo[] ordered = new ColumnInfo[sourceColumns.length];
      for (int i = 0; i < ordered.length; i++) {
        ordered[i] = ColumnInfoIndex.renumbered(sourceColumns[i], i);
      }
      context = new StatementEvaluationContext(connection, statement, ordered);
      SqlCollection<SqlColumn> items = statement.getColumns();
      expressions = new Expression[items.size()];
      columns = new ColumnInfo[items.size()];
      for (int i = 0; i < expressions.length; i++) {
        SqlColumn item = items.get(i);
        // A function item that the rows already hold (computed below, as MAX of SELECT MAX(v)) is read from them.
        // Two unaliased items of one name (COUNT(*), COUNT(v)) are told apart by position. An operation
        // item (amount * 2) is held as the EXPR formula column that SelectResolver made of it, a sub-query
        // item at its place whatever the engine named it.
        boolean operation = item instanceof cdata.sql.SqlOperationColumn || item instanceof cdata.sql.SqlSubQueryColumn;
        final ColumnInfo held = i < ordered.length && (item instanceof cdata.sql.SqlSubQueryColumn || StringUtils.equalsIgnoreCase(ordered[i].getColumnName(), item.getAlias() != null ? item.getAlias() : item.getColumnName()) || operation && StringUtils.equalsIgnoreCase(ordered[i].getColumnName(), "EXPR")) ? ordered[i] : null;
        expressions[i] = !(operation && held != null) && (!(item instanceof cdata.sql.SqlFormulaColumn) || context.getMetadata(item) == null) ? converter.convert(item) : held == null ? new ColumnReferenceFormula(item) : new ColumnReferenceFormula(item) {
          @Override
          public Object evaluate(cdata.sql.FormulaEvaluationContext c, IResultSet rs) throws Exception {
            return rs.getValue(held.getOrdinal());
          }

          @Override
          public cdata.sql.ResultDataType getResultDataType(cdata.sql.FormulaEvaluationContext c) {
            return new cdata.sql.ResultDataType(held.getDataType(), held.getColumnSize(), held.getPrecision(), held.getScale());
          }
        };
        cdata.sql.ResultDataType type = expressions[i].getResultDataType(context);
        String name = item.getAlias() != null ? item.getAlias() : item.getColumnName() != null || held == null ? item.getColumnName() : held.getColumnName();
        columns[i] = new ColumnInfo(i, null, null, item.getTable() == null ? null : item.getTable().getName(), null, name, name, type.DataType, 0, type.ColumnSize, type.Precision, type.Scale, false, false, false, true, true, false, false, null, null, null);
      }
    }

    @Override
    public ColumnInfo[] getMetadata() {
      return columns;
    }

    @Override
    public int getColumnCount() {
      return columns.length;
    }

    @Override
    public Object getValue(int column) throws Exception {
      return expressions[column].evaluate(context, a);
    }

    @Override
    public Object getValue(int column, int expectedType) throws Exception {
      return getValue(column);
    }
  }

  /** A forward and backward cursor over rows held in memory. */
  static final class RowsResultSet implements IResultSet {
    private final ColumnInfo[] columns;
    private final Vector<Vector> rows;
    private final int rowsAffected;
    private int index = -1;

    RowsResultSet(ColumnInfo[] columns, Vector<Vector> rows, int rowsAffected) {
      this.columns = columns;
      this.rows = rows;
      this.rowsAffected = rowsAffected;
    }

    public boolean previous() {
      index = Math.max(index - 1, -1);
      return index >= 0;
    }

    public boolean next() {
      index = Math.min(index + 1, rows.size());
      return index < rows.size();
    }

    /** Rows count from 0; -1 is before the first row. */
    public boolean absolute(int row) {
      index = Math.min(Math.max(row, -1), rows.size());
      return row >= -1 && row < rows.size();
    }

    public void close() {
    }

    public ColumnInfo[] getMetadata() {
      return columns;
    }

    public Object getValue(int column) throws Exception {
      if (index < 0 || index >= rows.size()) {
        throw ErrorFactory.create(cdata.sql.ErrorSource.STMT, "The cursor is not on a row.");
      }
      return rows.get(index).get(column);
    }

    public Object getValue(int column, int expectedType) throws Exception {
      return getValue(column);
    }

    public int getColumnCount() {
      return columns.length;
    }

    public int getRowsAffected() {
      return rowsAffected;
    }

    public void addNextPageWatcher(INextPageWatcher watcher) {
    }
  }
}
