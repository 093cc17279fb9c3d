package IxriRo;

/**
 * Reads rows forward for a bulk operation, column values as text: the rows of a result set, or of
 * one of the connection's own tables.
 */
public abstract class BulkResultReader {
  /** The index of the column of that name (case ignored), -1 when there is none. */
  public abstract int getColumnIndex(String name);

  public abstract boolean next();

  public abstract String[] getColumnNames();

  public abstract String[] getKeyColumns();

  public abstract int getRowCount() throws CodedException;

  public abstract boolean hasValue(int index) throws CodedException;

  public abstract int readBytes(int index, byte[] buffer, int offset, int length) throws CodedException;

  public abstract String getString(int index) throws CodedException;

  public abstract void close() throws CodedException;
}
