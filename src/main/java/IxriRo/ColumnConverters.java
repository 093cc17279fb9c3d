package IxriRo;

/**
 * The handlers of a result's columns, by column index, each for the SQL type it converts to.
 */
class ColumnConverters {
  private final Handler[] handlers;
  private final int[] types;

  ColumnConverters(int columns) {
    handlers = new Handler[columns];
    types = new int[columns];
  }

  void setHandler(int column, int sqlType, Handler handler) {
    handlers[column] = handler;
    types[column] = sqlType;
  }

  /** The column's handler when it converts to sqlType, else null. */
  Handler getHandler(int column, int sqlType) {
    return column < handlers.length && handlers[column] != null && types[column] == sqlType ? handlers[column] : null;
  }
}
