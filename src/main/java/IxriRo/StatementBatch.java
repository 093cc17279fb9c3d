package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;

import java.util.List;

/**
 * SQL text of several statements separated by ';', run one after the other on the same
 * parameters: execute runs the first and hands back a MultiStatementResultSet, whose nextResult runs the
 * next.
 */
class StatementBatch extends BaseStatement {
  private final List<BaseStatement> statements;
  private int index;
  private boolean closed;

  public StatementBatch(List<BaseStatement> statements) {
    this.statements = statements;
  }

  /** The checks and rewrites belong to each statement of the batch, run when it runs. */
  @Override
  public void validate() {
  }

  @Override
  public void prepare() {
  }

  @Override
  public IResultSet executeQuery() throws Exception {
    index = 0;
    closed = false;
    return new MultiStatementResultSet(this, currentStatement().execute(parameters));
  }

  public BaseStatement currentStatement() {
    return index < statements.size() ? statements.get(index) : null;
  }

  public boolean moveNext() {
    if (index < statements.size()) {
      index++;
    }
    return index < statements.size();
  }

  public QueryParameterCollection parameters() {
    return parameters;
  }

  public boolean isClosed() {
    return closed;
  }

  @Override
  public void close() throws Exception {
    closed = true;
    for (BaseStatement statement : statements) {
      statement.close();
    }
    super.close();
  }
}
