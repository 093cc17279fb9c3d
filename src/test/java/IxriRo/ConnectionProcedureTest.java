package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlValueExpression;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CALL of stored procedures on Apache Derby through StoredProcedureCall, parameters described by BatchAccess (public: Derby loads the procedures from it). */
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
    BatchAccess meta = new BatchAccess(null, props);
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
}
