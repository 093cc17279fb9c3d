package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.TableInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Schema script files (.rsd) in the Location folder define tables and their columns for the
 * script data access, and the API call columns of a connection (ShowAPICallColumn).
 */
class ScriptDataAccessTest {
	static final String ORDERS = "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:other=\"http://apiscript.com/ns?v1\">"
			+ "<api:info title=\"Orders\" desc=\"Orders\" other:version=\"20\">"
			+ "<attr name=\"Id\" xs:type=\"int\" iskey=\"true\" key=\"true\"/><attr name=\"Name\" xs:type=\"string\" columnsize=\"50\"/>"
			+ "</api:info><api:script method=\"GET\"/><api:script method=\"POST\"/></api:script>";
	@TempDir
	Path dir;

	@Test
	void schemaFileDefinesTableAndColumns() throws Exception {
		Files.writeString(dir.resolve("Orders.rsd"), ORDERS);
		Files.writeString(dir.resolve("Hidden.rsd"), ORDERS.replace("other:version=\"20\"", "other:isinternal=\"true\""));
		JdbcConnection connection = new JdbcConnection("");
		connection.setProperty("Location", dir.toString());
		ScriptDataAccess access = new ScriptDataAccess(connection, null);

		TableInfo[] tables = access.getTables(null, null, null, null);
		assertEquals(1, tables.length, "internal scripts are not listed");
		assertEquals("Orders", tables[0].getTableName());
		assertEquals("TABLE", tables[0].getTableType(), "a POST method makes it a table, not a view");

		ColumnInfo[] columns = access.getColumns(null, null, "Orders", null);
		assertEquals(2, columns.length);
		assertEquals("Id", columns[0].getColumnName());
		assertTrue(columns[0].getIsKey());
		assertEquals(java.sql.Types.INTEGER, columns[0].getDataType());
		assertEquals("Name", columns[1].getColumnName());
	}

	@Test
	void apiCallColumnsComeFromTheExtensionScript() throws Exception {
		Files.writeString(dir.resolve("sys_extensionColumns.rsd"), ORDERS);
		JdbcConnection connection = new JdbcConnection("");
		connection.setProperty("Location", dir.toString());
		assertNull(connection.getApiCallColumns(), "off unless ShowAPICallColumn is set");
		connection.setProperty("ShowAPICallColumn", "true");
		ColumnInfoList columns = connection.getApiCallColumns();
		assertEquals(2, columns.size());
		assertEquals("Name", columns.getColumnName(1));
	}
}
