package IxriRo;

import org.junit.jupiter.api.BeforeAll;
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
 * SQL text through the driver's statements (StatementFactory, BaseStatement, the INSERT and
 * UPDATE/DELETE executors, statement batches, MaxRows) over a SQLite table read through unixODBC
 * (Debian unixodbc, libsqliteodbc).
 */
class ExecStatementTest {
	@TempDir
	static Path dir;
	static String url;

	@BeforeAll
	static void create() throws SQLException {
		url = "jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + dir.resolve("exec.db");
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE items (id INTEGER PRIMARY KEY, name VARCHAR(20), qty INTEGER)");
		}
	}

	@Test
	void insertSelectUpdateDelete() throws SQLException {
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			assertEquals(2, st.executeUpdate("INSERT INTO items (id, name, qty) VALUES (1, 'bolt', 5), (2, 'nut', 7)"));
			assertEquals(1, st.executeUpdate("UPDATE items SET qty = 9 WHERE id = 2"));
			try (ResultSet rs = st.executeQuery("SELECT name, qty FROM items ORDER BY id")) {
				assertTrue(rs.next());
				assertEquals("bolt", rs.getString(1));
				assertTrue(rs.next());
				assertEquals(9, rs.getInt("qty"));
				assertFalse(rs.next());
			}
			assertEquals(1, st.executeUpdate("DELETE FROM items WHERE id = 1"));
			assertEquals(1, st.executeUpdate("DELETE FROM items WHERE id = 2"));
		}
	}

	@Test
	void batchTextGivesOneResultPerStatement() throws SQLException {
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			assertFalse(st.execute("INSERT INTO items (id, name, qty) VALUES (10, 'a;b', 1); SELECT name FROM items WHERE id = 10"));
			assertEquals(1, st.getUpdateCount());
			assertTrue(st.getMoreResults());
			try (ResultSet rs = st.getResultSet()) {
				assertTrue(rs.next());
				assertEquals("a;b", rs.getString(1));
			}
			st.executeUpdate("DELETE FROM items WHERE id = 10");
		}
	}

	@Test
	void maxRowsLimitsAPlainSelect() throws SQLException {
		try (Connection c = DriverManager.getConnection(url + ";MaxRows=1"); Statement st = c.createStatement()) {
			st.executeUpdate("INSERT INTO items (id, name, qty) VALUES (20, 'x', 1), (21, 'y', 2)");
			try (ResultSet rs = st.executeQuery("SELECT id FROM items WHERE id >= 20")) {
				assertTrue(rs.next());
				assertFalse(rs.next());
			}
			st.executeUpdate("DELETE FROM items WHERE id = 20");
			st.executeUpdate("DELETE FROM items WHERE id = 21");
		}
	}
}
