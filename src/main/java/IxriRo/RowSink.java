package IxriRo;

/** Receives the fields of parsed rows: each field in turn, then startRow once the row has ended. */
public interface RowSink
{
  void writeField(String value);

  void startRow();
}
