package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import cdata.sql.ColumnInfo;
import cdata.sql.IndexInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

import java.nio.file.Path;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metadata cache kept in a SQLite database (CacheDriver/CacheConnection) by DbMetadataCache. */
class ConnectionMetadataCacheTest {
  @TempDir
  Path dir;

  @Test
  void storedMetadataIsAnsweredFromTheCacheDatabaseUntilInvalidated() throws Exception {
    JdbcConnection conn = new JdbcConnection("");
    conn.setProperty("CacheDriver", "org.sqlite.JDBC");
    conn.setProperty("CacheConnection", "jdbc:sqlite:" + dir.resolve("meta.db"));
    DbMetadataCache cache = new DbMetadataCache(conn, "t");
    cache.initialize();
    try {
      // Nothing stored yet: not cached (null), so the caller asks the source.
      assertNull(cache.getTables("c", "s", null, null));
      cache.storeTables("c", "s", null, null, new TableInfo[] {
          new TableInfo("c", "s", "Orders", "TABLE", null, "All orders", false, List.of("Owner", "sales")),
          new TableInfo("c", "s", "Open", "VIEW", null, null, false, null)});
      TableInfo[] tables = cache.getTables("c", "s", null, null);
      assertEquals(2, tables.length);
      assertEquals("Orders", tables[0].getTableName());
      assertEquals("All orders", tables[0].getRemark());
      assertEquals("sales", tables[0].getExtraInfo("Owner"));
      assertEquals(1, cache.getTables("c", "s", null, new String[] {"VIEW"}).length);

      cache.storeColumns("c", "s", "Orders", new ColumnInfo[] {
          new ColumnInfo(0, "c", "s", "Orders", "Id", Types.INTEGER, 0, 10, 10, 0, false, false, false, false, false, true, true, null, null, null),
          new ColumnInfo(1, "c", "s", "Orders", "Item", Types.VARCHAR, 0, 200, 200, 0, false, false, false, true, false, false, false, "name", null, null)});
      ColumnInfo[] columns = cache.getColumns("c", "s", "Orders");
      assertEquals("Item", columns[1].getColumnName());
      assertEquals(200, columns[1].getColumnSize());
      assertFalse(columns[0].getIsNullable());

      // An empty answer is cached as empty, not as unknown.
      cache.storeIndexes("c", "s", "Orders", new IndexInfo[0]);
      assertEquals(0, cache.getIndexes("c", "s", "Orders").length);
      assertNull(cache.getIndexes("c", "s", "Other"));
      cache.storeIndexes("c", "s", "Lines", new IndexInfo[] {new IndexInfo("c", "s", "Lines", "PK", "Id", true, true, 3, "A", 1, List.of("Hint", "x"))});
      IndexInfo index = cache.getIndexes("c", "s", "Lines")[0];
      assertEquals("PK", index.getIndexName());
      assertEquals("Id", index.getColumnName());
      assertEquals("x", index.getExtraInfo("Hint"));

      cache.storeProcedureParams("c", "s", "Ship", new SpParameterInfo[] {
          new SpParameterInfo(1, "Ship.Id", "c", "s", "Ship", "Id", 1, Types.INTEGER, 10, 10, 0, false, true, "INTEGER", null, null)});
      assertEquals("Id", cache.getProcedureParams("c", "s", "Ship")[0].getParameterName());

      cache.invalidateAll();
      assertNull(cache.getTables("c", "s", null, null));
      assertNull(cache.getColumns("c", "s", "Orders"));
    } finally {
      cache.shutdown();
    }
  }
}
