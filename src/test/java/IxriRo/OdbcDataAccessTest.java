package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DataAccessOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.TableInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The ODBC data access as the connection creates it, against SQLite through unixODBC (libsqliteodbc).
 */
class OdbcDataAccessTest {
	@TempDir
	Path dir;

	private static IResultSet run(IDataAccess access, String sql, QueryParameterCollection parameters) throws Exception {
		return access.executeQuery(access.createStatement(new SQLQuery(new SqlParser(sql), 1)), parameters, 0);
	}

	@Test
	void runsSqlWithBoundParametersAndReadsCatalog() throws Exception {
		JdbcConnection connection = new JdbcConnection("");
		connection.setProperty("Driver", ConnectionOpenTest.DRIVER);
		connection.setProperty("DatabaseName", dir.resolve("access.db").toString());
		IDataAccess access = ProviderRegistry.createDataAccess(connection, DataAccessOptions.Default);
		access.connect();
		try {
			run(access, "CREATE TABLE parts (id INTEGER PRIMARY KEY, name VARCHAR(20), price DOUBLE)", null).close();
			assertEquals(1, run(access, "INSERT INTO parts (id, name, price) VALUES (1, 'bolt', 0.25)", null).getRowsAffected());
			assertEquals(1, run(access, "INSERT INTO parts (id, name, price) VALUES (2, 'it''s a nut', 0.5)", null).getRowsAffected());

			QueryParameterCollection parameters = new QueryParameterCollection();
			parameters.add(new QueryParameter("@p1", 0.3));
			parameters.add(new QueryParameter("@name", "bolt"));
			IResultSet rs = run(access, "SELECT id, name FROM parts WHERE price > ? AND name <> @name ORDER BY id", parameters);
			assertEquals("name", rs.getMetadata()[1].getColumnName());
			assertTrue(rs.next());
			assertEquals(2, ((Number) rs.getValue(0)).intValue());
			assertEquals("it's a nut", rs.getValue(1));
			assertFalse(rs.next());
			rs.close();

			TableInfo[] tables = access.getTables(null, null, "parts", null);
			assertEquals(1, tables.length);
			assertEquals("TABLE", tables[0].getTableType());
			ColumnInfo[] columns = access.getColumns(null, null, "parts", null);
			assertEquals(3, columns.length);
			assertTrue(columns[0].getIsKey());
			assertEquals(java.sql.Types.DOUBLE, columns[2].getDataType());
			PrimaryKeyInfo[] keys = access.getPrimaryKeys(null, null, "parts");
			assertEquals("id", keys[0].getColumnName());
		} finally {
			access.disconnect();
		}
	}
}
