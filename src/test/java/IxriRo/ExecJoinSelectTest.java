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

import static org.junit.jupiter.api.Assertions.*;

/**
 * SELECTs over two SQLite tables read through unixODBC (Debian unixodbc, libsqliteodbc): table
 * aliases and joins, aggregates over a join and HAVING, the engine's own functions, and functions
 * handed to the source with AllowCustomFunctions.
 */
class ExecJoinSelectTest {
	@TempDir
	static Path dir;
	static Connection connection;

	@BeforeAll
	static void open() throws SQLException {
		connection = DriverManager.getConnection("jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + dir.resolve("join.db"));
		try (Statement st = connection.createStatement()) {
			st.executeUpdate("CREATE TABLE customers (id INTEGER PRIMARY KEY, name VARCHAR(40), city VARCHAR(40), born DATE)");
			st.executeUpdate("CREATE TABLE orders (oid INTEGER PRIMARY KEY, cust INTEGER, amount DOUBLE, note VARCHAR(40))");
			st.executeUpdate("INSERT INTO customers VALUES (1, 'Ada', 'Paris', '1990-03-15'), (2, 'Bob', 'Rome', '1985-07-01'), (3, 'Cleo', 'Paris', '2000-12-24')");
			st.executeUpdate("INSERT INTO orders VALUES (10, 1, 5.5, 'pen'), (11, 1, 20, 'book'), (12, 2, 7.25, 'paper')");
		}
	}

	@AfterAll
	static void close() throws SQLException {
		connection.close();
	}

	static List<String> rows(Connection c, String sql) throws SQLException {
		List<String> out = new ArrayList<>();
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= n; i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				out.add(sb.toString());
			}
		}
		return out;
	}

	@Test
	void aliasesJoinsAndGroups() throws SQLException {
		assertEquals(List.of("Ada|pen", "Bob|paper", "Cleo|null"),
				rows(connection, "SELECT c.name, o.note FROM customers c LEFT OUTER JOIN orders o ON o.cust = c.id WHERE o.oid IS NULL OR o.oid <> 11 ORDER BY c.id"));
		// a WHERE condition on the side an outer join pads with NULLs, which may hold for those
		// NULLs, is checked after the join, not in that table's query
		assertEquals(List.of("Cleo|null"), rows(connection, "SELECT c.name, o.oid FROM customers c LEFT JOIN orders o ON o.cust = c.id WHERE o.note IS NULL"));
		assertEquals(List.of("Cleo|null"), rows(connection, "SELECT c.name, o.oid FROM orders o RIGHT JOIN customers c ON o.cust = c.id WHERE o.amount IS NULL"));
		assertEquals(List.of("Cleo|null"), rows(connection, "SELECT c.name, o.oid FROM customers c FULL OUTER JOIN orders o ON o.cust = c.id WHERE o.note IS NULL"));
		assertEquals(List.of("Ada|10", "Ada|11", "Cleo|null"),
				rows(connection, "SELECT c.name, o.oid FROM customers c LEFT JOIN orders o ON o.cust = c.id WHERE o.note IS DISTINCT FROM 'paper' ORDER BY c.id, o.oid"));
		assertEquals(List.of("Ada|Bob", "Bob|Cleo"), rows(connection, "SELECT a.name, b.name FROM customers a JOIN customers b ON b.id = a.id + 1 ORDER BY a.id"));
		// a join the engine evaluates keeps each ON condition (also one whose columns are selected
		// too) and reads the columns of each
		assertEquals(List.of("1|1", "2|2"), rows(connection, "SELECT a.id, b.id FROM customers a JOIN customers b ON b.id = a.id WHERE a.id < 3"));
		assertEquals(List.of("3"), rows(connection, "SELECT COUNT(*) FROM customers a JOIN customers b ON b.id = a.id JOIN customers c ON c.id = b.id"));
		assertEquals(List.of("10|Ada|Ada", "10|Ada|Cleo", "11|Ada|Ada", "11|Ada|Cleo"),
				rows(connection, "SELECT o.oid, c.name, d.name FROM orders o JOIN customers c ON c.id = o.cust JOIN customers d ON d.city = c.city WHERE o.oid < 12"));
		// the engine sorts the rows it joins, by columns of any table; a partial ORDER BY pushed to
		// one table keeps the items that follow
		assertEquals(List.of("Bob|Cleo", "Ada|Bob"), rows(connection, "SELECT a.name, b.name FROM customers a JOIN customers b ON b.id = a.id + 1 WHERE a.id > 0 ORDER BY b.name DESC"));
		assertEquals(List.of("null|Cleo", "10|Ada", "11|Ada", "12|Bob"), rows(connection, "SELECT o.oid, c.name FROM orders o RIGHT JOIN customers c ON o.cust = c.id WHERE c.id > 0 ORDER BY o.oid"));
		assertEquals(List.of("10|Cleo", "10|Ada", "11|Cleo", "11|Ada"),
				rows(connection, "SELECT o.oid, d.name FROM orders o JOIN customers c ON c.id = o.cust JOIN customers d ON d.city = c.city WHERE o.oid < 12 ORDER BY o.oid, d.id DESC"));
		assertEquals(List.of("11", "10", "12"), rows(connection, "SELECT oid FROM orders WHERE amount > 0 ORDER BY cust, LEFT(note, 2)"));
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM customers c JOIN orders o ON o.cust = c.id")) {
			assertEquals(8, rs.getMetaData().getColumnCount());
		}
		// * or t.* beside other items; a VALUES table joined to a source table is read locally
		assertEquals(List.of("10|1|5.5|pen|Ada", "11|1|20.0|book|Ada", "12|2|7.25|paper|Bob"),
				rows(connection, "SELECT o.*, c.name FROM orders o JOIN customers c ON o.cust = c.id ORDER BY o.oid"));
		assertEquals(List.of("12|2|7.25|paper"), rows(connection, "SELECT o.* FROM orders o WHERE o.oid = 12"));
		assertEquals(List.of("5.5|10|1|5.5|pen"), rows(connection, "SELECT amount, * FROM orders WHERE oid = 10"));
		assertEquals(List.of("10|one", "11|one", "12|two"),
				rows(connection, "SELECT o.oid, v.label FROM orders o JOIN (VALUES (1, 'one'), (2, 'two')) AS v(k, label) ON v.k = o.cust"));
		assertEquals(List.of("Ada|25.5|2", "Bob|7.25|1"),
				rows(connection, "SELECT c.name, SUM(o.amount) AS total, COUNT(*) AS n FROM customers c JOIN orders o ON o.cust = c.id GROUP BY c.name ORDER BY total DESC"));
		assertEquals(List.of("Paris|3|Ada"), rows(connection, "SELECT city, MAX(id), MIN(name) FROM customers GROUP BY city HAVING COUNT(*) > 1"));
		// an ORDER BY of the grouped column orders the groups
		assertEquals(List.of("2|7.25", "1|25.5"), rows(connection, "SELECT cust, SUM(amount) FROM orders GROUP BY cust ORDER BY cust DESC"));
	}

	@Test
	void engineFunctionsRunLocally() throws SQLException {
		assertEquals(List.of("12345|March|3|x", "14063|July|0|xx"),
				rows(connection, "SELECT DATEDIFF('day', born, '2024-01-01'), MONTHNAME(born), LOCATE('a', name), REPLICATE('x', id) FROM customers WHERE id < 3"));
		assertEquals(List.of("pen|-5.5", "paper|-7.25"), rows(connection, "SELECT note, -amount FROM orders WHERE LEFT(note, 1) = 'p'"));
	}

	@Test
	void subQueriesWithAndDerivedTables() throws SQLException {
		// correlated sub-queries in WHERE run again for each outer row
		assertEquals(List.of("Ada", "Bob"), rows(connection, "SELECT c.name FROM customers c WHERE EXISTS (SELECT 1 FROM orders o WHERE o.cust = c.id) ORDER BY c.id"));
		assertEquals(List.of("Cleo"), rows(connection, "SELECT c.name FROM customers c WHERE NOT EXISTS (SELECT 1 FROM orders o WHERE o.cust = c.id)"));
		// NOT IN (SELECT ...) is NOT over the IN: a value missing from a sub-query that returned a
		// NULL is UNKNOWN, NULL is not IN a sub-query without rows; NOT over a join
		assertEquals(List.of("Cleo"), rows(connection, "SELECT name FROM customers WHERE id NOT IN (SELECT cust FROM orders) ORDER BY id"));
		assertEquals(List.of(), rows(connection, "SELECT name FROM customers WHERE NOT (id IN (SELECT NULLIF(cust, 2) FROM orders))"));
		assertEquals(List.of("Ada", "Bob", "Cleo"), rows(connection, "SELECT name FROM customers WHERE NULLIF(id, 3) NOT IN (SELECT cust FROM orders WHERE amount > 100) ORDER BY id"));
		assertEquals(List.of("Cleo|Cleo"), rows(connection, "SELECT c.name, d.name FROM customers c JOIN customers d ON d.id = c.id WHERE NOT (c.id IN (SELECT cust FROM orders))"));
		// a correlated IN / NOT IN sub-query runs again for each outer row (Bob's returns a NULL),
		// also over a join; NOT over AND/OR of two tables' columns pushes no table a filter that
		// matched only its own part
		assertEquals(List.of("11", "12"), rows(connection, "SELECT oid FROM orders o WHERE amount IN (SELECT MAX(amount) FROM orders p WHERE p.cust = o.cust) ORDER BY oid"));
		assertEquals(List.of("Cleo"), rows(connection, "SELECT name FROM customers c WHERE id NOT IN (SELECT NULLIF(cust, 2) FROM orders o WHERE o.cust = c.id) ORDER BY id"));
		assertEquals(List.of("Ada|10"), rows(connection, "SELECT c.name, o.oid FROM customers c JOIN orders o ON o.cust = c.id WHERE o.amount NOT IN (SELECT MAX(amount) FROM orders p WHERE p.cust = c.id)"));
		assertEquals(List.of("Ada|10"), rows(connection, "SELECT c.name, o.oid FROM customers c JOIN orders o ON o.cust = c.id WHERE NOT (c.id > 1 OR o.amount > 10)"));
		assertEquals(List.of("Ada|10", "Bob|12"), rows(connection, "SELECT c.name, o.oid FROM customers c JOIN orders o ON o.cust = c.id WHERE NOT (c.id = 1 AND o.amount > 10) ORDER BY o.oid"));
		assertEquals(List.of("11", "12"), rows(connection, "SELECT oid FROM orders o WHERE amount = (SELECT MAX(amount) FROM orders p WHERE p.cust = o.cust) ORDER BY oid"));
		// a sub-query in the select list: unaliased, correlated, over a CTE, under an outer WHERE, in an operation
		assertEquals(List.of("10|2", "11|0", "12|1"), rows(connection, "SELECT oid, (SELECT COUNT(*) FROM orders p WHERE p.amount > o.amount) FROM orders o ORDER BY oid"));
		assertEquals(List.of("10|20.0", "11|20.0", "12|20.0"), rows(connection, "SELECT oid, (SELECT MAX(amount) FROM orders) FROM orders ORDER BY oid"));
		assertEquals(List.of("10|2", "11|2", "12|2"), rows(connection, "WITH big AS (SELECT oid FROM orders WHERE amount > 6) SELECT oid, (SELECT COUNT(*) FROM big) FROM orders ORDER BY oid"));
		assertEquals(List.of("10|2", "11|0"), rows(connection, "SELECT oid, (SELECT COUNT(*) FROM orders p WHERE p.amount > o.amount) AS c FROM orders o WHERE oid < 12"));
		assertEquals(List.of("10|14.5", "11|0.0", "12|12.75"), rows(connection, "SELECT oid, (SELECT MAX(amount) FROM orders) - amount AS d FROM orders ORDER BY oid"));
		// a row value IN / NOT IN a sub-query: sent to the source as value tuples, numbers as numbers;
		// across two tables the engine compares the tuples, a NULL in one making it UNKNOWN
		assertEquals(List.of("11", "12"), rows(connection, "SELECT oid FROM orders WHERE (cust, amount) IN (SELECT cust, MAX(amount) FROM orders GROUP BY cust) ORDER BY oid"));
		assertEquals(List.of("10"), rows(connection, "SELECT oid FROM orders WHERE (cust, amount) NOT IN (SELECT cust, MAX(amount) FROM orders GROUP BY cust)"));
		assertEquals(List.of("11", "12"), rows(connection, "SELECT o.oid FROM orders o JOIN customers c ON c.id = o.cust WHERE (c.id, o.oid) IN (SELECT cust, oid FROM orders WHERE amount > 6) ORDER BY o.oid"));
		assertEquals(List.of("10", "11"), rows(connection, "SELECT o.oid FROM orders o JOIN customers c ON c.id = o.cust WHERE (c.id, o.oid) NOT IN (SELECT cust, NULLIF(oid, 12) FROM orders WHERE oid = 12) ORDER BY o.oid"));
		// EXISTS as a select-list value: a correlated one runs for each row, also inside CASE; an
		// uncorrelated one is run once and keeps the item's name
		assertEquals(List.of("Ada|1", "Bob|1", "Cleo|0"), rows(connection, "SELECT name, EXISTS (SELECT 1 FROM orders o WHERE o.cust = c.id) AS buys FROM customers c ORDER BY id"));
		assertEquals(List.of("Ada|y", "Bob|n", "Cleo|n"), rows(connection, "SELECT name, CASE WHEN EXISTS (SELECT 1 FROM orders o WHERE o.cust = c.id AND o.amount > 10) THEN 'y' ELSE 'n' END AS big FROM customers c ORDER BY id"));
		assertEquals(List.of("1|true", "2|true", "3|true"), rows(connection, "SELECT id, EXISTS (SELECT 1 FROM orders WHERE amount > 10) AS e FROM customers ORDER BY id"));
		// a CTE and a derived table with a WHERE and an aliased column are read by the engine
		assertEquals(List.of("book", "paper"), rows(connection, "WITH big AS (SELECT oid, note FROM orders WHERE amount > 6) SELECT note FROM big ORDER BY oid"));
		// a CTE under an alias, also in a join, and a CTE whose column list renames its columns
		assertEquals(List.of("book", "paper"), rows(connection, "WITH big AS (SELECT oid, note FROM orders WHERE amount > 6) SELECT b.note FROM big b ORDER BY b.oid"));
		assertEquals(List.of("Ada|book", "Bob|paper"), rows(connection, "WITH big AS (SELECT oid, cust, note FROM orders WHERE amount > 6) SELECT c.name, b.note FROM big b JOIN customers c ON c.id = b.cust ORDER BY b.oid"));
		assertEquals(List.of("book", "paper"), rows(connection, "WITH big(i, n) AS (SELECT oid, note FROM orders WHERE amount > 6) SELECT n FROM big ORDER BY i"));
		// a CTE named inside a nested query: an IN sub-query, a derived table, a later CTE's query,
		// a nested query with a WITH of its own
		assertEquals(List.of("Ada", "Bob"), rows(connection, "WITH big AS (SELECT cust FROM orders WHERE amount > 6) SELECT name FROM customers WHERE id IN (SELECT cust FROM big) ORDER BY id"));
		assertEquals(List.of("book", "paper"), rows(connection, "WITH big AS (SELECT oid, note FROM orders WHERE amount > 6) SELECT q.note FROM (SELECT note, oid FROM big) q ORDER BY q.oid"));
		assertEquals(List.of("paper"), rows(connection, "WITH big AS (SELECT oid, note FROM orders WHERE amount > 6), late AS (SELECT note FROM big WHERE oid > 11) SELECT note FROM late"));
		assertEquals(List.of("paper"), rows(connection, "WITH big AS (SELECT oid, note FROM orders WHERE amount > 6) SELECT q.note FROM (WITH late AS (SELECT note FROM big WHERE oid > 11) SELECT note FROM late) q"));
		assertEquals(List.of("book", "paper"), rows(connection, "SELECT n FROM (SELECT note AS n, amount FROM orders WHERE amount > 6) t ORDER BY n"));
		// an ORDER BY of a select-list alias reaches the source as the column it names
		assertEquals(List.of("book", "paper", "pen"), rows(connection, "SELECT note AS n FROM orders WHERE amount > 5 ORDER BY n"));
		// an engine function in ORDER BY stays local
		assertEquals(List.of("2", "1", "3"), rows(connection, "SELECT id FROM customers ORDER BY LEFT(city, 1) DESC, id"));
		assertEquals(List.of("10", "12", "11"), rows(connection, "SELECT oid FROM orders ORDER BY ROUND(amount / 2, 0), oid"));
		// a function the engine doesn't hold goes to the source as written
		assertEquals(List.of("3", "2", "1"), rows(connection, "SELECT id FROM customers ORDER BY UPPER(name) DESC"));
	}

	@Test
	void nestedJoinUnderCaseSensitiveMode() throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + dir.resolve("join.db") + ";QueryEngineMode=CaseSensitive")) {
			assertEquals(List.of("Ada|pen", "Ada|book", "Bob|paper"), rows(c, "SELECT c.name, o.note FROM (customers c JOIN orders o ON c.id = o.cust) ORDER BY o.oid"));
		}
	}

	@Test
	void customFunctionsGoToTheSourceOnlyWhenAllowed() throws SQLException {
		assertThrows(SQLException.class, () -> rows(connection, "SELECT UPPER(name) FROM customers"));
		try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + dir.resolve("join.db") + ";AllowCustomFunctions=true")) {
			assertEquals(List.of("ADA|3", "BOB|3", "CLEO|4"), rows(c, "SELECT UPPER(name), LENGTH(name) FROM customers ORDER BY id"));
			assertEquals(List.of("1"), rows(c, "SELECT id FROM customers WHERE UPPER(name) = 'ADA'"));
		}
	}
}
