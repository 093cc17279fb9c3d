package IxriRo;

/** Receives the fields of parsed rows: each field in turn, then endRow once the row has ended. */
public interface RowSink
{
  void writeField(String value);

  void endRow();
}
