package IxriRo;

import cdata.sql.SqlStatement;

/**
 * Works on the tables of one statement for a connection: shows each table to a visitor, which
 * may reject it. The flags (4: the source filters meta queries itself) travel with each copy.
 */
class MetaQueryRewriter {
  private final ConnectionBase settings;
  private SqlStatement statement;
  private int flags;

  public MetaQueryRewriter(ConnectionBase settings, SqlStatement statement) {
    this.settings = settings;
    this.statement = statement;
  }

  public void addFlag(int flag) {
    flags |= flag;
  }

  public MetaQueryRewriter copy() {
    MetaQueryRewriter copy = new MetaQueryRewriter(settings, statement);
    copy.flags = flags;
    return copy;
  }

  public void setStatement(SqlStatement statement) {
    this.statement = statement;
  }

  public void visitTables(SqlStatement statement, TableValidator visitor) throws Exception {
    new TableClauseModifier(visitor).modifyColumns(statement);
  }
}
