package IxriRo;

/**
 * A page of rows being filled and handed on in one piece: rows are added, their cells set, and a
 * full page is flushed to its sink.
 */
interface Page {
  void addRow() throws CodedException;

  void setCurrentValue(int columnIndex, Object value) throws CodedException;

  void setValue(int rowIndex, int columnIndex, Object value) throws CodedException;

  void setValueByName(String columnName, Object value) throws CodedException;

  boolean isFull();

  void reset();

  String[] getColumnNames();

  int getColumnCount();

  int getRowCount();

  Object getValue(int rowIndex, int columnIndex) throws CodedException;

  void flush() throws CodedException;
}
