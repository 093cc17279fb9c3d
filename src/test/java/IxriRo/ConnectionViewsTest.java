package IxriRo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * User defined views: the UserDefinedViews.json under the connection's Location puts a
 * ViewsDataAccess on the access stack, which lists each view (type VIEW) in the UserViews schema.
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
}
