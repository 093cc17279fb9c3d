/*
 * Adapts a data statement's result set to the bulk reader interface. Rows are read forward with
 * next and values by column index. Column names are cached once at construction, while
 * getColumnIndex reads the metadata again on each call. Row count and byte reads throw, and key
 * columns are reported as null.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;

final class ResultSetReader extends BulkResultReader {
  private IResultSet resultSet;
  private IDataStatement statement;
  private String[] columnNames;

  public ResultSetReader(IDataStatement statement, IResultSet resultSet) {
    this.statement = statement;
    this.resultSet = resultSet;

    // cache column names and count
    ColumnInfo[] columns = null;
    int columnCount = 0;

    // If reading metadata fails, including when it returns null, the error is swallowed and the
    // count stays 0. The reader then reports an empty names array.
    try {
      columns = this.resultSet.getMetadata();
      columnCount = columns.length;
    } catch (Exception e) {
    }
    this.columnNames = new String[columnCount];
    for (int i = 0; i < columnCount; i++) {
      this.columnNames[i] = columns[i].getColumnName();
    }
  }

  /**
   * Matches names case-insensitively and returns the first match. It returns -1 when there is no
   * result set, the metadata is missing or unreadable, or no column matches.
   */
  @Override
  public int getColumnIndex(String name) {
    if (resultSet == null) {
      return -1;
    }
    try {
      ColumnInfo[] results = resultSet.getMetadata();
      int cnt = results == null ? 0 : results.length;
      for (int i = 0; i < cnt; i++) {
        if (name.equalsIgnoreCase(results[i].getColumnName())) {
          return i;
        }
      }
    } catch (Exception ex) {
    }
    return -1;
  }

  /**
   * Checked errors from the result set become an unchecked RuntimeException. With no result set
   * there are never any rows.
   */
  @Override
  public boolean next() {
    if (resultSet != null)
      try {
        return resultSet.next();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    return false;
  }

  @Override
  public String[] getColumnNames() {
    return columnNames;
  }

  @Override
  public String[] getKeyColumns() {
    return null;
  }

  @Override
  public int getRowCount() throws CodedException {
    throw ErrorFactory.create("NotImplemented", "This feature is not yet implemented.");
  }


  /**
   * This only tests that the value can be fetched. A fetch that succeeds returns true whatever the
   * value is, and a failed fetch is wrapped as a bulk error rather than returning false.
   */
  @Override
  public boolean hasValue(int index) throws CodedException {
    if (resultSet != null) {
      try {
        resultSet.getValue(index);
        return true;
      } catch (Exception ex) {
        throw SqlErrors.wrap(ex, ErrorSource.BULK);
      }
    }
    return false;
  }

  @Override
  public int readBytes(int index, byte[] buffer, int offset, int length)
      throws CodedException {
    throw SqlErrors.create(ErrorSource.BULK, "Not Implemented.");
  }

  @Override
  public String getString(int index) throws CodedException {
    if (resultSet != null) {
      try {
        return (String) resultSet.getValue(index, 12);
      } catch (Exception ex) {
        throw SqlErrors.wrap(ex, ErrorSource.BULK);
      }
    }
    return null;
  }

  /**
   * The result set is closed before its statement. Each close ignores its own failure, so the
   * statement is still closed when closing the result set throws.
   */
  @Override
  public void close() throws CodedException {
    try {
      resultSet.close();
    } catch (Exception e) {
    }
    try {
      statement.close();
    } catch (Exception e) {
    }
  }
}
