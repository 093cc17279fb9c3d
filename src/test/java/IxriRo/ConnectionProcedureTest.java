package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlValueExpression;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stored procedures: EXEC through the driver on PostgreSQL over odbc-postgresql (a server of the
 * test's own on 127.0.0.1), with that source's own catalogs, schemas and tables, and CALL on
 * Apache Derby through StoredProcedureCall, parameters described by JdbcDataAccess (public: Derby
 * loads the procedures from it).
 */
public class ConnectionProcedureTest {
  @TempDir
  Path dir;

  /** Derby runs it as ADD_ONE(IN A INT, OUT B INT). */
  public static void addOne(int a, int[] b) {
    b[0] = a + 1;
  }

  /** Derby runs it as NUMBERS(IN N INT), one result set of the numbers 1 to n. */
  public static void numbers(int n, ResultSet[] rs) throws Exception {
    Connection c = DriverManager.getConnection("jdbc:default:connection");
    rs[0] = c.createStatement().executeQuery("SELECT * FROM (VALUES 1, 2, 3, 4) AS T(X) WHERE X <= " + n + " ORDER BY X");
  }

  private static SqlCollection<SqlValueExpression> markers(int count) {
    SqlCollection<SqlValueExpression> args = new SqlCollection<SqlValueExpression>();
    for (int i = 0; i < count; i++) args.add(new SqlValueExpression("@p" + i));
    return args;
  }

  private static QueryParameterCollection values(StoredProcedureCall call, Object... values) {
    QueryParameterCollection parameters = new QueryParameterCollection();
    for (QueryParameter p : call.getInputParameters()) parameters.add(p);
    for (int i = 0; i < values.length; i++) parameters.get(i).setValue(values[i]);
    return parameters;
  }

  @Test
  void callsProceduresWithOutParametersAndResultSets() throws Exception {
    String url = "jdbc:derby:" + dir.resolve("db") + ";create=true";
    Hashtable<String, String> props = new Hashtable<String, String>();
    props.put("connectionstring", url);
    JdbcDataAccess meta = new JdbcDataAccess(null, props);
    try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
      st.execute("CREATE PROCEDURE ADD_ONE(IN A INT, OUT B INT) PARAMETER STYLE JAVA LANGUAGE JAVA NO SQL "
          + "EXTERNAL NAME 'IxriRo.ConnectionProcedureTest.addOne'");
      st.execute("CREATE PROCEDURE NUMBERS(IN N INT) PARAMETER STYLE JAVA LANGUAGE JAVA READS SQL DATA DYNAMIC RESULT SETS 1 "
          + "EXTERNAL NAME 'IxriRo.ConnectionProcedureTest.numbers'");

      SpParameterInfo[] addOne = meta.getProcedureParameters(null, null, "ADD_ONE");
      assertEquals(2, addOne.length);
      StoredProcedureCall call = new StoredProcedureCall(conn.prepareCall("{call ADD_ONE(?, ?)}"), null);
      call.bindParameters(markers(2), addOne);
      assertEquals(1, call.getInputParameters()[1].getDirection());
      call.execute(values(call, 41));
      assertEquals(42, call.getObject(2));
      assertNull(call.getResultSet());
      call.close();

      // The parameters must match the procedure's.
      StoredProcedureCall wrong = new StoredProcedureCall(conn.prepareCall("{call ADD_ONE(?, ?)}"), null);
      assertThrows(Exception.class, () -> wrong.bindParameters(markers(1), addOne));

      StoredProcedureCall rows = new StoredProcedureCall(conn.prepareCall("{call NUMBERS(?)}"), null);
      rows.bindParameters(markers(1), meta.getProcedureParameters(null, null, "NUMBERS"));
      assertTrue(rows.execute(values(rows, 3)));
      IResultSet rs = rows.getResultSet();
      int sum = 0;
      while (rs.next()) sum += ((Number) rs.getValue(0)).intValue();
      assertEquals(6, sum);
      rows.close();
    } finally {
      meta.disconnect();
    }
  }
  private static final String PG = "/usr/lib/postgresql/15/bin/";

  /** Runs the command, as the user postgres when this is root (postgres refuses to run as root). */
  private static void run(String... command) throws Exception {
    List<String> line = new ArrayList<String>();
    if ("root".equals(System.getProperty("user.name"))) line.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
    line.addAll(Arrays.asList(command));
    Process p = new ProcessBuilder(line).directory(new java.io.File("/")).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), line + ": " + out);
  }

  @Test
  void execRunsProceduresOfAnOdbcSource() throws Exception {
    Path pg = Files.createTempDirectory("pg");
    if ("root".equals(System.getProperty("user.name"))) {
      Files.setOwner(pg, pg.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
    }
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String data = pg.resolve("data").toString();
    run(PG + "initdb", "-N", "-A", "trust", "-U", "postgres", "-D", data);
    run(PG + "pg_ctl", "-D", data, "-l", pg.resolve("log").toString(), "-w", "-o", "-p " + port + " -k " + pg + " -c listen_addresses=127.0.0.1", "start");
    try {
      run(PG + "psql", "-h", "127.0.0.1", "-p", "" + port, "-U", "postgres", "-d", "postgres", "-c",
          "CREATE FUNCTION add_one(a integer, OUT b integer) AS 'SELECT a + 1' LANGUAGE sql;"
          + "CREATE FUNCTION numbers(n integer) RETURNS TABLE(x integer) AS 'SELECT generate_series(1, n)' LANGUAGE sql;"
          + "CREATE TABLE emp(id integer); CREATE TABLE emp2(id integer); CREATE TABLE dept(id integer, name varchar(10))");
      String url = "jdbc:jdbcodbc:Driver={PostgreSQL Unicode};Server=127.0.0.1;Port=" + port + ";DatabaseName=postgres;User=postgres";
      try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
        // The OUT parameter's value comes back as the result's row.
        try (ResultSet rs = st.executeQuery("EXEC add_one @a = 41")) {
          assertTrue(rs.next());
          assertEquals(42, rs.getInt("b"));
        }
        try (PreparedStatement ps = c.prepareStatement("EXEC numbers @n = ?")) {
          for (int n = 3; n <= 4; n++) {
            ps.setInt(1, n);
            ResultSet rs = ps.executeQuery();
            int sum = 0;
            while (rs.next()) sum += rs.getInt(1);
            assertEquals(n * (n + 1) / 2, sum);
          }
        }
        SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("EXEC no_such_proc @a = 1"));
        assertTrue(e.getMessage().contains("Stored Procedure is not found."), e.getMessage());

        DatabaseMetaData md = c.getMetaData();
        try (ResultSet rs = md.getProcedures(null, null, "add_one")) {
          assertTrue(rs.next());
          assertEquals("add_one", rs.getString("PROCEDURE_NAME"));
          assertFalse(rs.next());
        }
        try (ResultSet rs = md.getProcedureColumns(null, null, "add_one", null)) {
          assertTrue(rs.next());
          assertEquals("a", rs.getString("COLUMN_NAME"));
          assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
          assertTrue(rs.next());
          assertEquals("b", rs.getString("COLUMN_NAME"));
          assertEquals(DatabaseMetaData.procedureColumnOut, rs.getInt("COLUMN_TYPE"));
          assertFalse(rs.next());
        }

        // The source has catalogs and schemas: its own are listed, and its tables by schema.
        List<String> names = new ArrayList<String>();
        try (ResultSet rs = st.executeQuery("SELECT TableName FROM sys_tables WHERE SchemaName = 'public'")) {
          while (rs.next()) names.add(rs.getString(1));
        }
        assertEquals(Arrays.asList("dept", "emp", "emp2"), names);
        // A result's precision is the column's size, as getColumns gives it (ODBC 3's
        // SQL_DESC_PRECISION is 0 for both on PostgreSQL).
        try (ResultSet rs = st.executeQuery("SELECT id, name FROM dept")) {
          assertEquals(10, rs.getMetaData().getPrecision(1));
          assertEquals(10, rs.getMetaData().getPrecision(2));
        }
        names.clear();
        try (ResultSet rs = md.getSchemas()) {
          while (rs.next()) names.add(rs.getString("TABLE_SCHEM"));
        }
        assertTrue(names.contains("public"), names.toString());
        try (ResultSet rs = md.getCatalogs()) {
          assertTrue(rs.next());
          assertEquals("postgres", rs.getString(1));
          assertFalse(rs.next());
        }
      }
    } finally {
      run(PG + "pg_ctl", "-D", data, "-m", "immediate", "-w", "stop");
      try (java.util.stream.Stream<Path> files = Files.walk(pg)) {
        files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
      }
    }
  }
}
