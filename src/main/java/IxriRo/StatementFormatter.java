package IxriRo;

import cdata.sql.SqlStatement;

/**
 * Writes one kind of dialect statement back as SQL text: render takes the statement, format
 * writes it, getSql returns the text.
 */
abstract class StatementFormatter {
  protected SqlStatement statement;
  private String sql;

  public void render(SqlStatement statement) throws Exception {
    this.statement = statement;
    this.sql = format();
  }

  public String getSql() {
    return sql;
  }

  public abstract String format() throws Exception;
}
