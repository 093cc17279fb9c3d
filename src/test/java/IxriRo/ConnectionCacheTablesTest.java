package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.IndexInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.nio.file.Path;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metadata cache's parameter and index tables in a SQLite cache database, written in batches and read back. */
class ConnectionCacheTablesTest {
  @TempDir
  Path dir;

  private static void run(BatchAccess db, StatementExecutor exec) throws Exception {
    try {
      exec.execute(db);
    } finally {
      exec.close();
    }
  }

  /** One batch row of the insert: @p0 .. @p(n-1) with the values, the creation time last. */
  private static void add(BatchAccess db, SqlParser insert, Object... values) throws Exception {
    QueryParameterCollection row = new QueryParameterCollection();
    for (int i = 0; i < values.length; i++) row.add(new QueryParameter("p" + i, values[i]));
    row.add(new QueryParameter("p" + values.length, Types.TIMESTAMP, DateTimeValue.now()));
    db.addBatch(null, insert, row);
  }

  @Test
  void procedureParametersAndIndexesRoundTrip() throws Exception {
    Hashtable<String, String> props = new Hashtable<String, String>();
    props.put("providername", "org.sqlite.JDBC");
    props.put("connectionstring", "jdbc:sqlite:" + dir.resolve("cache.db"));
    BatchAccess db = new BatchAccess(null, props);
    SpParamsTable params = new SpParamsTable(SqlTable.createBuilder("sys_metadata_spparams").build());
    IndexMetadataTable indexes = new IndexMetadataTable(SqlTable.createBuilder("sys_metadata_indexes").build());
    try {
      db.setAutoCommit(false);
      run(db, params.createTable());
      run(db, indexes.createTable());
      String extra = new InfoSerializer().serialize(new IndexInfo(null, null, null, null, null, false, false, 0, null, 0, List.of("Hint", "a:b")));
      add(db, params.getInsertParser(), 1, 2, "Ship.To", "c", "s", "Ship", "To", 1, Types.VARCHAR, 50, 50, 0, true, false, "VARCHAR", "where", extra);
      add(db, params.getInsertParser(), 2, 1, "Ship.Id", "c", "s", "Ship", "Id", 1, Types.INTEGER, 10, 10, 0, false, true, "INTEGER", null, "");
      add(db, params.getInsertParser(), 1, 1, "Bill.Id", "c", "s", "Bill", "Id", 1, Types.INTEGER, 10, 10, 0, false, true, "INTEGER", null, "");
      add(db, indexes.indexInsertParser(), 0, 1, "c", "s", "Orders", "Id", "PK", "A", true, true, 3, extra);
      db.executeBatch();
      db.clearBatch();
      db.commitTransaction();

      StatementExecutor select = params.selectParams("c", "s", "Ship");
      SpParameterInfo[] ship = params.readParameters(select.execute(db));
      select.close();
      // In insertion (Index) order, each with its own ordinal and extra info.
      assertEquals(2, ship.length);
      assertEquals("To", ship[0].getParameterName());
      assertEquals(2, ship[0].getOrdinal());
      assertTrue(ship[0].getIsNullable());
      assertEquals("a:b", ship[0].getExtraInfo("Hint"));
      assertTrue(ship[1].getIsRequired());

      run(db, params.deleteParams("c", "s", "Ship"));
      select = params.selectParams("c", "s", null);
      assertEquals("Bill", params.readParameters(select.execute(db))[0].getProcedureName());
      select.close();

      select = indexes.selectIndexes("c", "s", "Orders");
      IndexInfo[] found = indexes.readIndexes(select.execute(db));
      select.close();
      assertEquals("PK", found[0].getIndexName());
      assertEquals("Id", found[0].getColumnName());
      assertTrue(found[0].getIsprimary());
      run(db, indexes.resetStatement());
      select = indexes.selectIndexes(null, null, null);
      assertFalse(select.execute(db).next());
      select.close();
    } finally {
      db.disconnect();
    }
  }
}
