package IxriRo;

import cdata.sql.SqlDropStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.StatementType;
import cdata.sql.TokenKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns SQL text into the statement object that runs it on a connection: the text is parsed in
 * the connection's dialect and the statement class is picked by the kind of statement.
 */
public class StatementFactory {
  /** Text of several statements separated by ';' gives a StatementBatch of them. */
  public BaseStatement create(JdbcConnection connection, int options, String sql) throws Exception {
    List<String> parts = split(sql);
    SqlParser parser;
    BaseStatement statement;
    if (parts.size() > 1) {
      List<BaseStatement> statements = new ArrayList<BaseStatement>();
      for (String part : parts) {
        statements.add(create(connection, options, part));
      }
      parser = new SqlParser(sql, null, StatementType.UNPARSED);
      statement = new StatementBatch(statements);
    } else {
      parser = SqlParser.Parse(sql, connection.getDialect());
      statement = create(parser);
    }
    statement.setConnection(connection);
    statement.setParser(parser);
    statement.setOptions(options);
    statement.refreshTable();
    return statement;
  }

  /**
   * Statements on a temp table (name#TEMP) or on LastResultInfo run on the connection's own
   * tables; local views and RESET SCHEMA CACHE are the driver's own; everything else, dialect
   * statements such as MySQL's SET included, goes down the data access chain. Text that parses to
   * no statement is not supported.
   */
  protected BaseStatement create(SqlParser parser) {
    SqlStatement statement = parser.getStatement();
    StatementType type = parser.getStatementType();
    String tableName = statement == null ? null : statement.getTableName();
    if (tableName != null && (SqlUtilities.isTempTable(tableName) || "LastResultInfo".equalsIgnoreCase(tableName))
        && (type == StatementType.SELECT || type == StatementType.INSERT || type == StatementType.DELETE
            || type == StatementType.CREATE || type == StatementType.DROP)) {
      return new TableQueryExecutor();
    }
    if (statement instanceof SqlPassThroughStatement && parser.getOriginal().trim().toUpperCase().matches("RESET\\s+SCHEMA\\s+CACHE;?")) {
      return new SchemaCacheReset();
    }
    switch (type) {
      case SELECT:
        return parser.getSelect().getFromLast() ? new FromLastResultQuery() : new SelectQueryExecutor();
      case INSERT:
      case UPSERT:
        return new InsertExecutor();
      case UPDATE:
      case DELETE:
        return new UpdateStatementExecutor();
      case EXEC:
      case CALL:
      case SP:
        return new ProcedureQuery();
      case CACHE:
      case REPLICATE:
        return new CachedStatement();
      case CREATE:
      case ALTER:
      case DROP:
        return isLocalView(parser) ? new LocalViewStatement() : new PagedStatement();
      case UNKNOWN:
        return new UnsupportedQuery();
      default:
        return new PagedStatement();
    }
  }

  /** The statements of the text, split at each ';' outside quotes; empty ones are dropped. */
  private static List<String> split(String sql) throws Exception {
    List<String> parts = new ArrayList<String>();
    SqlTokenizer tokenizer = new SqlTokenizer(sql);
    int start = 0;
    while (!tokenizer.EOF()) {
      SqlToken token = tokenizer.NextToken();
      if (token.Kind == TokenKind.Operator && ";".equals(token.Value)) {
        addPart(parts, sql.substring(start, token.Position));
        start = token.Position + 1;
      }
    }
    addPart(parts, sql.substring(start));
    return parts;
  }

  private static void addPart(List<String> parts, String part) {
    if (part.trim().length() > 0) {
      parts.add(part.trim());
    }
  }

  private static boolean isLocalView(SqlParser parser) {
    if (parser.getCreateView() != null) {
      return parser.getCreateView().isLocalView();
    }
    if (parser.getAlterView() != null) {
      return true;
    }
    SqlDropStatement drop = parser.getDrop();
    return drop != null && "LOCAL VIEW".equalsIgnoreCase(drop.dropTargetType());
  }
}
