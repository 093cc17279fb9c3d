package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CLEARMETADATACACHE: one table's cached columns, then all metadata cache tables, cleared in the cache database. */
class ScriptMetadataCacheCleanerTest {
  @TempDir
  Path dir;

  @Test
  void clearsChosenCacheTables() throws Exception {
    String url = "jdbc:sqlite:" + dir.resolve("meta.db");
    try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
      st.execute("CREATE TABLE sys_tables (TableName TEXT)");
      st.execute("CREATE TABLE sys_tablecolumns (TableName TEXT, ColumnName TEXT)");
      st.execute("INSERT INTO sys_tablecolumns VALUES ('A', 'x'), ('B', 'y')");
    }
    JdbcConnection connection = new JdbcConnection("");
    connection.setProperty("CacheDriver", "org.sqlite.JDBC");
    connection.setProperty("CacheConnection", url);
    new MetadataCacheCleaner().execute(new ScriptCallContext(null)
        .putObject("connection", connection).add("CacheType", "TABLECOLUMNS").add("Name", "A"));
    try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
         ResultSet rs = st.executeQuery("SELECT TableName FROM sys_tablecolumns")) {
      rs.next();
      assertEquals("B", rs.getString(1));
      assertFalse(rs.next());
    }
    new MetadataCacheCleaner().execute(new ScriptCallContext(null).putObject("connection", connection));
    try (Connection c = DriverManager.getConnection(url);
         ResultSet rs = c.getMetaData().getTables(null, null, "sys_%", null)) {
      assertFalse(rs.next(), "ALL drops every metadata cache table");
    }
  }
}
