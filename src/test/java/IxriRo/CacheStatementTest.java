package IxriRo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The CACHE statement copies a live result (a SQLite table read through unixODBC) into the cache
 * database (SQLite over sqlite-jdbc, CacheDriver/CacheConnection) and answers one status row.
 */
class CacheStatementTest {
	@TempDir
	Path dir;

	@Test
	void cacheCopiesTheRowsIntoTheCacheDatabase() throws SQLException {
		String cache = "jdbc:sqlite:" + dir.resolve("cache.db");
		Path live = dir.resolve("live.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + live); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE items (id INTEGER PRIMARY KEY, name VARCHAR(20))");
			st.execute("INSERT INTO items (id, name) VALUES (1, 'bolt'), (2, 'nut')");
		}
		String url = "jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + live
				+ ";CacheDriver=org.sqlite.JDBC;CacheConnection=" + cache;
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("CACHE [items_copy] WITH DROPEXISTING SELECT id, name FROM items")) {
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("AFFECTED_ROWS"));
			assertNull(rs.getString("LAST_ERROR_MESSAGE"));
		}
		try (Connection c = DriverManager.getConnection(cache); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT name FROM items_copy ORDER BY id")) {
			assertTrue(rs.next());
			assertEquals("bolt", rs.getString(1));
			assertTrue(rs.next());
			assertEquals("nut", rs.getString(1));
		}
	}
}
