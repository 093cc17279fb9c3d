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
	@Test
	void cacheAndReplicateMakeMissingTablesAndCountOnlyInsertedRows() throws SQLException {
		String cache = "jdbc:sqlite:" + dir.resolve("cache.db");
		Path live = dir.resolve("live.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + live); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE customers (id INTEGER PRIMARY KEY, name VARCHAR(20))");
			st.execute("INSERT INTO customers (id, name) VALUES (1, 'ann'), (2, 'bob'), (3, 'cy')");
			st.execute("CREATE TABLE cust_all AS SELECT * FROM customers");
		}
		String url = "jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + live
				+ ";CacheDriver=org.sqlite.JDBC;CacheConnection=" + cache;
		// A bare table is the whole table; rows that fail (no column "extra") are not counted.
		String[] runs = { "CACHE customers SELECT * FROM customers", "REPLICATE cust_copy SELECT * FROM customers", "REPLICATE cust_all",
				"CACHE customers SELECT id, name, 1 AS extra FROM customers" };
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			for (String run : runs) {
				try (ResultSet rs = st.executeQuery(run)) {
					assertTrue(rs.next());
					boolean fails = run.contains("extra");
					assertEquals(fails ? 0 : 3, rs.getInt("AFFECTED_ROWS"), run);
					assertEquals(fails, rs.getString("LAST_ERROR_MESSAGE") != null, run);
				}
			}
		}
		try (Connection c = DriverManager.getConnection(cache); Statement st = c.createStatement()) {
			for (String table : new String[] { "customers", "cust_copy", "cust_all" }) {
				try (ResultSet rs = st.executeQuery("SELECT COUNT(*), MAX(name) FROM " + table)) {
					assertTrue(rs.next());
					assertEquals(3, rs.getInt(1), table);
					assertEquals("cy", rs.getString(2), table);
				}
			}
		}
	}
}
