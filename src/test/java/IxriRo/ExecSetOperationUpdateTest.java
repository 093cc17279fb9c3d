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
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ExecModel over a SQLite table read through unixODBC: a set operation whose side the source
 * can't run (LEFT is the driver's own function) is combined locally, then ordered and cut, and an
 * UPDATE whose SET value is a sub-query runs the sub-query first and pushes the UPDATE with its
 * value.
 */
class ExecSetOperationUpdateTest {
	@TempDir
	static Path dir;
	static Connection connection;

	@BeforeAll
	static void open() throws SQLException {
		connection = DriverManager.getConnection("jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + dir.resolve("setop.db"));
		try (Statement st = connection.createStatement()) {
			st.executeUpdate("CREATE TABLE s (g VARCHAR(5), v INTEGER)");
			st.executeUpdate("INSERT INTO s VALUES ('ax', 1), ('ay', 3), ('bx', 5), ('by', 7)");
		}
	}

	@AfterAll
	static void close() throws SQLException {
		connection.close();
	}

	static List<String> rows(String sql) throws SQLException {
		List<String> out = new ArrayList<>();
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) out.add(rs.getString(1));
		}
		return out;
	}

	@Test
	void intersectAndExceptAreCombinedLocally() throws SQLException {
		assertEquals(List.of("b"), rows("SELECT LEFT(g, 1) FROM s INTERSECT SELECT LEFT(g, 1) FROM s WHERE g >= 'b'"));
		assertEquals(List.of("a"), rows("SELECT LEFT(g, 1) FROM s EXCEPT SELECT LEFT(g, 1) FROM s WHERE g >= 'b'"));
		// the set operation's ORDER BY (by name or position), OFFSET and LIMIT apply to the combined rows
		assertEquals(List.of("by", "bx", "ay", "ax"), rows("SELECT g FROM s WHERE g >= 'b' UNION ALL SELECT g FROM s WHERE g < 'b' ORDER BY g DESC"));
		assertEquals(List.of("ay", "ax", "a"), rows("SELECT LEFT(g, 1) FROM s UNION SELECT g FROM s WHERE g < 'b' ORDER BY 1 DESC LIMIT 3 OFFSET 1"));
		assertEquals(List.of("b", "a"), rows("SELECT LEFT(g, 1) FROM s INTERSECT SELECT LEFT(g, 1) FROM s WHERE g > 'a' ORDER BY 1 DESC"));
		SQLException e = assertThrows(SQLException.class, () -> rows("SELECT g FROM s WHERE g >= 'b' UNION SELECT g FROM s WHERE g < 'b' ORDER BY 2"));
		assertTrue(e.getMessage().contains("position number 2 is out of range"), e.getMessage());
	}

	@Test
	void updateTakesTheValueOfItsSubQuery() throws SQLException {
		try (Statement st = connection.createStatement()) {
			assertEquals(1, st.executeUpdate("UPDATE s SET v = (SELECT MAX(v) FROM s) WHERE g = 'ax'"));
		}
		assertEquals(List.of("ax", "by"), rows("SELECT g FROM s WHERE v = 7 ORDER BY g"));
	}
}
