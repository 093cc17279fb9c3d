package IxriRo;

/** Takes text a piece at a time; finishRecord ends what is pending and reset starts afresh. */
public interface CharSink
{
  void writeChars(char[] chars) throws Exception;

  void writeRange(char[] chars, int start, int length) throws Exception;

  void writeChars(char[] chars, int start, int length) throws Exception;

  void finishRecord() throws Exception;

  void reset();
}
