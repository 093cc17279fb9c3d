package IxriRo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SELECTs the engine evaluates itself over a SQLite table read through unixODBC (Debian unixodbc,
 * libsqliteodbc): aggregates per group (STDEV is not SQLite's, so the grouping is local), window
 * functions, CASE, GREATEST/LEAST, DISTINCT aggregates, PIVOT/UNPIVOT, IN and scalar sub-queries,
 * arithmetic, SELECT without FROM and VALUES tables.
 */
class ExecLocalSelectTest {
	@TempDir
	static Path dir;
	static Connection connection;

	@BeforeAll
	static void open() throws SQLException {
		connection = DriverManager.getConnection("jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + dir.resolve("select.db"));
		try (Statement st = connection.createStatement()) {
			st.executeUpdate("CREATE TABLE t (g VARCHAR(5), v INTEGER)");
			st.executeUpdate("INSERT INTO t VALUES ('a', 1), ('a', 3), ('a', 2), ('b', 5), ('b', 7), ('b', NULL)");
		}
	}

	@AfterAll
	static void close() throws SQLException {
		connection.close();
	}

	static List<String> rows(String sql) throws SQLException {
		return ExecJoinSelectTest.rows(connection, sql);
	}

	@Test
	void groupByAggregatesSkipNulls() throws SQLException {
		try (Statement st = connection.createStatement();
				ResultSet rs = st.executeQuery("SELECT g, SUM(v), AVG(v), COUNT(*), COUNT(v), STDEV(v), MIN(v), MAX(v) FROM t GROUP BY g ORDER BY g")) {
			assertTrue(rs.next());
			assertEquals("a", rs.getString(1));
			assertEquals(6, rs.getInt(2));
			assertEquals(2.0, rs.getDouble(3), 1e-9);
			assertEquals(3, rs.getInt(4));
			assertEquals(3, rs.getInt(5));
			assertEquals(1.0, rs.getDouble(6), 1e-9);
			assertEquals(1, rs.getInt(7));
			assertEquals(3, rs.getInt(8));
			assertTrue(rs.next());
			assertEquals(12, rs.getInt(2));
			assertEquals(6.0, rs.getDouble(3), 1e-9);
			assertEquals(3, rs.getInt(4));
			assertEquals(2, rs.getInt(5));
			assertEquals(Math.sqrt(2), rs.getDouble(6), 1e-9);
			assertEquals(5, rs.getInt(7));
			assertEquals(7, rs.getInt(8));
			assertFalse(rs.next());
		}
	}

	@Test
	void rowNumberAndNtileFollowTheWindowOrder() throws SQLException {
		assertEquals(List.of("1|1|1", "2|2|1", "3|3|1", "5|1|2", "7|2|2"), rows(
				"SELECT v, ROW_NUMBER() OVER (PARTITION BY g ORDER BY v), NTILE(2) OVER (ORDER BY v) FROM t WHERE v IS NOT NULL ORDER BY v"));
		// LEAD reads the next row of its partition
		assertEquals(List.of("1|2|2", "2|3|3", "3|5|null", "5|7|7", "7|null|null"), rows(
				"SELECT v, LEAD(v) OVER (ORDER BY v), LEAD(v) OVER (PARTITION BY g ORDER BY v) FROM t WHERE v IS NOT NULL ORDER BY v"));
		// LAG and LEAD read the row their offset away, and give their default where there is none
		assertEquals(List.of("1|null|3|0|3", "2|null|5|1|-1", "3|1|7|2|-1", "5|2|null|0|-1", "7|3|null|5|-1"), rows(
				"SELECT v, LAG(v, 2) OVER (ORDER BY v), LEAD(v, 2) OVER (ORDER BY v), LAG(v, 1, 0) OVER (PARTITION BY g ORDER BY v), LEAD(v, 2, -1) OVER (PARTITION BY g ORDER BY v) FROM t WHERE v IS NOT NULL ORDER BY v"));
	}

	@Test
	void caseGreatestAndLeast() throws SQLException {
		assertEquals(List.of("1|small|1|4|1", "2|small|1|4|2", "3|big|1|4|3", "5|big|0|5|4", "7|big|0|7|4"), rows(
				"SELECT v, CASE WHEN v > 2 THEN 'big' ELSE 'small' END, CASE g WHEN 'a' THEN 1 ELSE 0 END, GREATEST(v, 4), LEAST(v, 4) FROM t WHERE v IS NOT NULL ORDER BY v"));
		assertEquals(List.of("3", "5", "7"), rows("SELECT v FROM t WHERE CASE WHEN v > 2 THEN 1 ELSE 0 END = 1 ORDER BY v"));
	}

	@Test
	void distinctAggregates() throws SQLException {
		assertEquals(List.of("2|1"), rows("SELECT COUNT(DISTINCT g), SUM(DISTINCT v % 2) FROM t"));
		assertEquals(List.of("a|2", "b|1"), rows("SELECT g, COUNT(DISTINCT v % 2) FROM t GROUP BY g ORDER BY g"));
	}

	@Test
	void pivotAndUnpivot() throws SQLException {
		assertEquals(List.of("6|12"), rows("SELECT * FROM (SELECT g, v FROM t) PIVOT (SUM(v) FOR g IN ('a', 'b'))"));
		// a leading column groups the rows; COUNT gives 0 where an IN value has no row
		assertEquals(List.of("null|0|0", "0|1|0", "1|2|2"), rows("SELECT * FROM (SELECT v % 2 AS odd, g, v FROM t) p PIVOT (COUNT(v) FOR g IN ('a', b)) x ORDER BY odd"));
		// one row for each IN column that isn't NULL
		assertEquals(List.of("a|v|1", "a|v|2", "a|v|3", "a|w|10", "a|w|20", "a|w|30", "b|v|5", "b|v|7", "b|w|50", "b|w|70"),
				rows("SELECT * FROM (SELECT g, v, v * 10 AS w FROM t) UNPIVOT (val FOR col IN (v, w))").stream().sorted().toList());
		// over a plain table the engine unpivots, for a select list too, and sorts the unpivoted rows
		assertEquals(List.of("a|v|1", "a|v|3", "a|v|2", "b|v|5", "b|v|7"), rows("SELECT g, col, val FROM t UNPIVOT (val FOR col IN (v)) u"));
		assertEquals(List.of("b|v|7", "b|v|5", "a|v|3", "a|v|2", "a|v|1"), rows("SELECT * FROM t UNPIVOT (val FOR col IN (v)) u ORDER BY val DESC"));
		// the alias after the clause may follow AS, and a clause without alias may be followed by WHERE, ORDER BY or LIMIT
		assertEquals(List.of("6|12"), rows("SELECT * FROM (SELECT g, v FROM t) PIVOT (SUM(v) FOR g IN ('a', 'b')) AS x"));
		assertEquals(List.of("1|4|12"), rows("SELECT * FROM (SELECT v % 2 AS odd, g, v FROM t) PIVOT (SUM(v) FOR g IN ('a', 'b')) WHERE odd = 1"));
		assertEquals(List.of("b|v|7", "b|v|5"), rows("SELECT * FROM t UNPIVOT (val FOR col IN (v)) ORDER BY val DESC LIMIT 2"));
	}

	@Test
	void inAndScalarSubQueriesFilterRows() throws SQLException {
		assertEquals(List.of("5", "7"), rows("SELECT v FROM t WHERE v IN (SELECT v FROM t WHERE g = 'b') ORDER BY v"));
		assertEquals(List.of("5", "7"), rows("SELECT v FROM t WHERE v > (SELECT AVG(v) FROM t) ORDER BY v"));
	}

	@Test
	void arithmeticInSelectListAndWhere() throws SQLException {
		assertEquals(List.of("3|6|a1", "5|10|b1", "7|14|b1"), rows("SELECT v, v * 2, g || '1' FROM t WHERE v + 1 > 3 ORDER BY v"));
		assertEquals(List.of("a|12", "b|24"), rows("SELECT g, SUM(v) * 2 FROM t GROUP BY g ORDER BY g"));
	}

	@Test
	void selectWithoutFrom() throws SQLException {
		assertEquals(List.of("1"), rows("SELECT 1"));
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT 'a' AS x, 2 + 3 AS y")) {
			assertEquals("x", rs.getMetaData().getColumnLabel(1));
			assertEquals("y", rs.getMetaData().getColumnLabel(2));
			assertTrue(rs.next());
			assertEquals("a", rs.getString(1));
			assertEquals(5, rs.getInt(2));
			assertFalse(rs.next());
		}
	}

	@Test
	void valuesTableKeepsColumnsAndDecimals() throws SQLException {
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM (VALUES (1, 'a'), (2, 'b')) AS t(n, s)")) {
			assertEquals(2, rs.getMetaData().getColumnCount());
			assertEquals("s", rs.getMetaData().getColumnLabel(2));
		}
		assertEquals(List.of("1|a", "2|b"), rows("SELECT * FROM (VALUES (1, 'a'), (2, 'b')) AS t(n, s)"));
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT price, qty * price FROM (VALUES (12, 2.5), (4, 1.25)) AS v(qty, price)")) {
			assertTrue(rs.next());
			assertEquals(2.5, rs.getDouble(1), 1e-9);
			assertEquals(30.0, rs.getDouble(2), 1e-9);
			assertTrue(rs.next());
			assertEquals(1.25, rs.getDouble(1), 1e-9);
			assertEquals(5.0, rs.getDouble(2), 1e-9);
			assertFalse(rs.next());
		}
	}
}
