package cdata.jdbc.jdbcodbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The driver from its start: DriverManager finds it for a jdbc:jdbcodbc: URL, and SQL runs through
 * the engine onto SQLite over unixODBC (Debian unixodbc, libsqliteodbc).
 */
class OdbcDriverTest {
	@TempDir
	Path dir;

	@Test
	void selectsRowsWithAParameter() throws SQLException {
		String url = "jdbc:jdbcodbc:Driver=" + IxriRo.ConnectionOpenTest.DRIVER + ";DatabaseName=" + dir.resolve("driver.db");
		try (Connection connection = DriverManager.getConnection(url)) {
			try (Statement st = connection.createStatement()) {
				st.executeUpdate("CREATE TABLE items (id INTEGER PRIMARY KEY, name VARCHAR(20))");
				assertEquals(1, st.executeUpdate("INSERT INTO items (id, name) VALUES (1, 'bolt')"));
				assertEquals(1, st.executeUpdate("INSERT INTO items (id, name) VALUES (2, 'nut')"));
			}
			try (PreparedStatement ps = connection.prepareStatement("SELECT id, name AS label FROM items WHERE id >= ? ORDER BY id")) {
				ps.setInt(1, 1);
				ResultSet rs = ps.executeQuery();
				assertEquals("label", rs.getMetaData().getColumnLabel(2));
				assertTrue(rs.next());
				assertEquals(1, rs.getInt("id"));
				assertEquals("bolt", rs.getString(2));
				assertTrue(rs.next());
				assertEquals("nut", rs.getString("label"));
				assertFalse(rs.next());
				ps.setInt(1, 2);
				rs = ps.executeQuery();
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				assertFalse(rs.next());
			}
		}
	}
}
