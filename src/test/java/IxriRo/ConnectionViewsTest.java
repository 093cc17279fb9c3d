package IxriRo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * User defined views: the UserDefinedViews.json under the connection's Location puts a
 * ViewsDataAccess on the access stack, which lists each view (type VIEW) in the UserViews schema
 * and adds, replaces or removes a view in the file on CREATE, ALTER or DROP LOCAL VIEW.
 */
class ConnectionViewsTest {
	@TempDir
	Path dir;

	@Test
	void viewsFileListsItsViews() throws Exception {
		Files.writeString(dir.resolve("UserDefinedViews.json"), "{\"ActiveItems\": {\"query\": \"SELECT id FROM items WHERE id > 0\"}}");
		String url = "jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";DatabaseName=" + dir.resolve("views.db") + ";Location=" + dir;
		try (Connection c = DriverManager.getConnection(url);
				ResultSet rs = c.getMetaData().getTables(null, "UserViews", "%", new String[] {"VIEW"})) {
			assertTrue(rs.next());
			assertEquals("ActiveItems", rs.getString("TABLE_NAME"));
			assertEquals("VIEW", rs.getString("TABLE_TYPE"));
			assertFalse(rs.next());
		}
	}

	@Test
	void localViewStatementsChangeTheViewsFile() throws Exception {
		Path file = dir.resolve("UserDefinedViews.json");
		Files.writeString(file, "{\"ActiveItems\": {\"query\": \"SELECT id FROM sales\", \"note\": \"kept\"}}");
		String url = "jdbc:jdbcodbc:Driver=" + ConnectionOpenTest.DRIVER + ";Database Name=" + dir.resolve("sales.db") + ";Location=" + dir;
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE sales (id INTEGER PRIMARY KEY, amt INTEGER)");
			st.executeUpdate("INSERT INTO sales VALUES (1, 100), (2, 250), (3, 75), (4, NULL), (5, 40)");
			st.execute("CREATE LOCAL VIEW bigsales AS SELECT id, amt FROM sales WHERE amt > 70");
			assertEquals(List.of("1|100", "2|250", "3|75"), ExecJoinSelectTest.rows(c, "SELECT * FROM UserViews.bigsales ORDER BY id"));
			st.execute("ALTER LOCAL VIEW bigsales AS SELECT id, amt FROM sales WHERE amt > 90");
			assertEquals(List.of("1|100", "2|250"), ExecJoinSelectTest.rows(c, "SELECT * FROM UserViews.bigsales ORDER BY id"));
			st.execute("DROP LOCAL VIEW bigsales");
			assertFalse(Files.readString(file).contains("bigsales"));
			assertTrue(Files.readString(file).contains("\"note\": \"kept\""));
			SQLException e = assertThrows(SQLException.class, () -> ExecJoinSelectTest.rows(c, "SELECT * FROM UserViews.bigsales"));
			assertTrue(e.getMessage().contains("Unable to retrieve columns for table [bigsales]"), e.getMessage());
		}
	}
}
