package IxriRo;

import org.junit.jupiter.api.BeforeAll;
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
			st.execute("CREATE TABLE hist (name VARCHAR(20), qty INTEGER)");
			assertEquals(2, st.executeUpdate("INSERT INTO hist (name, qty) SELECT name, qty FROM items WHERE id <= 2"));
			assertEquals(java.util.List.of("bolt|5", "nut|9"), ExecJoinSelectTest.rows(c, "SELECT name, qty FROM hist ORDER BY name"));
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

	@Test
	void updateAndDeleteWithAnyWhere() throws SQLException {
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE orders (oid INTEGER PRIMARY KEY, amount DOUBLE, note VARCHAR(40))");
			st.executeUpdate("INSERT INTO orders (oid, amount, note) VALUES (10, 2.5, 'a'), (11, 7, 'b'), (12, 3, 'c'), (13, 9, 'd'), (14, 1, 'e')");
			// keys staged in the temp table, then one statement a key: from an IN list, from a fetch,
			// and a single fetched row run directly
			assertEquals(2, st.executeUpdate("UPDATE orders SET note = 'x' WHERE oid IN (11, 13)"));
			assertEquals(3, st.executeUpdate("UPDATE orders SET note = 'y' WHERE amount < 4"));
			assertEquals(1, st.executeUpdate("DELETE FROM orders WHERE amount = 9"));
			assertEquals(2, st.executeUpdate("DELETE FROM orders WHERE oid IN (10, 14)"));
			// SET values computed from the row: fetched with the keys, for several rows and for one
			assertEquals(2, st.executeUpdate("UPDATE orders SET amount = amount + 1 WHERE amount > 2"));
			assertEquals(1, st.executeUpdate("UPDATE orders SET amount = amount - 0.5 WHERE oid = 12"));
			try (ResultSet rs = st.executeQuery("SELECT oid, note, amount FROM orders ORDER BY oid")) {
				assertTrue(rs.next());
				assertEquals("11 x 8.0", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getDouble(3));
				assertTrue(rs.next());
				assertEquals("12 y 3.5", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getDouble(3));
				assertFalse(rs.next());
			}
			// NULLs staged as SQL NULL: a SET NULL, a fetched NULL beside a SET NULL, one fetched NULL row
			st.executeUpdate("INSERT INTO orders (oid, amount, note) VALUES (15, NULL, 'f')");
			assertEquals(2, st.executeUpdate("UPDATE orders SET note = NULL WHERE oid IN (11, 15)"));
			assertEquals(2, st.executeUpdate("UPDATE orders SET amount = amount * 2, note = NULL WHERE oid IN (12, 15)"));
			assertEquals(1, st.executeUpdate("UPDATE orders SET amount = amount + 1 WHERE oid = 15"));
			try (ResultSet rs = st.executeQuery("SELECT oid, note, amount FROM orders WHERE note IS NULL ORDER BY oid")) {
				StringBuilder rows = new StringBuilder();
				while (rs.next()) {
					rows.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append(';');
				}
				assertEquals("11 null 8.0;12 null 7.0;15 null null;", rows.toString());
			}
		}
	}

	@Test
	void namedParametersAndParameterBatches() throws SQLException {
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			assertTrue(c.getMetaData().supportsBatchUpdates());
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO items (id, name, qty) VALUES (?, ?, ?)")) {
				for (int i = 30; i < 33; i++) {
					ps.setInt(1, i);
					ps.setString(2, "n" + i);
					ps.setInt(3, i);
					ps.addBatch();
				}
				assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
			}
			// JDBC parameter n is the n-th distinct one: @id, then the first '?'
			try (PreparedStatement ps = c.prepareStatement("SELECT name FROM items WHERE id = @id OR qty = @id OR name = ? ORDER BY id")) {
				ps.setInt(1, 31);
				ps.setString(2, "n32");
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals("n31", rs.getString(1));
					assertTrue(rs.next());
					assertEquals("n32", rs.getString(1));
					assertFalse(rs.next());
				}
			}
			// parameters inside sub-queries keep their values and types: a number compares as a
			// number, a text is no quoted literal, for each outer row of a correlated one too
			assertEquals(java.util.List.of("30", "31", "32"), ids(c, "SELECT id FROM items WHERE id IN (SELECT id FROM items WHERE qty > ?) ORDER BY id", 4));
			assertEquals(java.util.List.of("30", "31", "32"), ids(c, "SELECT id FROM (SELECT id FROM items WHERE qty > ?) t ORDER BY id", 4));
			assertEquals(java.util.List.of("31", "32"), ids(c, "SELECT id FROM items WHERE qty > (SELECT AVG(qty) FROM items WHERE name = ?) ORDER BY id", "n30"));
			assertEquals(java.util.List.of("30", "31"), ids(c, "SELECT id FROM items i WHERE EXISTS (SELECT 1 FROM items j WHERE j.qty > i.qty AND j.name = ?) ORDER BY id", "n32"));
			// an EXISTS that reads no outer column is still the WHERE
			assertEquals(java.util.List.of(), ids(c, "SELECT id FROM items WHERE NOT EXISTS (SELECT 1 FROM items WHERE qty > @q)", 31));
			// a window frame's bound given as a parameter
			assertEquals(java.util.List.of("30", "61", "63"), ids(c, "SELECT SUM(qty) OVER (ORDER BY id ROWS BETWEEN ? PRECEDING AND CURRENT ROW) FROM items WHERE id >= 30 ORDER BY id", 1));
			assertEquals(3, st.executeUpdate("DELETE FROM items WHERE id >= 30"));
		}
	}

	private static java.util.List<String> ids(Connection c, String sql, Object value) throws SQLException {
		java.util.List<String> out = new java.util.ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setObject(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) out.add(rs.getString(1));
			}
		}
		return out;
	}
}
