package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Metadata of a SQLite database read through the driver (unixODBC with Debian's libsqliteodbc):
 * tables, columns and keys through DatabaseMetaData (the data access stack with MetadataDataAccess).
 */
class ConnectionMetadataTest {
  @TempDir
  Path dir;

  @Test
  void tablesColumnsAndKeysThroughTheDriver() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + dir.resolve("meta.db"))) {
      try (Statement st = c.createStatement()) {
        st.executeUpdate("CREATE TABLE orders (id INTEGER PRIMARY KEY, item VARCHAR(40) NOT NULL)");
      }
      DatabaseMetaData md = c.getMetaData();
      try (ResultSet rs = md.getTables(null, null, "orders", new String[] {"TABLE"})) {
        assertTrue(rs.next());
        assertEquals("orders", rs.getString("TABLE_NAME"));
        assertFalse(rs.next());
      }
      try (ResultSet rs = md.getColumns(null, null, "orders", "%")) {
        assertTrue(rs.next());
        assertEquals("id", rs.getString("COLUMN_NAME"));
        assertTrue(rs.next());
        assertEquals("item", rs.getString("COLUMN_NAME"));
        assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
      }
      try (ResultSet rs = md.getPrimaryKeys(null, null, "orders")) {
        assertTrue(rs.next());
        assertEquals("id", rs.getString("COLUMN_NAME"));
      }
      // A result's column types are the source's, as getColumns gives them, whether the source or
      // the engine runs the query (the SQLite driver's SQLColAttribute answers SQL_C_CHAR).
      try (Statement st = c.createStatement()) {
        for (String sql : new String[] {"SELECT id, item FROM orders", "SELECT id, item FROM orders WHERE LEFT(item, 1) = 'k'"}) {
          try (ResultSet rs = st.executeQuery(sql)) {
            assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(2), sql);
          }
        }
      }
    }
  }

  @Test
  void sysTablesAnswersSelectAndWhere() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + dir.resolve("sys.db"));
        Statement st = c.createStatement()) {
      st.executeUpdate("CREATE TABLE customers (id INTEGER)");
      st.executeUpdate("CREATE TABLE orders (id INTEGER)");
      try (ResultSet rs = st.executeQuery("SELECT * FROM sys_tables ORDER BY TableName")) {
        assertEquals(9, rs.getMetaData().getColumnCount());
        assertTrue(rs.next());
        assertEquals("customers", rs.getString("TableName"));
        assertEquals("TABLE", rs.getString("TableType"));
        assertTrue(rs.next());
        assertFalse(rs.next());
      }
      try (ResultSet rs = st.executeQuery("SELECT TableName FROM sys_tables WHERE TableName = 'orders'")) {
        assertTrue(rs.next());
        assertEquals("orders", rs.getString(1));
        assertFalse(rs.next());
      }
    }
  }
}
