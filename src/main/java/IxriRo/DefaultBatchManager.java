package IxriRo;

import cdata.sql.IBatchOperationMgr;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;
import cdata.sql.StatementType;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a batch one statement at a time on the connection: each entry's SQL with its own
 * parameters, whose values first pass the null handling set for INSERT or UPDATE. A failed entry
 * counts Statement.EXECUTE_FAILED and keeps its error; the others still run.
 */
public class DefaultBatchManager implements IBatchOperationMgr, ConfigurableBatchManager {
  protected final JdbcConnection connection;
  protected final List<String> texts = new ArrayList<String>();
  protected final List<SqlParser> parsers = new ArrayList<SqlParser>();
  protected final List<QueryParameterCollection> parameters = new ArrayList<QueryParameterCollection>();
  protected Exception[] errors = new Exception[0];
  private final Map<Integer, Integer> options = new HashMap<Integer, Integer>();

  public DefaultBatchManager(JdbcConnection connection) {
    this.connection = connection;
  }

  public void setOption(int option, int value) {
    options.put(option, value);
  }

  public void addBatch(String sql, SqlParser parser, QueryParameterCollection params) throws Exception {
    texts.add(sql != null ? sql : parser.getOriginal());
    parsers.add(parser);
    parameters.add(params);
  }

  public int[] executeBatch() throws Exception {
    int[] counts = new int[texts.size()];
    errors = new Exception[texts.size()];
    for (int i = 0; i < counts.length; i++) {
      try {
        counts[i] = execute(i);
      } catch (Exception e) {
        errors[i] = e;
        counts[i] = Statement.EXECUTE_FAILED;
      }
    }
    return counts;
  }

  /** Runs entry i and gives the rows it affected. */
  protected int execute(int i) throws Exception {
    BaseStatement statement = new StatementFactory().create(connection, 1, texts.get(i));
    try {
      IResultSet rs = statement.execute(withNullHandling(statement.getParser(), parameters.get(i)));
      try {
        return rs.getRowsAffected();
      } finally {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }

  /** The parameters with each value handled as the INSERT (option 1) or UPDATE (option 2) flags say. */
  protected QueryParameterCollection withNullHandling(SqlParser parser, QueryParameterCollection params) {
    Integer flags = options.get(parser.getStatementType() == StatementType.UPDATE ? 2 : 1);
    if (params == null || flags == null || flags == 0) {
      return params;
    }
    QueryParameterCollection handled = new QueryParameterCollection();
    for (int i = 0; i < params.size(); i++) {
      QueryParameter p = params.get(i);
      Object value = BatchUpdateGuard.applyNullHandling(p.getOriginalValue(), flags);
      handled.add(new QueryParameter(p.getName(), p.getDataType(), value == DbNull.NULL_VALUE ? null : value));
    }
    return handled;
  }

  public Exception getBatchError(int index) {
    return index < errors.length ? errors[index] : null;
  }

  public void clearBatch() throws Exception {
    texts.clear();
    parsers.clear();
    parameters.clear();
    errors = new Exception[0];
  }
}
