package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.TableInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Metadata answered by a sys_tables script when the folder has one, else by the next access. */
class ScriptMetadataConnectionTest {
  static final String HEAD = "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:other=\"http://apiscript.com/ns?v1\">";

  @TempDir
  Path dir;

  @Test
  void sysTablesScriptWinsOverTheNextAccess() throws Exception {
    Files.writeString(dir.resolve("Orders.rsd"), HEAD + "<api:info title=\"Orders\"><attr name=\"Id\" xs:type=\"int\"/></api:info>"
        + "<api:script method=\"GET\"/></api:script>");
    JdbcConnection connection = new JdbcConnection("");
    connection.setProperty("Location", dir.toString());
    ScriptedMetadataConnection meta = new ScriptedMetadataConnection(connection, new ScriptDataAccess(connection, null));

    TableInfo[] tables = meta.getTables(null, null, null, null);
    assertEquals(1, tables.length, "no sys_tables script: the schema folder's tables, through the next access");
    assertEquals("Orders", tables[0].getTableName());

    Files.writeString(dir.resolve("sys_tables.rsd"), HEAD + "<api:info title=\"sys_tables\"><attr name=\"TableName\"/></api:info></api:script>");
    assertEquals(0, meta.getTables(null, null, null, null).length, "a sys_tables script answers, even with no rows");
  }
}
