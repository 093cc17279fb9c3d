package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** CsvParser, fed characters, splits rows as Python's csv module does. */
class FormatsCsvTest {

  static List<List<String>> parse(CsvParser csv, List<List<String>> rows, String text, int piece) throws Exception {
    for (int i = 0; i < text.length(); i += piece)
      csv.writeString(text.substring(i, Math.min(text.length(), i + piece)));
    csv.finishRecord();
    return rows;
  }

  static CsvParser parser(List<List<String>> rows, TrimMode trim) {
    return parser(rows, trim, false);
  }

  static CsvParser parser(List<List<String>> rows, TrimMode trim, boolean trimQuoted) {
    List<String> row = new ArrayList<>();
    return new CsvParser(new RowSink() {
      public void writeField(String value) { row.add(value); }
      public void endRow() { rows.add(new ArrayList<>(row)); row.clear(); }
    }, ",", trimQuoted, trim, null);
  }

  @Test
  void parsesAsPythonCsvDoes() throws Exception {
    String text = "a,b,c\r\n\"quoted, comma\",\"say \"\"hi\"\"\",plain\r\n\"multi\nline\",, spaced \r\n\r\nlast,row,\"end\"\r\n\nafter a blank row";
    String script = "import sys,csv,io,json; print(json.dumps(list(csv.reader(io.StringIO(sys.stdin.read(), newline='')))))";
    String expected = new String(FormatsCompressionTest.run(text.getBytes(StandardCharsets.UTF_8), "python3", "-c", script), StandardCharsets.UTF_8).trim();
    for (int piece : new int[] {1, 3, 1000}) {
      List<List<String>> rows = new ArrayList<>();
      parse(parser(rows, TrimMode.FALSE), rows, text, piece);
      assertEquals(expected, toJson(rows), "pieces of " + piece);
    }
    List<List<String>> trimmed = new ArrayList<>();
    parse(parser(trimmed, TrimMode.TRUE), trimmed, "x ,  y\n", 2);
    assertEquals(List.of(List.of("x", "y")), trimmed);
    // trimming inside quotes keeps a doubled quote that ends the field
    List<List<String>> quotedTrim = new ArrayList<>();
    parse(parser(quotedTrim, TrimMode.TRUE, true), quotedTrim, "\" say \"\"hi\"\" \",x\n", 3);
    assertEquals(List.of(List.of("say \"hi\"", "x")), quotedTrim);
    List<List<String>> none = new ArrayList<>();
    assertThrows(Exception.class, () -> parse(parser(none, TrimMode.FALSE), none, "a,\"open", 100));
  }

  @Test
  void csvFileKeepsAccentedText(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
    String file = dir.resolve("t.csv").toString();
    ExecutionContext3 context = (ExecutionContext3) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ExecutionContext3.class},
        (p, m, a) -> switch (m.getName()) {
          case "getAttribute" -> "file".equals(a[0]) ? file : null;
          case "resolvePath" -> a[0];
          case "getService" -> new LocalFileService();
          default -> null;
        });
    CsvOps.writeFile(context, "name\r\nJosé Müller\r\n");
    assertEquals("name\r\nJosé Müller\r\n", Files.readString(Path.of(file)));
    assertEquals("name\r\nJosé Müller\r\n", CsvOps.readData(context));
  }

  static String toJson(List<List<String>> rows) {
    StringBuilder sb = new StringBuilder("[");
    for (List<String> row : rows) {
      sb.append(sb.length() > 1 ? ", [" : "[");
      for (int i = 0; i < row.size(); i++)
        sb.append(i > 0 ? ", " : "").append('"').append(row.get(i).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")).append('"');
      sb.append(']');
    }
    return sb.append(']').toString();
  }
}
