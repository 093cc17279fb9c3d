package IxriRo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

/** The ODBC layer against unixODBC with the SQLite ODBC driver (Debian unixodbc, libsqliteodbc). */
class OdbcStatementTest {
	@TempDir
	static Path dir;
	static OdbcConnection connection;

	@BeforeAll
	static void open() throws SQLException {
		connection = new OdbcConnection("DRIVER=" + ConnectionOpenTest.DRIVER + ";Database=" + dir.resolve("test.db"));
		try (Statement st = connection.createStatement()) {
			st.execute("CREATE TABLE items (id INTEGER PRIMARY KEY, name VARCHAR(20), price DOUBLE, data BLOB)");
			assertEquals(1, st.executeUpdate("INSERT INTO items VALUES (1, 'bolt', 0.25, NULL)"));
			assertEquals(1, st.executeUpdate("INSERT INTO items VALUES (2, 'nut', 0.1, randomblob(250000))"));
		}
	}

	@AfterAll
	static void close() throws SQLException {
		connection.close();
	}

	@Test
	void selectReadsRowsTypesAndMetadata() throws SQLException {
		try (Statement st = connection.createStatement()) {
			assertTrue(st.execute("SELECT id, name AS label, price FROM items ORDER BY id"));
			assertEquals(-1, st.getUpdateCount());
			ResultSet rs = st.getResultSet();
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(3, md.getColumnCount());
			assertEquals("label", md.getColumnLabel(2));
			assertEquals(Types.INTEGER, md.getColumnType(1));
			assertEquals(Types.DOUBLE, md.getColumnType(3));
			assertEquals("java.lang.Integer", md.getColumnClassName(1));
			assertTrue(rs.next());
			assertEquals(1, rs.getObject(1));
			assertEquals("bolt", rs.getString("label"));
			assertEquals(0.25, rs.getObject(3));
			assertTrue(rs.next());
			assertEquals("nut", rs.getString(2));
			assertFalse(rs.next());
		}
	}

	@Test
	void batchReportsUpdateCounts() throws SQLException {
		try (Statement st = connection.createStatement()) {
			st.addBatch("CREATE TABLE counts (n INTEGER)");
			st.addBatch("INSERT INTO counts VALUES (1)");
			st.addBatch("INSERT INTO counts SELECT n + 1 FROM counts");
			st.addBatch("UPDATE counts SET n = n * 10");
			assertArrayEquals(new int[] {0, 1, 1, 2}, st.executeBatch());
			assertFalse(st.execute("DELETE FROM counts WHERE n > 10"));
			assertEquals(1, st.getUpdateCount());
		}
	}

	@Test
	void batchClosesTheCursorOfAnEarlierQuery() throws SQLException {
		try (Statement st = connection.createStatement()) {
			assertTrue(st.executeQuery("SELECT id FROM items ORDER BY id").next());
			st.addBatch("CREATE TABLE times (t TIME)");
			st.addBatch("INSERT INTO times VALUES ('12:34:56.789')");
			assertArrayEquals(new int[] {0, 1}, st.executeBatch());
		}
	}

	@Test
	void timeWithFractionalSeconds() throws SQLException {
		try (Statement st = connection.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT '12:34:56.789', '2024-05-06 07:08:09.5'");
			assertTrue(rs.next());
			assertEquals(java.sql.Time.valueOf("12:34:56"), rs.getTime(1));
			assertEquals(java.sql.Time.valueOf("07:08:09"), rs.getTime(2));
		}
	}

	@Test
	void driverErrorSurfacesWithSqlState() throws SQLException {
		try (Statement st = connection.createStatement()) {
			SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM missing_table"));
			assertNotNull(e.getSQLState());
			assertEquals(5, e.getSQLState().length());
			assertTrue(e.getMessage().contains("no such table"), e.getMessage());
			// the statement stays usable
			assertTrue(st.executeQuery("SELECT 1").next());
		}
		// a failed SQLDriverConnect reports the driver manager's diagnostics
		SQLException e = assertThrows(SQLException.class, () -> new OdbcConnection("DRIVER=" + dir.resolve("missing.so") + ";Database=x"));
		assertTrue(e.getMessage().contains("missing.so"), e.getMessage());
	}

	@Test
	void blobStreamsThroughSqlGetData() throws Exception {
		try (Statement st = connection.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT hex(data), data FROM items WHERE id = 2");
			assertTrue(rs.next());
			byte[] expected = HexFormat.of().parseHex(rs.getString(1));
			assertEquals(250000, expected.length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = rs.getBinaryStream(2)) {
				in.transferTo(out);
			}
			assertArrayEquals(expected, out.toByteArray());
		}
	}
}
