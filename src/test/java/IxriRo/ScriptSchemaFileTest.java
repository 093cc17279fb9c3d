package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** CreateSchema: a schema file written by SchemaScriptGenerator, read back through the script store. */
class ScriptSchemaFileTest {
  /** A generator as a product defines it: one attr a column, a GET method. */
  static class Generator extends SchemaScriptGenerator {
    protected String getInfoElements() throws CodedException {
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i <= getColumnCount(); i++) {
        String[] c = getColumnAttributes(i);
        sb.append("    <attr name=\"").append(c[INDEX_NAME]).append("\" xs:type=\"").append(c[INDEX_DATA_TYPE])
            .append("\" key=\"").append(c[INDEX_IS_KEY]).append("\" columnsize=\"").append(c[INDEX_SIZE]).append("\"/>\n");
      }
      return sb.toString();
    }

    protected String getScriptHeader() {
      return "";
    }

    protected String getMethodBody(String method) {
      return METHOD_GET.equals(method) ? "    <api:push/>\n" : null;
    }
  }

  private static ScriptCallContext call(File dir, String table) {
    ScriptCallContext ctx = new ScriptCallContext(dir.getPath()).add("location", dir.getPath()).add("TableName", table);
    String[][] cols = {{"Id", "int", "10", "0", "true", "false", "", "true"}, {"Name", "string", "50", "0", "false", "true", "", "false"}};
    String[] lists = {"ColumnNames", "ColumnDataTypes", "ColumnSizes", "ColumnScales", "ColumnIsKeys", "ColumnIsNulls", "ColumnDefaults", "ColumnAutoIncrements"};
    for (String[] c : cols) {
      for (int i = 0; i < lists.length; i++) {
        ctx.add(lists[i], c[i]);
      }
    }
    return ctx;
  }

  @Test
  void writtenSchemaReadsBack() throws Exception {
    File dir = Files.createTempDirectory("schema").toFile();
    ScriptCallContext ctx = call(dir, "Orders");
    new Generator().execute(ctx);
    assertEquals("1", ctx.getString("AffectedTables"));

    ScriptFile script = new ScriptStore(null, dir.getPath()).findScript("orders.rsd");
    assertEquals("Orders", script.getSchemaRows().get(0).getValue("info:name"));
    assertEquals("GET", script.getSchemaRows().get(0).getValue("info:methods"));
    List<ResultRow> columns = new ScriptStore(null, dir.getPath()).readColumns(script);
    assertEquals(2, columns.size());
    assertEquals("Id", columns.get(0).getValue("info:name"));
    assertEquals("int", columns.get(0).getValue("info:datatype"));
    assertEquals("50", columns.get(1).getValue("info:columnsize"));

    assertThrows(CodedException.class, () -> new Generator().execute(call(dir, "Orders")));
    ScriptCallContext again = call(dir, "Orders").add("CreateNotExist", "true");
    new Generator().execute(again);
    assertEquals("0", again.getString("AffectedTables"));
    assertThrows(CodedException.class, () -> new Generator().execute(call(dir, "../Outside")));
  }
}
