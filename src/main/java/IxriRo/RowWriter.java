/*
 * Declares overloaded write, append and emit operations that take strings, some also an integer
 * code, position or length; the interface fixes only the call shapes and leaves the meaning of
 * each argument to implementers.
 */
package IxriRo;

public interface RowWriter {
  void write(int byteParam, String stringParam);

  void write(int code, String text, int position, String first, String second, String third, String fourth, int length);

  void write(String first, String second);

  void write(String first, String second, String third);

  void append(String first, String second, String third);

  void write(String first, String second, String third, String fourth);

  void write(String text);

  void write();

  void write(String first, String second, int position, String third);

  void append(String first, String second, int position, String third);

  void emit(String first, String second, String third);

  void append(String first, String second, String third, String fourth);
}
